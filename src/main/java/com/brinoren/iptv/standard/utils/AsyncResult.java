/*
 * Wraps a result string whose validity depends only on whether it is null.
 */
package com.brinoren.iptv.standard.utils;

/**
 * A result text; valid when it is not null.
 */
public class AsyncResult {
	private String mResult;

	public AsyncResult(String result, Object data) {
		mResult = result;
	}

	public boolean isResultValid() {
		return mResult != null;
	}

	public String getResult() {
		return mResult;
	}
}
