package com.velnenor.lifelog.activityengine.analytics;

/**
 * enum stating if the build is a live, beta testing or internal version of the apk
 */
public enum ReleaseType {
    /**
     * Only the value passed to the first createManager call takes effect.
     */
    LIVE,
    BETA,
    INTERNAL
}
