/*
 * Checks EPGEntity guide entries. An entry built after another becomes that entry's mNext. The
 * previous entry then ends at the new one's date and start time, while an entry with no successor
 * ends at 23:59 of its own day. The play type follows from where that span lies relative to now.
 * Also checks that EPGAdapter shows rows only for the channel whose guide it was given.
 */
package com.brinoren.iptv.standard.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinoren.iptv.standard.utils.Const;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EPGEntityTest {
	/**
	 * Builds one entry named "P" from a date and start time, chained after last, which is null for
	 * the first entry.
	 */
	private static EPGEntity entry(String date, String time, EPGEntity last) throws Exception {
		return new EPGEntity(new JSONObject().put("date", date).put("epgtime", time).put("name", "P"), last);
	}

	@Test
	public void chainedEntriesAndPlayType() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// Dates are taken one day either side of the current time, so the play-type cases hold on
		// whatever day the test runs.
		String yesterday = day.format(new Date(now - Const.ONE_DAY));
		String tomorrow = day.format(new Date(now + Const.ONE_DAY));
		EPGEntity a = entry(yesterday, "06:00", null);
		EPGEntity b = entry(tomorrow, "06:00", a);
		assertSame(b, a.mNext);
		assertEquals(tomorrow + "06:00", a.getEndTime());
		assertEquals(tomorrow + "23:59", b.getEndTime());
		// Entry a runs from yesterday 06:00 to tomorrow 06:00, so it is current. Entry b starts
		// tomorrow, so it is nothing. A lone entry from yesterday ends at 23:59 yesterday, so it
		// is playback, and an unreadable date also counts as playback.
		assertEquals(EPGEntity.EPG_Current, a.getPlayType());
		assertEquals(EPGEntity.EPG_Nothing, b.getPlayType());
		assertEquals(EPGEntity.EPG_PlayBack, entry(yesterday, "06:00", null).getPlayType());
		assertEquals(EPGEntity.EPG_PlayBack, entry("no date", "06:00", null).getPlayType());
	}

	@Test
	public void adapterTakesAChannelWithoutGuideAsEmpty() throws Exception {
		EPGAdapter adapter = new EPGAdapter(RuntimeEnvironment.getApplication());
		// The guide is set for channel 203, so selecting 203 succeeds with one row, while
		// selecting 202 fails and leaves zero rows.
		adapter.setEPG(new LinkEntity(new JSONObject("{tvid:203}")), "[{name:'P',epgtime:'00:00',date:'2026-01-01'}]");
		assertTrue(adapter.setCurrent(203));
		assertEquals(1, adapter.getCount());
		assertFalse(adapter.setCurrent(202));
		assertEquals(0, adapter.getCount());
	}
}
