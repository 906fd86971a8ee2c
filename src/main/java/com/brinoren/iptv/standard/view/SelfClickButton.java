/*
 * Button that counts down by one Runnable posted every Const.SECOND. It shows the seconds left
 * after its label and calls OnSelfClickListener when the count runs out.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.brinoren.iptv.standard.utils.Const;

/**
 * A button that counts down once a second, showing the seconds left after its label, and clicks
 * itself (OnSelfClick) at 0.
 */
public class SelfClickButton extends Button {

	public interface OnSelfClickListener {
		void OnSelfClick();
	}

	private OnSelfClickListener onSelfClickListener;
	private CharSequence mLabel;
	private int mLeft;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mLeft--;
			// With init(3) the text goes "OK (3)", "OK (2)", "OK (1)", then "OK" plus the
			// self-click on the third tick. init(0) shows "(0)" and clicks on the first tick.
			if (mLeft > 0) {
				setText(mLabel + " (" + mLeft + ")");
				postDelayed(this, Const.SECOND);
			} else {
				setText(mLabel);
				if (onSelfClickListener != null)
					onSelfClickListener.OnSelfClick();
			}
		}
	};

	public SelfClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelfClickListener(OnSelfClickListener l) {
		onSelfClickListener = l;
	}

	public void init(int seconds) {
		removeCallbacks(mTick);
		// The label is whatever text the button shows at this moment.
		mLabel = getText();
		mLeft = seconds;
		setText(mLabel + " (" + mLeft + ")");
		postDelayed(mTick, Const.SECOND);
	}

	public void stop() {
		// stop leaves the countdown text showing.
		removeCallbacks(mTick);
	}
}
