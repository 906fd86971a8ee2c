package com.brinoren.iptv.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the network test, opened from the settings, shows its three fetch checks. */
@RunWith(RobolectricTestRunner.class)
public class NetTestTest {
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
		assertTrue(testing(test));
		for (int i = 0; i < 200 && testing(test); i++)
			Host.settle(50);
		assertEquals(passed, text(test, R.id.net_state_channel));
	}
}
