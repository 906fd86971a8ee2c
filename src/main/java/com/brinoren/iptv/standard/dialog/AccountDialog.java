/*
 * Account summary dialog: shows the user's contract info and whether a phone, email or WeChat
 * account is bound, with rows and buttons that open the bind, recharge and credit dialogs. The
 * "lite" flavor hides the recharge and credit buttons and the binding table and wires no
 * listeners. Other flavors hide the phone controls when SMS is unsupported and the WeChat controls
 * when a resource flag is off. Status text and button labels both come from the bound flags in
 * app.gUserInfo. Recharge and credit each open their dialog and then close this one.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

public class AccountDialog extends BaseDialog {
	/**
	 * Field initializers run right after super(context) returns, so this depends on mContext being
	 * set by then.
	 */
	private IptvApplication app = (IptvApplication) mContext.getApplicationContext();

	private TextView mUserInfo;
	private TextView mBindPhone;
	private TextView mBindEmail;
	private TextView mBindWeixin;
	private TextView mHasPhone;
	private TextView mHasEmail;
	private TextView mHasWeixin;
	private Button mRecharge;
	private Button mCredit;
	private Button mBtn_return;

	private TableRow mPhone;
	private TableRow mEmail;
	private TableRow mWechat;
	private TableLayout tl_tableRow;

	public AccountDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_dialog);
		setSettingWidth(0.65, 0.72);

		mUserInfo = (TextView) findViewById(R.id.account_userinfo);
		mHasPhone = (TextView) findViewById(R.id.account_tv_bind_phone);
		mHasEmail = (TextView) findViewById(R.id.account_tv_bind_email);
		mHasWeixin = (TextView) findViewById(R.id.account_tv_bind_weixin);
		mBindPhone = (TextView) findViewById(R.id.account_btn_bind_phone);
		mBindEmail = (TextView) findViewById(R.id.account_btn_bind_email);
		mBindWeixin = (TextView) findViewById(R.id.account_btn_bind_weixin);
		mRecharge = (Button) findViewById(R.id.account_btn_recharge);
		mCredit = (Button) findViewById(R.id.account_btn_credit);
		mBtn_return = (Button) findViewById(R.id.btn_return);

		mPhone = (TableRow) findViewById(R.id.account_tr_phone);
		mEmail = (TableRow) findViewById(R.id.account_tr_email);
		mWechat = (TableRow) findViewById(R.id.account_tr_wechat);
		tl_tableRow = (TableLayout) findViewById(R.id.tl_tableRow);

		// The phone and WeChat rows are hidden in every flavor; of the three binding rows, only
		// the email row stays visible.
		mPhone.setVisibility(View.GONE);
		mWechat.setVisibility(View.GONE);

		// The lite build hides recharge and credit.
		if (BuildConfig.FLAVOR.equals("lite")) {
			mRecharge.setVisibility(View.GONE);
			mCredit.setVisibility(View.GONE);
			tl_tableRow.setVisibility(View.GONE);
		} else {
			if ( ! app.isSupportSMS) {
				mHasPhone.setVisibility(View.GONE);
				mBindPhone.setVisibility(View.GONE);
			}

			// The WeChat flag also hides the credit button, not only the WeChat status and bind
			// button.
			if (! mContext.getResources().getBoolean(R.bool.is_show_wechat)) {
				mHasWeixin.setVisibility(View.GONE);
				mBindWeixin.setVisibility(View.GONE);
				mCredit.setVisibility(View.GONE);
			}

			// Each bound flag picks both the status text and the button label, "update" when bound
			// and "bind" when not.
			mHasPhone.setText(app.gUserInfo.hasSimNo ? R.string.account_msg_bound_phone : R.string.account_msg_unbind_phone);
			mHasEmail.setText(app.gUserInfo.hasEmail ? R.string.account_msg_bound_email : R.string.account_msg_unbind_email);
			mHasWeixin.setText(app.gUserInfo.hasWeChat ? R.string.account_msg_bound_weixin : R.string.account_msg_unbind_weixin);

			mBindPhone.setText(app.gUserInfo.hasSimNo ? R.string.account_btn_update : R.string.account_btn_bind);
			mBindEmail.setText(app.gUserInfo.hasEmail ? R.string.account_btn_update : R.string.account_btn_bind);
			mBindWeixin.setText(app.gUserInfo.hasWeChat ? R.string.account_btn_update : R.string.account_btn_bind);

			mPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each row opens a new BindDialog in the mode that matches that row.
					new BindDialog(mContext).showDetail(BindDialog.BIND_PHONE);
				}
			});
			mEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new BindDialog(mContext).showDetail(BindDialog.BIND_EMAIL);
				}
			});
			mWechat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new BindDialog(mContext).showDetail(BindDialog.BIND_WECHAT);
				}
			});
			mRecharge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new dialog is shown before this one is dismissed, so the account dialog
					// does not stay open beneath it.
					SelectorDialog dialog = new SelectorDialog(mContext);
					dialog.show();
					AccountDialog.this.dismiss();
				}
			});
			mCredit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CreditDialog dialog = new CreditDialog(mContext);
					dialog.show();
					AccountDialog.this.dismiss();
				}
			});
		}

		// The contract info is filled in for every flavor, after the flavor branch.
		mUserInfo.setText(app.gUserInfo.getContractInfoString());
		mBtn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountDialog.this.dismiss();
			}
		});
	}
}
