package com.velnenor.lifelog.tram;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velnenor.lifelog.tram";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "arm7";
    public static final int VERSION = 1;
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "24.0.0";
}
