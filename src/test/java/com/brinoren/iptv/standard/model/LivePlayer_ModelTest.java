package com.brinoren.iptv.standard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinoren.iptv.standard.Host;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.adapter.LinkEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LivePlayer_ModelTest {
	private final IptvApplication app = (IptvApplication) RuntimeEnvironment.getApplication();

	@Test
	public void statisticsMergedAtLoadSavedAndSent() throws Exception {
		ServerStandIn server = Host.reset();
		SharedPreferences total = app.getSharedPreferences("statistics", Context.MODE_PRIVATE);
		SharedPreferences last = app.getSharedPreferences("statistics_last", Context.MODE_PRIVATE);
		// Channel 5 has a total of 100 and a recent count of 20; channel 7 has only a recent count
		// of 3.
		total.edit().putLong("5", 100).commit();
		last.edit().putLong("5", 20).putLong("7", 3).commit();
		// The maps are static, so they are cleared to keep counts from earlier tests out of the
		// merge.
		LivePlayer_Model.mKeyMapStatistics.clear();
		LivePlayer_Model.mKeyMapStatisticsLast.clear();
		LivePlayer_Model model = new LivePlayer_Model(app);
		model.loadStatistics();
		// 100 + 20 gives 120 for channel 5, and 7 gets 3. The totals file matches, the recent file
		// is emptied, and the recent map still holds 20 and 3.
		assertEquals("{5=120, 7=3}", LivePlayer_Model.mKeyMapStatistics.toString());
		assertEquals(120, total.getLong("5", 0));
		assertEquals(3, total.getLong("7", 0));
		assertTrue(last.getAll().isEmpty());
		assertEquals("{5=20, 7=3}", LivePlayer_Model.mKeyMapStatisticsLast.toString());
		LinkEntity link = new LinkEntity(new JSONObject("{tvid:5}"));
		link.StatisticsCurrent = 4;
		// The current 4 is added to the map's 20, giving 24, while the recent file stores only the
		// 4.
		model.saveStatistics(link);
		assertEquals(24, (long) LivePlayer_Model.mKeyMapStatisticsLast.get(5));
		assertEquals(4, last.getLong("5", 0));
		// The JSON goes into the report's address as it is; the CMS gets it whole.
		model.sendStatistics();
		// The report sent under Channel_Stat carries channel 5's count of 24.
		reported(server, "Channel_Stat", "[{\"5\":24}]");
		// What the caller escaped goes as it is: a refused channel's report.
		link = new LinkEntity(new JSONObject("{tvid:5,filmname:'News One HD'}"));
		assertFalse(link.setValidResult("<result>0</result><info>unpaid</info>"));
		// A refused validation is reported as id:name:info.
		reported(server, "valid_error", "5:News One HD:unpaid");
	}

	private static void reported(final ServerStandIn server, final String key, final String text) throws Exception {
		assertTrue(key, Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(server.report(key));
			}
		}, 10000));
	}

	@Test
	public void ipChangeToldOnlyWhenTheFirstTwoPartsDiffer() throws Exception {
		ServerStandIn.start();
		LivePlayer_Model model = new LivePlayer_Model(app);
		final List<Integer> calls = new ArrayList<Integer>();
		model.setOnCallBackListener(new LivePlayer_Model.OnCallBackListener() {
			public void OnCallBack(int flag) {
				calls.add(flag);
			}
		});
		// lastIP is private, so reflection sets the previous address before each check.
		Field lastIP = LivePlayer_Model.class.getDeclaredField("lastIP");
		lastIP.setAccessible(true);
		// The first answer of the IP page (the stand-in sees 127.0.0.1) is only kept.
		check(model);
		assertEquals("127.0.0.1", lastIP.get(model));
		assertEquals("[]", calls.toString());
		String[] before = { "127.0.9.9", "127.1.0.1", "10.0.0.1" };
		for (String ip : before) {
			lastIP.set(model, ip);
			check(model);
		}
		assertEquals("[1, 3, 3]", calls.toString());
		// The new network is the one that the next check compares with.
		check(model);
		assertEquals("[1, 3, 3, 1]", calls.toString());
		// An address without dots (an IPv6 one) ends its own check only.
		lastIP.set(model, "2001:db8::1");
		check(model);
		lastIP.set(model, "127.0.9.9");
		check(model);
		assertEquals("[1, 3, 3, 1, 1]", calls.toString());
	}

	/**
	 * The task field is read after checkNetIP returns, and joining it for up to 20 s settles the
	 * callback and lastIP before the test asserts.
	 */
	private static void check(LivePlayer_Model model) throws Exception {
		model.checkNetIP();
		Field task = LivePlayer_Model.class.getDeclaredField("mCheckNetIPTask");
		task.setAccessible(true);
		((Thread) task.get(model)).join(20000);
	}
}
