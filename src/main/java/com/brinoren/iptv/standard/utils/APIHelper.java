/*
 * Keeps an older helper name by passing straight to JsonHelper.getString.
 */
package com.brinoren.iptv.standard.utils;

import org.json.JSONObject;

public class APIHelper {
	/**
	 * The string under key, or "" when the key is missing or null.
	 */
	public static String getJsonStringSafely(JSONObject json, String key) {
		return JsonHelper.getString(json, key);
	}
}
