/*
 * Payment dialog that shows a WebView page whose address comes from the server. It shows a loading
 * view, asks CMSSysCodeList for the TBPayPageUrl and AnnouncementPageUrl codes, then loads the
 * returned payment URL with language, user id and a random number appended. The loading view hides
 * when the page finishes loading or when the response cannot be parsed.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.brinoren.iptv.standard.CMSSysCodeList;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BaseDialog;
import com.brinoren.iptv.standard.view.BufferingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayDialog extends BaseDialog {
	/**
	 * The same key names the code in the request and is read back from the response's data object.
	 */
	public final static String TBPayPageUrl = "TBPayPageUrl";
	private Button btn_Quit = null;
	private BufferingView mBuffering = null;
	private WebView webView = null;
	private IptvApplication app = (IptvApplication) mContext.getApplicationContext();
	
	public AlipayDialog(Context context) {
		super(context);
		
	}

	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay);
		setWidth();
		
		btn_Quit = (Button) findViewById(R.id.alipay_quit);
		mBuffering = (BufferingView) findViewById(R.id.alipay_loading);
		webView = (WebView) findViewById(R.id.alipay_webview);

		// JavaScript is enabled for the loaded payment page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient(){
				public void onPageFinished(WebView view, String url){
				// Ends the loading view once the page has fully loaded.
				mBuffering.Hide();

				}

		});
		btn_Quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlipayDialog.this.dismiss();
			}
		});

		mBuffering.Show(0);
		CMSSysCodeList sysCode = new CMSSysCodeList();
		sysCode.execute(TBPayPageUrl, "AnnouncementPageUrl");
		sysCode.setOnSystemInfoListener(new CMSSysCodeList.OnSystemInfoListener() {
			@Override
			public void OnReportSent(String reponse) {
				// Empty or null responses and any result other than 0 are ignored; a malformed one
				// ends the spinner with an error. Only the first URL in the TBPayPageUrl array is
				// used.
				if (reponse != null && !reponse.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(reponse);
						int result = jsonObject.getInt("result");
						if (result == 0) {
							JSONObject jsonData = (JSONObject) jsonObject
									.get("data");
							if (jsonData.has(TBPayPageUrl)) {
								JSONArray jsonArray = jsonData
										.getJSONArray(TBPayPageUrl);
								String tbPageUrl = (String) jsonArray.get(0);
								// The random value makes each request URL unique, e.g.
								// "...?lang=en&qyid=123&random=0.42".
								tbPageUrl = tbPageUrl + "?lang=" + IptvApplication.Language
										+ "&qyid=" + UserInfo.getQID() + "&random=" + Math.random() ;

								webView.loadUrl(tbPageUrl);
							}

						}
					} catch (JSONException e) {
						mBuffering.Hide();
						Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

	}
	
}
