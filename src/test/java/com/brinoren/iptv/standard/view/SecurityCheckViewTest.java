package com.brinoren.iptv.standard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brinoren.iptv.standard.Host;
import com.brinoren.iptv.standard.NetTest;
import com.brinoren.iptv.standard.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

/** The client check: only a client that the CMS knows plays uncovered. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckViewTest {
	@Test
	public void clientCheckCoversThePlayerUnlessTheCmsPassesIt() throws Exception {
		ServerStandIn.start();
		SecurityCheckView.CheckPath = "api/Client/SecurityCheck";
		Activity host = Robolectric.buildActivity(NetTest.class).create().get();
		SecurityCheckView known = new SecurityCheckView(host, null);
		final SecurityCheckView unknown = new SecurityCheckView(host, null);
		final SecurityCheckView silent = new SecurityCheckView(host, null);
		known.init(Host.CMS, "80000001", "hw", "com.beiketv", 20170214);
		unknown.init(Host.CMS, "80000001", "hw", "com.beiketv", 1);
		silent.init("http://127.0.0.1:1/", "80000001", "hw", "com.beiketv", 20170214);
		assertTrue(Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return unknown.getVisibility() == View.VISIBLE && silent.getVisibility() == View.VISIBLE;
			}
		}, 15000));
		// All three have answered.
		assertTrue(Host.backgroundIdle(15000));
		assertEquals("Unknown client com.beiketv 1: please install the official app", unknown.getText().toString());
		assertEquals(host.getString(R.string.cover), silent.getText().toString());
		assertEquals(View.GONE, known.getVisibility());
	}
}
