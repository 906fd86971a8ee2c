/*
 * Hosts a local trial-card page in a WebView inside a dialog. The page's script calls
 * obj_trial.Trial(cardno) to store a card number and close, or Skip() to clear it and close.
 * CardNo is reset in onCreate, so once the dialog is gone it is non-null only if Trial was called.
 */
package com.brinoren.iptv.standard.h5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.view.BaseDialog;

public class TrialDialog_h5 extends BaseDialog {
	
	/**
	 * Static, so the value outlives the dialog instance and is shared by every instance.
	 */
	public static String CardNo = null;
	private WebView mWebView = null;
	
	public TrialDialog_h5(Context context) {
		super(context);
	}
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_h5);
		setWidth();
		setTitle(R.string.trial_card_use);
		// Clears any card number left from an earlier dialog before the page can set a new one.
		CardNo = null;
		mWebView = (WebView) findViewById(R.id.webview_h5);

		// Webview初始化
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Exposes Trial and Skip to the page's script under the name obj_trial.
		mWebView.addJavascriptInterface(new InJavaScriptLocal(), "obj_trial");
				
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
		mWebView.loadUrl("file:///android_asset/trial_card.html");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The WebView is destroyed and dropped when the dialog stops, so a stopped dialog keeps no
		// page alive.
		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		mWebView = null;
	}
	
	final class InJavaScriptLocal {
		@JavascriptInterface
		public void Trial(String cardno) {
			CardNo = cardno;
			dismiss();
		}
		
		@JavascriptInterface
		public void Skip() {
			CardNo = null;
			dismiss();
		}
	}
}
