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
	public void missingNullWrongTypeAndTooSmallGiveTheDefault() throws Exception {
		JSONObject o = new JSONObject(
				"{\"seq\":3,\"zero\":0,\"neg\":-2,\"nul\":null,\"txt\":\"abc\",\"num\":\"7\",\"urls\":[\"a\",\"b\"]}");
		// sequence: default 99999, minimum 1
		assertEquals(3, JsonHelper.getInt(o, "seq", 99999, 1));
		assertEquals(99999, JsonHelper.getInt(o, "zero", 99999, 1));
		assertEquals(99999, JsonHelper.getInt(o, "missing", 99999, 1));
		assertEquals(99999, JsonHelper.getInt(o, "nul", 99999, 1));
		assertEquals(99999, JsonHelper.getInt(o, "txt", 99999, 1));
		assertEquals(7, JsonHelper.getInt(o, "num", 99999, 1));
		assertEquals(99999, JsonHelper.getInt(null, "seq", 99999, 1));
		assertEquals(0, JsonHelper.getInt(o, "neg"));
		assertEquals("", JsonHelper.getString(o, "missing"));
		assertEquals(null, JsonHelper.getString(o, "nul", null));
		assertEquals("3", JsonHelper.getString(o, "seq", null));
		assertEquals(Arrays.asList("a", "b"), JsonHelper.getStringList(o, "urls"));
		assertTrue(JsonHelper.getStringList(o, "txt").isEmpty());
		assertTrue(JsonHelper.getStringList(null, "urls").isEmpty());
	}
}
