package com.velnenor.lifelog.logger.debug;

/**
 * List containing all possible Lifelog flavor builds.
 */
public enum LoggerFlavor {
    /**
     * Beta build
     */
    BETA_LIVE("BETA_LIVE"),

    /**
     * LUT build
     */
    LUT("LUT"),

    /**
     * Development build
     */
    DEVELOPMENT("DEV"),

    /**
     * Preloaded build
     */
    PRELOAD("PRELOAD"),

    /**
     * Live Preloaded build
     */
    PRELOAD_LIVE("PRELOAD_LIVE"),

    /**
     * Google Flavored build
     */
    GOOGLE_LIVE("GOOGLE_LIVE");


    /**
     * Config uses this string, not the constant name, as the field name it looks up. DEVELOPMENT
     * maps to "DEV", so the two differ.
     */
    private final String mBuildName;

    LoggerFlavor(String buildName) {
        mBuildName = buildName;
    }

    public String getBuildName() {
        return mBuildName;
    }
}
