package com.brinoren.iptv.standard.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {
    /**
     * The string under key, or "" when the key is missing or null.
     */
    public static String getJsonStringSafely(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key))
            return "";
        try {
            return json.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }
}
