/*
 * Checks that ChannelAdapter sorts the list it is given in place and links the entries into a ring
 * through getNext and getPrevious. Entries are sorted by name ignoring case, or by viewer count
 * while the static IptvApplication.orderByStatistics is set. tearDown clears that flag so later
 * tests see name order again.
 */
package com.brinoren.iptv.standard.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brinoren.iptv.standard.IptvApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {
	@After
	public void tearDown() {
		IptvApplication.orderByStatistics = false;
	}

	private static String names(List<LinkEntity> list) {
		StringBuilder sb = new StringBuilder();
		for (LinkEntity l : list)
			sb.append(l.getDisplayName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void orderByNameOrViewersInARing() throws Exception {
		// Beta has 9 viewers, alpha 5 and Gamma 5, so name order and viewer order differ.
		List<LinkEntity> list = new ArrayList<LinkEntity>();
		String[] names = { "Beta", "alpha", "Gamma" };
		long[] viewers = { 9, 5, 5 };
		for (int i = 0; i < names.length; i++) {
			list.add(new LinkEntity(new JSONObject().put("tvid", i + 1).put("filmname", names[i])));
			list.get(i).Statistics = viewers[i];
		}
		ChannelAdapter a = new ChannelAdapter(RuntimeEnvironment.getApplication(), list);
		// The constructor has already sorted: "alpha" before "Beta" shows that case is ignored.
		// The ring closes, so Gamma's next is alpha and alpha's previous is Gamma.
		assertEquals("alpha Beta Gamma", names(list));
		assertSame(list.get(1), list.get(0).getNext());
		assertSame(list.get(0), list.get(2).getNext());
		assertSame(list.get(2), list.get(0).getPrevious());
		// An id missing from the list, here 99, yields the first entry.
		assertSame(list.get(0), a.getItemById(99));
		// By viewers: more first, equal counts by name.
		IptvApplication.orderByStatistics = true;
		a.Order();
		// Beta's 9 viewers put it first; alpha and Gamma tie at 5 and keep name order, and the
		// ring is rebuilt around the new ends.
		assertEquals("Beta alpha Gamma", names(list));
		assertSame(list.get(0), list.get(2).getNext());
		assertSame(list.get(2), list.get(0).getPrevious());
	}
}
