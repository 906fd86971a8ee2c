/*
 * A text view that shows the download rate once per second from the device's total received byte
 * counter. Each tick keeps the last 20 per-second byte deltas. Once 20 are held, a sum under 50000
 * bytes turns the text yellow, empties the window and tells the zero listener the tick time. The
 * ticker starts on attach and stops on detach. Separately, statistics reports traffic since init,
 * divided by elapsed time plus any added deductions.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.Const;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class NetTrafficBar extends TextView {

	public interface OnZeroListener {
		void OnZore(Long millis);
	}

	private OnZeroListener onZeroListener;

	public void setOnZeroListener(OnZeroListener onZeroListener) {
		this.onZeroListener = onZeroListener;
	}

	/**
	 * Sliding window of per-second byte deltas, up to 20.
	 */
	private List<Long> mDeltaQueue = new LinkedList<Long>();

	private boolean mTickerStopped = false;
	private Context mContext;
	private Long mBaseLine = Long.valueOf(0);
	private Long mTotalBaseLine = Long.valueOf(0);
	private Long mTotalStartTime = Long.valueOf(0);
	/**
	 * Extra milliseconds added to the divisor in statistics, built up by appendDeduction.
	 */
	private Long mTotalDeduct = Long.valueOf(0);
	private Handler mHandler;
	private Runnable mTicker;
	private DecimalFormat df1 = new DecimalFormat("D: 0.0 KB/s");
	private int mBaseColor;

	public NetTrafficBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if (!this.isInEditMode()) {
			init();
		}
	}

	public NetTrafficBar(Context context) {
		super(context);
		mContext = context;
		if (!this.isInEditMode()) {
			init();
		}
	}

	private void init() {
		df1 = new DecimalFormat(mContext.getString(R.string.bit_rate)
				+ ": 0.0 KB/s");
		mTotalBaseLine = TrafficStats.getTotalRxBytes();
		mTotalStartTime = SystemClock.uptimeMillis();
		mBaseColor = getTextColors().getDefaultColor();
	}

	public long appendDeduction(long deductionInMillis) {
		mTotalDeduct += deductionInMillis;
		return mTotalDeduct;
	}

	/**
	 * The rate is bytes per millisecond over elapsed uptime plus deductions: 2,000,000 bytes over
	 * 100,000 ms with no deduction gives 20.
	 */
	public String statistics() {
		long TotalTraffic = TrafficStats.getTotalRxBytes() - mTotalBaseLine;
		long TotalTime = SystemClock.uptimeMillis() - mTotalStartTime;
		long mTotalRate = TotalTraffic / (mTotalDeduct + TotalTime);
		return "TotalTraffic=" + TotalTraffic / 1000 + "(k);TotalTime="
				+ TotalTime / 1000 + "(s);mTotalDeduct=" + mTotalDeduct / 1000
				+ "(s);Avg_Net_Rate=" + (int) mTotalRate;
	}

	@Override
	protected void onAttachedToWindow() {
		this.mTickerStopped = false;
		super.onAttachedToWindow();
		if (isInEditMode())
			return;

		mHandler = new Handler();
		mBaseLine = TrafficStats.getTotalRxBytes();
		mTicker = new Runnable() {
			public void run() {
				if (!mTickerStopped) {
					setTextColor(mBaseColor);
					long now = SystemClock.uptimeMillis();
					// Aligns the next tick to the next multiple of Const.SECOND; if that is 1000,
					// a time of 12,345 gives 13,000.
					long next = now + (Const.SECOND - now % Const.SECOND);
					final long delta = TrafficStats.getTotalRxBytes()
							- mBaseLine;
					// The first 20 ticks only fill the window; after that the oldest delta is
					// dropped before the check.
					if (mDeltaQueue.size() < 20) {
						mDeltaQueue.add(delta);
					} else {
						mDeltaQueue.remove(0);
						mDeltaQueue.add(delta);
						Long Sum = 0L;
						for (Long d : mDeltaQueue) {
							Sum += d;
						}
						// Without a listener the window is never cleared, and the text stays in
						// the base colour.
						if (onZeroListener != null && Sum < 50000L) {
							setTextColor(Color.YELLOW);
							mDeltaQueue.clear();
							onZeroListener.OnZore(now);
						}
					}
					// Integer division by 1024: 5,000 bytes shows as 4.0 in the bit_rate pattern.
					setText(df1.format(delta / 1024));
					// The baseline is read again here, so the next delta counts only bytes
					// received after this tick.
					mBaseLine = TrafficStats.getTotalRxBytes();
					invalidate();
					mHandler.postAtTime(mTicker, next);
				}
			}
		};

		// The first tick runs at once on attach; each tick then posts the next one.
		mTicker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The tick already posted is dropped, so a reattach runs one ticker only.
		mTickerStopped = true;
		if (mHandler != null)
			mHandler.removeCallbacks(mTicker);
	}
}
