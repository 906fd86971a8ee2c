/*
 * Shows the outcome of a recharge request, using the layout's default text when the result is 0
 * and otherwise the server message with a failure icon and a relabelled quit button. Retry and
 * other-choice clicks write their choice into the static Return field and dismiss the dialog, so
 * callers read Return after dismissal. Quit kills the process. showRechargeCardResult also reveals
 * the other-choice button.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

public class RechargeResultDialog extends BaseDialog {

	private TextView mTips;
	private Button mRetry;
	private Button mOthers;
	private Button mQuit;
	private int mResult;
	private String mMsg;

	public static int Return_Retry = 0;
	public static int Return_Other = 1;
	/**
	 * Static and shared by every instance, starting as Return_Retry; it keeps the last choice
	 * until another dialog overwrites it.
	 */
	public static int Return = Return_Retry;
	private IptvApplication app;

	public RechargeResultDialog(Context context, int result, String msg) {
		super(context);
		mResult = result;
		mMsg = msg;
	}

	public void showRechargeCardResult() {

		// show() comes first because the first show runs onCreate, which binds mOthers.
		this.show();
		this.mOthers.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_result_dialog);
		setWidth();
		setTitle(mContext.getString(R.string.title_warning));

		app = (IptvApplication) mContext.getApplicationContext();

		this.mTips = (TextView) this.findViewById(R.id.recharge_result_tips);
		this.mRetry = (Button) this.findViewById(R.id.recharge_result_btn_retry);
		this.mOthers = (Button) this.findViewById(R.id.recharge_result_btn_others);
		this.mQuit = (Button) this.findViewById(R.id.recharge_result_btn_quit);

		this.mRetry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Return = Return_Retry;
				RechargeResultDialog.this.dismiss();
			}
		});

		this.mOthers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Return = Return_Other;
				RechargeResultDialog.this.dismiss();
			}
		});
		this.mQuit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends the app process immediately instead of only dismissing the dialog.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		// Any non-zero result, e.g. 1 or -1, counts as failure; for 0 the tip text, icons and quit
		// label stay as the layout defines them.
		if (mResult != 0) {
			this.mTips.setText(mMsg);
			
			this.mTips.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources()
					.getDrawable(R.drawable.ic_recharge_fail), mContext
					.getResources().getDrawable(R.drawable.ic_recharge_fail),
					null, null);
			this.mQuit.setText(R.string.quit);
		}
	}

}
