/*
 * Opens a recharge menu that shows the current user ID, opens a RechargeDialog for code recharge
 * or an AlipayDialog, and dismisses itself on return. The selector stays open under whichever
 * dialog it opens, so closing that dialog returns to this menu.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BaseDialog;

public class SelectorDialog extends BaseDialog {

	private TextView mUserID;
	private Button mRechargeCode;
	private Button mRechargeTaobao;
	private Button mBtn_return;

	private IptvApplication app;

	public SelectorDialog(Context context) {
		super(context);
		app = (IptvApplication) mContext.getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recharge_selector_dialog);
		setWidth();

		mUserID = (TextView) this.findViewById(R.id.tv_user_recharge_id);
		mRechargeCode = (Button) this.findViewById(R.id.btn_recharge_code);
		mRechargeTaobao = (Button) this.findViewById(R.id.btn_recharge_taobao);
		mBtn_return = (Button) this.findViewById(R.id.btn_recharge_return);
		// Uses the same resource flag as RechargeDialog: when false the second payment option is
		// hidden.
		if(!(mContext.getResources().getBoolean(R.bool.is_show_recharge_type))){
			mRechargeTaobao.setVisibility(View.GONE);
		}

		// The ID is read from UserInfo once in onCreate, so a later change is not shown until a
		// new selector is created.
		mUserID.setText(mContext.getString(R.string.recharge_txt_uerid) + UserInfo.getQID());

		mRechargeCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click builds a new dialog, so repeated presses can stack several recharge
				// dialogs.
				RechargeDialog dialog = new RechargeDialog(mContext);
				dialog.show();
			}
		});

		mRechargeTaobao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlipayDialog alipay = new AlipayDialog(mContext);
				alipay.show();

			}
		});

		mBtn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectorDialog.this.dismiss();

			}
		});
	}
}
