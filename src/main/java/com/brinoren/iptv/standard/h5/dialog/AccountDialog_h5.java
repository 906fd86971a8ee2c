/*
 * Shows a full-screen dialog whose content is a WebView loading the bundled account_info.html
 * page. Once the page finishes loading, the dialog pushes the user's id, SN, password, contract
 * text and three account flags into the page by calling its setUserInfo function. The page calls
 * back through the "obj_userinfo" bridge. Its Recharge and Credit calls open the matching dialog
 * and close this one, and BindUser only closes it.
 */
package com.brinoren.iptv.standard.h5.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.dialog.CreditDialog;
import com.brinoren.iptv.standard.dialog.RechargeDialog;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BaseDialog;

/** H5界面(账号)
 */
public class AccountDialog_h5 extends BaseDialog {
    private WebView mWebView = null;
    private IptvApplication app;

    public AccountDialog_h5(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_h5);
        app = (IptvApplication) mContext.getApplicationContext();
        // The full-screen flag is set both as the value and as the mask, so only that one window
        // flag changes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mWebView = (WebView) findViewById(R.id.webview_h5);
        WebSettings webSettings = mWebView.getSettings();

        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);

        // 与js交互
        mWebView.addJavascriptInterface(new InJavaScriptLocal(), "obj_userinfo");
        // The data is pushed from onPageFinished because setUserInfo only exists once
        // account_info.html has loaded. This runs on every finished load, so a reload sends the
        // values again.
        mWebView.setWebViewClient(new WebViewClient() {
            // 重写WebViewClient的onPageFinished（）方法，当页面结束加载时。调用JS方法
            @Override
            public void onPageFinished(WebView view, String url) {
                // The four strings are wrapped in single quotes, while the three booleans are
                // concatenated bare and arrive as JavaScript true/false.
                mWebView.loadUrl("javascript:setUserInfo('"
                        + UserInfo.getQID() + "', '" + UserInfo.getSN()
                        + "', '" + UserInfo.getQPWD() + "', '"
                        + app.gUserInfo.getProductInfo().getContractInfo(app.getString(R.string.trial_user), app.getString(R.string.account_valid_until))
                        + "', " + app.gUserInfo.hasSimNo + ", "
                        + app.gUserInfo.hasEmail + ", "
                        + app.gUserInfo.hasWeChat + ", beike)");
            }
        });
        mWebView.loadUrl("file:///android_asset/account_info.html");
    }

    // js回调Android方法
    final class InJavaScriptLocal {
        // 充值
        @JavascriptInterface
        public void Recharge() {
            // The new dialog is shown before this one is dismissed, so at no point are both
            // closed.
            RechargeDialog mDialog = new RechargeDialog(mContext);
            mDialog.show();
            dismiss();
        }

        // 积分
        @JavascriptInterface
        public void Credit() {
            CreditDialog mDialog = new CreditDialog(mContext);
            mDialog.show();
            dismiss();
        }

        // 绑定手机
        @JavascriptInterface
        public void BindUser() {
            dismiss();
        }
    }
}
