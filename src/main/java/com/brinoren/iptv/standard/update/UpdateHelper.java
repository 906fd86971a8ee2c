/*
 * Looks up an installed package's version code through the PackageManager.
 */
package com.brinoren.iptv.standard.update;

import android.content.Context;
import android.content.pm.PackageManager;

public class UpdateHelper {

    /** The installed version code of packageName, 0 when not found. */
    public static int getVersionCode(Context context, String packageName) {
        try {
            // Flags 0 ask for no extra package details.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
