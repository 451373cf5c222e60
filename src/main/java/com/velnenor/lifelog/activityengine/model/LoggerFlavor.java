/*
 * Lists the build flavors that Config can test for; each constant carries the name of a boolean
 * BuildConfig field that Config reads by reflection.
 */
package com.velnenor.lifelog.activityengine.model;

/**
 * Available build flavors that can be checked for.
 */
public enum LoggerFlavor {
    BETA_LIVE("BETA_LIVE"),
    LUT("LUT"),
    DEVELOPMENT("DEV"),
    PRELOAD("PRELOAD"),
    GOOGLE_LIVE("GOOGLE_LIVE");

    private final String mBuildName;

    LoggerFlavor(String buildName) {
        mBuildName = buildName;
    }

    public String getBuildName() {
        return mBuildName;
    }
}
