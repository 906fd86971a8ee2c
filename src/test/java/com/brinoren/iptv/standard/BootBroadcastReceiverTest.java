/*
 * Robolectric tests that send system broadcasts to the application and check how it reacts. A boot
 * broadcast starts LaunchPage only once the "SelfStart" setting is stored as true. HomeWatcher
 * passes the "homekey" and "recentapps" reasons to its listener only between startWatch and
 * stopWatch.
 */
package com.brinoren.iptv.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start on boot (the manifest's receiver) and the home key. */
@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Broadcasts reach registered receivers only when the paused main looper runs, so it is idled
	 * before the caller checks anything.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsLaunchPageOnlyWhenSelfStartIsOn() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With no stored "SelfStart" value, the boot broadcast starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		// commit writes synchronously, so the next broadcast already sees the setting.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("SelfStart", true).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LaunchPage.class.getName(), started.getComponent().getClassName());
		// The start comes from a receiver, not an activity, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void homeWatcherReportsHomeKeyAndRecentApps() {
		final List<String> seen = new ArrayList<String>();
		HomeWatcher watcher = new HomeWatcher(app);
		watcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
			public void onHomePressed() {
				seen.add("home");
			}

			public void onHomeLongPressed() {
				seen.add("long");
			}
		});
		watcher.startWatch();
		// The "lock" reason must give no callback, so only two entries can follow from these three
		// broadcasts.
		for (String reason : new String[] { "homekey", "recentapps", "lock" })
			send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
		watcher.stopWatch();
		send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		// The "homekey" broadcast sent after stopWatch adds nothing, so the list is exactly home,
		// then long.
		assertEquals(Arrays.asList("home", "long"), seen);
	}
}
