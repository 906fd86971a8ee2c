/*
 * Lays out the system video view to the largest size within the given screen that keeps the chosen
 * ratio. The video's own size, recorded in the prepared callback that setOnPreparedListener wraps,
 * serves as the ratio for Auto.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

/**
 * System player view that sizes its picture to a RatioInfo within the screen; Auto follows the
 * video's own size once it is known.
 */
public class VideoView extends android.widget.VideoView {

	private RatioInfo mRatio = RatioInfo.Auto;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRatioInfo(RatioInfo ratio, int screenWidth, int screenHeight) {
		mRatio = ratio;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		requestLayout();
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l) {
		// The video size is recorded only through this wrapper. If no listener is ever set here,
		// Auto has no size and fills the screen.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				requestLayout();
				if (l != null)
					l.onPrepared(mp);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until setRatioInfo gives a screen size, the system's own measuring applies.
		if (mScreenWidth <= 0 || mScreenHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int w = mRatio == RatioInfo.Auto ? mVideoWidth : mRatio.width;
		int h = mRatio == RatioInfo.Auto ? mVideoHeight : mRatio.height;
		int width = mScreenWidth;
		int height = mScreenHeight;
		if (w > 0 && h > 0) {
			// Cross-multiplying compares the two ratios without division. For 1920 x 1080 with
			// 4:3, 5760 > 4320, so the width becomes 1440. A pair of 0, 0 (FullScreen, or Auto
			// before prepare) keeps the full screen.
			if (width * h > height * w)
				width = height * w / h;
			else
				height = width * h / w;
		}
		setMeasuredDimension(width, height);
	}
}
