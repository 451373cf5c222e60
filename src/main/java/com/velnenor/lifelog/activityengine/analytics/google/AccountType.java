package com.velnenor.lifelog.activityengine.analytics.google;

/**
 * Analytics account that reported data is related with.
 */
public enum AccountType {
    /**
     * Account for client records.
     */
    CLIENT,
    /**
     * Account for logging records (Deprecated).
     */
    @Deprecated
    LOGGER,
    /**
     * Account for activity engine records (Deprecated).
     */
    @Deprecated
    ACTIVITY_ENGINE
}
