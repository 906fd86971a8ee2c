/*
 * Text clock driven by one self-reposting Runnable. Attaching starts the loop, detaching stops it,
 * so the clock does no work while it is off screen.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.Const;

/**
 * Shows the time in the format of its "format" attribute ("HH:mm" when none), updated each second
 * while attached.
 */
public class DigitalClock extends TextView {

	private String mFormat;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			setText(DateFormat.format(mFormat, System.currentTimeMillis()));
			// Each tick schedules the next, so the loop runs until removeCallbacks stops it.
			postDelayed(this, Const.SECOND);
		}
	};

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitalClock);
		// Read once at construction. A later change of style has no effect.
		mFormat = a.getString(R.styleable.DigitalClock_format);
		a.recycle();
		if (mFormat == null)
			mFormat = "HH:mm";
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first keeps a second attach from running two loops at once. Running at once
		// shows the time without waiting a tick.
		removeCallbacks(mTick);
		mTick.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}
}
