package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brinoren.iptv.standard.utils.Const;

/**
 * Tip line: show(message) shows the message for the time given to init, then hides it.
 */
public class ADTextView extends TextView {

	/**
	 * Const.TEN_SECOND applies until init sets a duration.
	 */
	private int mDuration = Const.TEN_SECOND;

	private final Runnable mHide = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.GONE);
		}
	};

	public ADTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int millis) {
		mDuration = millis;
	}

	public void show(String message) {
		setText(message);
		setVisibility(View.VISIBLE);
		// Removing the pending hide first means a new message gets its full time, instead of an
		// earlier timer hiding it early.
		removeCallbacks(mHide);
		postDelayed(mHide, mDuration);
	}
}
