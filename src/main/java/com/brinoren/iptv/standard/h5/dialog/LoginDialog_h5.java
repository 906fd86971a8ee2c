/*
 * Shows a dialog with a WebView that loads the bundled login.html page and fills it with the
 * user's id, SN, password, contract text and account flags once loading ends. The page reports a
 * successful login through the "obj_login" bridge, which only closes the dialog. Unlike the
 * account dialog, this one sizes itself with setWidth instead of going full screen. It also reads
 * contract info from the static UserInfo.mProductInfo rather than from the application's
 * gUserInfo.
 */
package com.brinoren.iptv.standard.h5.dialog;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BaseDialog;

/**
 * 应用H5显示登录界面
 *
 */
public class LoginDialog_h5 extends BaseDialog {
    private WebView mWebView;
    private IptvApplication app;

    public LoginDialog_h5(Context context) {
        super(context);
        // The WebView stays null until onCreate looks it up in the single_h5 layout.
        mWebView = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_h5);

        app = (IptvApplication) mContext.getApplicationContext();
        setWidth();

        mWebView = (WebView) findViewById(R.id.webview_h5);
        WebSettings webSettings = mWebView.getSettings();

        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);

        // 与js交互
        mWebView.addJavascriptInterface(new InJavaScriptLocal(), "obj_login");

        // The call waits for onPageFinished because setUserInfo is defined by login.html and is
        // not callable before the page loads.
        mWebView.setWebViewClient(new WebViewClient() {
            // 重写WebViewClient的onPageFinished（）方法，当页面结束加载时。调用JS方法
            @Override
            public void onPageFinished(WebView view, String url) {
                mWebView.loadUrl("javascript:setUserInfo('"
                        + UserInfo.getQID()
                        + "', '"
                        + UserInfo.getSN()
                        + "', '"
                        + UserInfo.getQPWD()
                        + "', '"
                        + UserInfo.mProductInfo.getContractInfo(mContext.getString(R.string.trial_user), mContext.getString(R.string.account_valid_until))
                        + "', " + app.gUserInfo.hasSimNo + ", "
                        + app.gUserInfo.hasEmail + ", "
                        + app.gUserInfo.hasWeChat + ", beike)");
            }
        });
        // Loading starts only after the bridge and client are set up, so the first onPageFinished
        // is already observed.
        mWebView.loadUrl("file:///android_asset/login.html");
    }

    // js回调Android方法
    final class InJavaScriptLocal {
        // 登录成功
        @JavascriptInterface
        public void Login() {
            dismiss();
        }
    }
}
