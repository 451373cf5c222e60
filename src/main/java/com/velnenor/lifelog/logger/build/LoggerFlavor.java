/*
 * Names each Lifelog Logger build flavor and pairs it with its build-name string, which Config
 * looks up as a BuildConfig field.
 */
package com.velnenor.lifelog.logger.build;

/**
 * Identifiers for the Lifelog Logger app.
 */
public enum LoggerFlavor {

    BETA_LIVE("BETA_LIVE"), LUT("LUT"), DEVELOPMENT("DEV"), PRELOAD("PRELOAD"),
    PRELOAD_LIVE("PRELOAD_LIVE"), GOOGLE_LIVE("GOOGLE_LIVE");

    private final String mBuildName;

    LoggerFlavor(String buildName) {
        mBuildName = buildName;
    }

    public String getBuildName() {
        return mBuildName;
    }
}
