/*
 * Shows the local P2P client's health as an image level, taken from the client's <health> value.
 * start builds the query URL and begins a poll chain: each answer sets the level and schedules the
 * next poll after PERIOD ms. mRound numbers the chains, so a chain from an earlier start or from
 * before a detach stops at its next step.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;

/**
 * Polls the local P2P client for the state of the current channel every few seconds while
 * attached and shows it as the level of fccs_level (0 when the client does not answer).
 */
public class FccsHealthCheckView extends ImageView {

	private static final int PERIOD = 5000;

	private String mUrl = null;
	/**
	 * Bumped by start and by detach. A poll or repost whose round no longer matches does nothing.
	 */
	private int mRound = 0;

	public FccsHealthCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getDrawable() == null)
			setImageResource(R.drawable.fccs_level);
		setImageLevel(0);
	}

	public void start(String localServer) {
		mUrl = localServer + "api?func=query_chan_data_info&id=";
		// Starting again moves to a new round. For example, the round-1 answer that arrives after
		// the second start is ignored.
		poll(++mRound);
	}

	private void poll(final int round) {
		// Copied so that each request uses the URL of the round that sent it.
		final String url = mUrl;
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			@Override
			public String onParse() {
				return NetHelper.fastGet(url);
			}
		}, new AwaitTask.PostCallBack<String>() {
			@Override
			public void onPost(String result) {
				if (round != mRound)
					return;
				setImageLevel(level(result));
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (round == mRound)
							poll(round);
					}
				}, PERIOD);
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** The client's <health> value; 0 when it gives none or does not answer. */
	private static int level(String result) {
		int start = result == null ? -1 : result.indexOf("<health>");
		int end = start < 0 ? -1 : result.indexOf("</health>", start);
		if (end < 0)
			return 0;
		try {
			// 8 is the length of "<health>". "<health> 3 </health>" gives 3, and text that is not
			// a number gives 0.
			return Integer.parseInt(result.substring(start + 8, end).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mRound++;
		super.onDetachedFromWindow();
	}
}
