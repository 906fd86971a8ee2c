package com.brinoren.iptv.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network test, opened from the settings, shows its three fetch checks. */
@RunWith(RobolectricTestRunner.class)
public class NetTestTest {
	/**
	 * A row that shows the testing text is still running, and any such row keeps the wait going.
	 */
	private static boolean testing(Activity test) {
		String testing = test.getString(R.string.net_test_btn_testing);
		for (int id : new int[] { R.id.net_state_basenetwork_result, R.id.net_state_line1, R.id.net_state_channel })
			if (text(test, id).equals(testing))
				return true;
		return false;
	}

	private static String text(Activity test, int id) {
		return ((TextView) test.findViewById(id)).getText().toString();
	}

	@Test
	public void netTestFromSettingsShowsThreeResults() throws Exception {
		Host.reset();
		// setup shows the settings dialog, and its net test entry starts NetTest.
		Robolectric.buildActivity(IptvSettings.class).setup();
		Host.dialog().findViewById(R.id.settings_net_test).performClick();
		Activity test = Host.next();
		assertTrue(test instanceof NetTest);
		for (int i = 0; i < 200 && testing(test); i++)
			Host.settle(50);
		String passed = test.getString(R.string.net_test_success);
		assertEquals(passed, text(test, R.id.net_state_basenetwork_result));
		assertEquals(passed, text(test, R.id.net_state_line1));
		assertEquals(passed, text(test, R.id.net_state_channel));
		// A retest button runs its own check again.
		test.findViewById(R.id.net_state_channel_btn).performClick();
		// Right after the click, the row shows the testing text again.
		assertTrue(testing(test));
		for (int i = 0; i < 200 && testing(test); i++)
			Host.settle(50);
		assertEquals(passed, text(test, R.id.net_state_channel));
	}

	@Test
	public void resumeAfterTheLinkWentDownShowsItOffline() throws Exception {
		Host.reset();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An Ethernet network that is both listed and active, so the LAN row reads connected.
		NetworkInfo lan = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, lan);
		shadowOf(cm).setActiveNetworkInfo(lan);
		ActivityController<NetTest> c = Robolectric.buildActivity(NetTest.class).setup();
		NetTest test = c.get();
		for (int i = 0; i < 200 && testing(test); i++)
			Host.settle(50);
		String connected = test.getString(R.string.net_test_connected);
		assertEquals(connected, text(test, R.id.net_state_lan_result));
		assertEquals(test.getString(R.string.net_test_success), text(test, R.id.net_state_line1));
		// The link went down while in the Wi-Fi settings: back, the screen shows the offline
		// state, not the last run.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Both the active entry and the Ethernet entry are removed. pause and then resume make the
		// screen read the state again.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
		c.pause().resume();
		String offline = test.getString(R.string.net_test_disconnect);
		assertEquals(offline, text(test, R.id.net_title));
		assertEquals(offline, text(test, R.id.net_state_lan_result));
		// The line1 row shows its starting ping text instead of the earlier success.
		assertEquals(test.getString(R.string.net_test_ping_line1), text(test, R.id.net_state_line1));
	}
}
