/*
 * Generic AsyncTask that takes its three stages from callbacks. The optional PreExecute runs first
 * on the UI thread, onParse then computes the value in the background, and onPost receives it on
 * the UI thread.
 */
package com.brinoren.iptv.standard.utils;

import android.os.AsyncTask;

/**
 * Runs ParseCallBack.onParse in the background and hands its result to PostCallBack.onPost on the
 * UI thread (AsyncTask skips it after cancel). PreExecute runs on the UI thread before.
 */
public class AwaitTask<T> extends AsyncTask<Void, Void, T> {

	public interface ParseCallBack<T> {
		T onParse();
	}

	public interface PostCallBack<T> {
		void onPost(T result);
	}

	public interface PreExecute {
		void preExecute();
	}

	private final PreExecute mPreExecute;
	private final ParseCallBack<T> mParse;
	private final PostCallBack<T> mPost;

	public AwaitTask(ParseCallBack<T> parse, PostCallBack<T> post) {
		this(null, parse, post);
	}

	/**
	 * pre may be null. parse and post are called without a null check, so both must be given.
	 */
	public AwaitTask(PreExecute pre, ParseCallBack<T> parse, PostCallBack<T> post) {
		mPreExecute = pre;
		mParse = parse;
		mPost = post;
	}

	@Override
	protected void onPreExecute() {
		if (mPreExecute != null)
			mPreExecute.preExecute();
	}

	@Override
	protected T doInBackground(Void... params) {
		return mParse.onParse();
	}

	@Override
	protected void onPostExecute(T result) {
		mPost.onPost(result);
	}
}
