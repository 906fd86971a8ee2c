/*
 * Progress bar with a watchdog: each Show posts a single delayed check, and Hide cancels it.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Loading indicator. Show(id) shows it and (re)starts its time-out; when the time-out passes while
 * it is shown, the listener gets the id on the UI thread.
 */
public class BufferingView extends ProgressBar {

	/**
	 * 20000 ms, i.e. 20 seconds from the latest Show.
	 */
	private static final int TIMEOUT = 20000;

	public interface OnTimeOutListener {
		void OnTimeOut(int id);
	}

	private OnTimeOutListener onTimeOutListener;
	private int mId;

	private final Runnable mTimeOut = new Runnable() {
		@Override
		public void run() {
			// The visibility check keeps a check that still runs after the view was hidden from
			// firing.
			if (getVisibility() == View.VISIBLE && onTimeOutListener != null)
				onTimeOutListener.OnTimeOut(mId);
		}
	};

	public BufferingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTimeOutListener(OnTimeOutListener l) {
		onTimeOutListener = l;
	}

	public void Show(int id) {
		// A second Show replaces the id and restarts the full time-out, so only the latest id is
		// reported.
		mId = id;
		setVisibility(View.VISIBLE);
		removeCallbacks(mTimeOut);
		postDelayed(mTimeOut, TIMEOUT);
	}

	public void Hide() {
		removeCallbacks(mTimeOut);
		setVisibility(View.GONE);
	}
}
