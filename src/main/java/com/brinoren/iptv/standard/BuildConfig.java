package com.brinoren.iptv.standard;

/**
 * Automatic generated properties from your build.gradle
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.beiketv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "beike";
    public static final int VERSION_CODE = 20170214;
    public static final String VERSION_NAME = "2.0";
}
