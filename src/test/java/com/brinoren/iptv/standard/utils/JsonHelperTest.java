package com.brinoren.iptv.standard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The defaults and minimums that LinkEntity and UpdateDialog read channel and version data with. */
@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {
	@Test
	public void missingWrongTypeAndTooSmallGiveTheDefault() throws Exception {
		JSONObject o = new JSONObject("{\"seq\":3,\"zero\":0,\"txt\":\"abc\",\"urls\":[\"a\",\"b\"]}");
		// sequence: default 99999, minimum 1
		assertEquals(3, JsonHelper.getInt(o, "seq", 99999, 1));
		assertEquals(99999, JsonHelper.getInt(o, "zero", 99999, 1));
		assertEquals(99999, JsonHelper.getInt(o, "missing", 99999, 1));
		assertEquals("", JsonHelper.getString(o, "missing"));
		assertEquals("3", JsonHelper.getString(o, "seq", null));
		assertEquals(Arrays.asList("a", "b"), JsonHelper.getStringList(o, "urls"));
		assertTrue(JsonHelper.getStringList(o, "txt").isEmpty());
	}
}
