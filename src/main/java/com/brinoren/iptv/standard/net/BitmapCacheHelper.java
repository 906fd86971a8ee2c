package com.brinoren.iptv.standard.net;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache of downloaded images (the dealer splash), by path. Clear() drops it, so a
 * replaced or deleted file is read again.
 */
public class BitmapCacheHelper {
    private static final Map<String, Bitmap> sCache = new HashMap<String, Bitmap>();

    public static void Clear() {
        synchronized (sCache) {
            sCache.clear();
        }
    }
}
