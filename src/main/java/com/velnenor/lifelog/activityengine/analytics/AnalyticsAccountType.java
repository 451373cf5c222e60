package com.velnenor.lifelog.activityengine.analytics;

/**
 * The entity publishing the event.
 */
public enum AnalyticsAccountType {

    /**
     * Each constant's ordinal is sent as the account type value, so reordering changes what gets
     * reported.
     */
    CLIENT,

    LOGGER,

    ACTIVITY_ENGINE

}
