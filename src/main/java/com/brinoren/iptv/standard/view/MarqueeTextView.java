/*
 * Scrolls one line of text by moving the view's scroll offset 2 px every 30 ms with one reposting
 * Runnable. When the text has fully left one side, it wraps around to enter from the other side.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line of dealer text that scrolls across the view: startScroll(true) moves it to the left,
 * startScroll(false) to the right.
 */
public class MarqueeTextView extends TextView {

	private boolean mToLeft = true;

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			// Measured each step so that a text set while scrolling wraps at its own width.
			int textWidth = (int) getPaint().measureText(getText().toString());
			int x = getScrollX() + (mToLeft ? 2 : -2);
			if (mToLeft && x > textWidth)
				x = -getWidth();
			else if (!mToLeft && x < -getWidth())
				x = textWidth;
			scrollTo(x, 0);
			postDelayed(this, 30);
		}
	};

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setHorizontallyScrolling(true);
	}

	public void init(String text) {
		setText(text == null ? "" : text);
	}

	public void startScroll(boolean toLeft) {
		mToLeft = toLeft;
		// Removing first keeps a direction change from running two loops twice as fast.
		removeCallbacks(mStep);
		post(mStep);
	}

	public void stopScroll() {
		removeCallbacks(mStep);
		scrollTo(0, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mStep);
		super.onDetachedFromWindow();
	}
}
