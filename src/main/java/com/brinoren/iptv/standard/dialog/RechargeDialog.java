/*
 * Lets the user top up an account, either by code or by opening the Alipay_h5 screen. A resource
 * flag decides whether a choice panel is shown first or the code entry panel appears at once.
 * Submitting disables the recharge button and runs an AwaitTask that sends the stored ID and
 * password plus the typed input and code to the CMS server in the background. On return it
 * re-enables the button, shows the server message and opens a RechargeResultDialog with the result
 * code.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.h5.Alipay_h5;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeDialog extends BaseDialog {

	private IptvApplication app;

	TextView mState;
	EditText mInput;
	EditText mCode = null;
	Button mRechargeByCard;
	Button mRechargeByAlipay;
	Button mRecharge;
	Button mQuit;
	View mRechargeType;
	View mRechargeDetail;

	public RechargeDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		setWidth();

		app = (IptvApplication) mContext.getApplicationContext();

		mState = (TextView) this.findViewById(R.id.recharge_tips);
		mInput = (EditText) this.findViewById(R.id.rr_input);
		mCode = (EditText) this.findViewById(R.id.rr_code);

		mRechargeByCard = (Button) this.findViewById(R.id.recharge_btn_card);
		mRechargeByAlipay = (Button) this.findViewById(R.id.recharge_btn_alipay);
		mRecharge = (Button) this.findViewById(R.id.recharge_btn_recharge);
		mQuit = (Button) this.findViewById(R.id.recharge_btn_quit);

		mRechargeType = this.findViewById(R.id.recharge_type);
		mRechargeDetail = this.findViewById(R.id.recharge_detail);
		// When the flag is false the choice panel is skipped and the code entry panel is shown
		// straight away, the same state the card button produces.
		if(!(mContext.getResources().getBoolean(R.bool.is_show_recharge_type))){
			mRechargeDetail.setVisibility(View.VISIBLE);
			mRechargeType.setVisibility(View.GONE);
		}

		String ID = UserInfo.getQID();
		mState.setText(ID + app.getString(R.string.recharge_title)
				+ "\n"+ app.getString(R.string.recharge_txt_uerid) + ID + app.getString(R.string.recharge_txt_way2pay));
		
		mRechargeByCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRechargeDetail.setVisibility(View.VISIBLE);
				mRechargeType.setVisibility(View.GONE);
			}
		});
		
		mRechargeByAlipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, Alipay_h5.class);
				// The activity is started from the application context rather than an activity,
				// which Android only allows with FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
			}
		});

		mRecharge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Disabled until onPost runs, so a repeated press cannot send a second request
				// while one is pending.
				mRecharge.setEnabled(false);

				// The ID and password are read again at click time rather than reusing the value
				// captured in onCreate.
				String ID = UserInfo.getQID();
				String PWD = UserInfo.getQPWD();
				String Input = mInput.getText().toString();
				String Code = mCode.getText().toString();
				CMSRecharge(ID, PWD, Input, Code);
			}
		});

		mQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RechargeDialog.this.dismiss();
			}
		});
	}

	public void show(String message) {
		// show() runs first so onCreate has bound mState; the given message then replaces the
		// title text set there.
		show();
		mState.setText(message);
	}


	private void CMSRecharge(final String id, final String pwd,
			final String input, final String code) {
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			@Override
			public String onParse() {
				// The four arguments fill the template's placeholders in order: ID, password,
				// input, code.
				String url = String.format(IptvApplication.CMS_Server
						+ Const.api_CMS_Recharge, id, pwd, input, code);
				return NetHelper.HttpGet_Uncheck(url);
			}
		}, new AwaitTask.PostCallBack<String>() {
			@Override
			public void onPost(String JsonString) {
				// Re-enabled on every outcome, including a null response or bad JSON.
				mRecharge.setEnabled(true);
				// A null response leaves the status text unchanged and opens no result dialog.
				if (JsonString != null) {
					try {
						JSONObject objJson = new JSONObject(JsonString);
						// A missing "result" or "msg" key throws JSONException; the catch only
						// logs it, so no result dialog appears.
						final int Result = objJson.getInt("result");
						final String Msg = objJson.getString("msg");
						mState.setText(Msg);
						mState.setCompoundDrawables(null, null, null, null);
						// The result dialog treats result 0 as success and any other value as
						// failure.
						new RechargeResultDialog(mContext, Result, Msg).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).execute();
	}
}
