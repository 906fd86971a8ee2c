package com.brinoren.iptv.standard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brinoren.iptv.standard.Host;
import com.brinoren.iptv.standard.NetTest;
import com.brinoren.iptv.standard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

/** Job 5's client check: only a client that the CMS knows plays uncovered. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckViewTest {
	@Test
	public void clientCheckCoversThePlayerUnlessTheCmsPassesIt() throws Exception {
		ServerStandIn.start();
		SecurityCheckView.Foo = "api/Client/SecurityCheck";
		Activity host = Robolectric.buildActivity(NetTest.class).create().get();
		SecurityCheckView known = new SecurityCheckView(host, null);
		SecurityCheckView unknown = new SecurityCheckView(host, null);
		SecurityCheckView silent = new SecurityCheckView(host, null);
		known.init("http://203.0.113.10:8013/", "80000001", "hw", "com.beiketv", 20170214);
		unknown.init("http://203.0.113.10:8013/", "80000001", "hw", "com.beiketv", 1);
		silent.init("http://127.0.0.1:1/", "80000001", "hw", "com.beiketv", 20170214);
		assertTrue(Host.until(() -> unknown.getVisibility() == View.VISIBLE
				&& silent.getVisibility() == View.VISIBLE, 15000));
		assertTrue(unknown.getText().length() > 0);
		assertEquals(host.getString(R.string.cover), silent.getText().toString());
		assertEquals(View.GONE, known.getVisibility());
	}
}
