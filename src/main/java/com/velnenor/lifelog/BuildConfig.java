package com.velnenor.lifelog;

/**
 * Build constants of the app module. The key parts are placeholders: no real key ships with the
 * project.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velnenor.lifelog";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googlePlayLive";
    public static final int VERSION_CODE = 8388630;
    public static final String VERSION_NAME = "4.0.A.0.22";
    public static final int FLAVOR_VERSION = 1;
    public static final String SERVER = "";
    public static final String SHA1 = "";
    public static final byte[] LIVE_API_KEY_PART_C = "LIVE_API_KEY_PART_C_PLACEHOLDER".getBytes();
    public static final byte[] TESTKEY_API_KEY_PART_C = "TEST_API_KEY_PART_C_PLACEHOLDER".getBytes();
}
