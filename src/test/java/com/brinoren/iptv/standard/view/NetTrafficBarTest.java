package com.brinoren.iptv.standard.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The traffic bar: one sample a second, and the no-traffic call after 20 of them. */
@RunWith(RobolectricTestRunner.class)
public class NetTrafficBarTest {
	@Test
	public void reattachedBarKeepsOneTicker() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(host);
		host.setContentView(root);
		NetTrafficBar bar = new NetTrafficBar(host);
		final int[] calls = { 0 };
		bar.setOnZeroListener(new NetTrafficBar.OnZeroListener() {
			public void OnZore(Long bytes) {
				calls[0]++;
			}
		});
		// Detached and attached again before its first posted tick; no traffic here.
		root.addView(bar);
		root.removeView(bar);
		root.addView(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(0, calls[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, calls[0]);
	}
}
