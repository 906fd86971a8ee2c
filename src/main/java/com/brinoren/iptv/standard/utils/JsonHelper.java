/*
 * Reads typed values from a JSONObject without throwing: a null object, a missing key, a JSON null
 * or a conversion failure all yield the fallback.
 */
package com.brinoren.iptv.standard.utils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	public static int getInt(JSONObject cfgObj, String key) {
		// Shorthand with default 0 and minimum 0, so negative values also come back as 0.
		return getInt(cfgObj, key, 0, 0);
	}

	public static int getInt(JSONObject cfgObj, String key, int defaultValue, int minValue) {
		int r = defaultValue;
		if (cfgObj != null && cfgObj.has(key) && !cfgObj.isNull(key)) {
			try {
				r = cfgObj.getInt(key);
				// Values under minValue are replaced, not clamped; for example getInt(obj, "n", 5,
				// 1) with n = 0 returns 5.
				if (r < minValue) {
					r = defaultValue;
				}
			} catch (JSONException e) {
			}
		}
		return r;
	}

	public static String getString(JSONObject cfgObj, String key) {
		return getString(cfgObj, key, "");
	}

	public static String getString(JSONObject cfgObj, String key, String defaultValue) {
		String r = defaultValue;
		if (cfgObj != null && cfgObj.has(key) && !cfgObj.isNull(key)) {
			try {
				r = cfgObj.getString(key);
			} catch (JSONException e) {
			}
		}
		return r;
	}

	public static LinkedList<String> getStringList(JSONObject cfgObj, String key) {
		// The result is never null; it stays empty when the key is absent or is not an array.
		LinkedList<String> r = new LinkedList<String>();
		if (cfgObj != null && cfgObj.has(key) && !cfgObj.isNull(key)) {
			try {
				JSONArray list = cfgObj.getJSONArray(key);
				for (int i = 0; i < list.length(); i++) {
					String v = (String) list.opt(i);
					r.add(v);
				}
			} catch (JSONException e) {
			}
		}
		return r;
	}
}
