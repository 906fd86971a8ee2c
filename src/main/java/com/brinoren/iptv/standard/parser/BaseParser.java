package com.brinoren.iptv.standard.parser;

import android.os.Handler;
import android.os.Looper;

/**
 * A page parser that resolves a stream address and reports it on the UI thread unless cancelled.
 */
public abstract class BaseParser {

    public interface OnCallBackListener {
        void OnCallBack(String url);
    }

    public boolean isCancel = false;
    private OnCallBackListener mOnCallBackListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void setOnCallBackListener(OnCallBackListener listener) {
        mOnCallBackListener = listener;
    }

    public abstract void Parse(String url);

    /** Delivers url on the UI thread; the listener and isCancel are read then. */
    protected void callBack(final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCancel && mOnCallBackListener != null)
                    mOnCallBackListener.OnCallBack(url);
            }
        });
    }
}
