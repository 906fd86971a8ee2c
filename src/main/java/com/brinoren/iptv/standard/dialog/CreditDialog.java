/*
 * Shows the user's credit balance and lets them trade credits. Each exchange spends 6 credits.
 * onCreate builds the view, and refresh writes the balance and enables Use only when at least 6
 * credits remain. A Use click runs ScoreExchange, which posts the exchange to the CMS server. On
 * success it lowers the locally stored credit by 6, calls refresh again, and shows the server
 * message in green, or in red on failure.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditDialog extends BaseDialog {

	private TextView mResult, mRuleShort, mRule, mHowToUseShort, mHowToUse, mNote;
	private Button mUse, mQuit; 
	private IptvApplication app;

	public CreditDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_dialog);
		setWidth();
		setTitle(mContext.getString(R.string.title_warning));
		
		app = (IptvApplication) mContext.getApplicationContext();

		mRuleShort = (TextView) findViewById(R.id.credit_rule_short);
		mRule = (TextView) findViewById(R.id.credit_rule);
		mHowToUseShort = (TextView) findViewById(R.id.credit_howtouse_short);
		mHowToUse = (TextView) findViewById(R.id.credit_howtouse);
		mNote = (TextView) findViewById(R.id.credit_userinfo);
		mResult = (TextView) findViewById(R.id.credit_result);
		mUse = (Button) findViewById(R.id.credit_btn_use);
		mQuit = (Button) findViewById(R.id.credit_btn_quit);

		mRule.setText(String.format(mContext.getString(R.string.credit_rule), UserInfo.getQID()));
		refresh();
		
		mRuleShort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the short heading toggles the full rule text; the how-to heading below
				// does the same for its text.
				mRule.setVisibility(mRule.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		
		mHowToUseShort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mHowToUse.setVisibility(mHowToUse.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		
		mUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled until the reply arrives, so a second click cannot start another
				// exchange in the meantime.
				mUse.setEnabled(false);
				// 6 is the amount sent as exchangeScore. refresh and onPostExecute use the same 6
				// as threshold and deduction, so all of them must change together.
				new ScoreExchange().execute(6);
			}
		});
		
		mQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Puts initial focus on Quit rather than on Use.
		mQuit.requestFocusFromTouch();
	}
	
	/**
	 * Reads the balance from gUserInfo each time. For example, a credit of 10 shows "can use" with
	 * 4 left and enables Use; a credit of 5 shows the "too low" note and disables it.
	 */
	private void refresh() {
		int credit = app.gUserInfo.getCredit();
		mNote.setText(String.format(mContext.getString(R.string.credit_balance), UserInfo.getQID(), credit));
		if (credit>=6){ 
			mNote.append("\n" + String.format(mContext.getString(R.string.credit_balance_canuse), credit-6));
			mUse.setEnabled(true);
		} else {
			mNote.append("\n" + mContext.getString(R.string.credit_balance_less));
			mUse.setEnabled(false);
		}
	}

	/**
	 * doInBackground posts the account id, password and amount as JSON; onPostExecute shows the
	 * reply in mResult.
	 */
	public class ScoreExchange extends AsyncTask<Integer, Void, String> {
		@Override
		public String doInBackground(Integer... params) {
			String host = IptvApplication.CMS_Server + Const.api_Score_Exchange;
			JSONObject json=new JSONObject();
    		try {
				json.put("qyyjid", UserInfo.getQID());
				json.put("qyyjpwd", UserInfo.getQPWD());
				json.put("exchangeScore", params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return NetHelper.HttpPost_Json(host, json.toString());
		}

		@Override
		public void onPostExecute(String result) {
			// Re-enabled first, but a success calls refresh, which may disable it again; for
			// example, 8 credits drop locally to 2.
			mUse.setEnabled(true);
			try {
				// A null reply changes nothing visible.
				if (result != null) {
					JSONObject objJson = new JSONObject(result);
					int Result = objJson.getInt("result");
					String Msg = objJson.getString("msg");

					if (Result == 0) {
						app.gUserInfo.setCredit(app.gUserInfo.getCredit() - 6);
						refresh();
						mResult.setTextColor(Color.GREEN);
					} else {
						mResult.setTextColor(Color.RED);
					}
					
					mResult.setVisibility(View.VISIBLE);
					mResult.setText(Msg);
				}
			} catch (JSONException e) {
				mResult.setTextColor(Color.RED);
				mResult.setVisibility(View.VISIBLE);
				mResult.setText(R.string.server_error);
			}
		}
	}
}
