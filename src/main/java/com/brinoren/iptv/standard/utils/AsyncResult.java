package com.brinoren.iptv.standard.utils;

/**
 * A result text with the data it came from; valid when the result is not null.
 */
public class AsyncResult {
    private String mResult;
    private Object mData;

    public AsyncResult(String result, Object data) {
        mResult = result;
        mData = data;
    }

    public boolean isResultValid() {
        return mResult != null;
    }

    public String getResult() {
        return mResult;
    }
}
