/*
 * Shows a login form whose confirm action checks that both the user ID and the password are filled
 * in, hands them to the application's shared user info object, and closes the dialog. The static
 * code set through setCode before the dialog is first shown decides whether the create-user button
 * is disabled or opens a confirmation dialog; a yes there disables the button and notifies the
 * optional OnCreateUserListener. The showError overloads open the dialog with a red tip and can
 * also lock the user name field.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

public class LoginDialog extends BaseDialog {
	/**
	 * Static, so one value is shared by every LoginDialog; onCreate reads it only once, so setCode
	 * must run before the dialog is first shown to take effect.
	 */
	private static int codes;
	private TextView mTips;
	private EditText mUserName;
	private EditText mPassword;
	private Button mLoginYes;
	private Button mLoginNo;
	private Button mLoginNew;
	private Button mloginReturn;

	private OnCreateUserListener onCreateUserListener;
	

	private IptvApplication app;

	public void setOnCreateUserListener(OnCreateUserListener l) {
		onCreateUserListener = l;
	}

	public LoginDialog(Context context) {
		super(context);
		app = (IptvApplication) mContext.getApplicationContext();
	}
	public static void setCode(int code){
		codes = code;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
		setWidth();

		this.mTips = (TextView) this.findViewById(R.id.login_tips);
		this.mUserName = (EditText) this.findViewById(R.id.login_username);
		this.mPassword = (EditText) this.findViewById(R.id.login_password);

		this.mLoginYes = (Button) this.findViewById(R.id.login_yes);
		this.mLoginNo = (Button) this.findViewById(R.id.login_no);
		this.mLoginNew = (Button) this.findViewById(R.id.login_new);
		this.mloginReturn = (Button) this.findViewById(R.id.login_return);

		if(BuildConfig.FLAVOR.equals("lite")){

		}

		// 登录
		mLoginYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = mUserName.getText().toString();
				String pwd = mPassword.getText().toString();

				// Either field empty, e.g. id "abc" with an empty password, shows a long toast and
				// leaves the dialog open so the user can correct the input.
				if (id.equals("") || pwd.equals("")) {
					Toast.makeText(mContext, R.string.login_error_empty_pwd,
							Toast.LENGTH_LONG).show();
					return;
				}

				app.gUserInfo.buildUserInfo(mContext, id, pwd);
				// Dismissed only after the credentials have been handed on, so an empty-field
				// rejection never closes the form.
				LoginDialog.this.dismiss();
			}
		});

		// 重新绑定
		mLoginNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  	// The login dialog stays open while the bind dialog does its work.
			  	BindDialog dialog = new BindDialog(mContext);
				dialog.retrieve();
			}
		});
		
		// With code 25 the button is both disabled and unfocusable, and no click listener is
		// attached at all.
		if(codes == 25){
			mLoginNew.setEnabled(false);
			mLoginNew.setFocusable(false);
		}else {
			// 激活新用户
			mLoginNew.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final ComfirmNewUserDialog dialog = new ComfirmNewUserDialog(
							mContext);
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							// Checked after the confirm dialog closes; disabling the button stops
							// a second create request from this dialog, and the listener is only
							// called when one has been set.
							if (dialog.isYes()) {
								mLoginNew.setEnabled(false);
								if (onCreateUserListener != null) {
									onCreateUserListener.OnCreateUser();
								}
							}
						}
					});
					dialog.show();
				}
			});
		}
		mloginReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the whole process rather than just closing this dialog.
				System.exit(0);
			}
		});
		// Gives initial focus to the return button.
		mloginReturn.requestFocusFromTouch();

	}

	public void showError(String error) {

		// show() comes first because the first show runs onCreate, which binds mTips; touching it
		// earlier would hit a null field.
		this.show();
		this.mTips.setBackgroundColor(Color.RED);
		this.mTips.setText(error);
	}

	public void showError(String error, String username) {
		// Reuses the one-argument form to show the dialog, then locks the name field so only the
		// password can be changed.
		this.showError(error);
		this.mUserName.setEnabled(false);
		this.mUserName.setText(username);
	}

	public interface OnCreateUserListener {
		public void OnCreateUser();
	}
}
