package com.velnenor.lifelog.logger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velnenor.lifelog.logger";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lifelogGoogleLive";
    public static final int VERSION_CODE = 8388647;
    public static final String VERSION_NAME = "4.0.A.0.39";
    // Fields from product flavor: lifelogGoogleLive
    public static final boolean GOOGLE_LIVE = true;
    public static final String SERVER = "";
    public static final String SHA1 = "264006ea4b168a6212510730d9ee764364fa23c6";
}
