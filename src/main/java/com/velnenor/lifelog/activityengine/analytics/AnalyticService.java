package com.velnenor.lifelog.activityengine.analytics;

/**
 * This {@link Enum} describes what analytics service should be used by an module using the analytics module.
 * When adding an reportEvent builder using {@link Analytics#createBuilder(AnalyticService)} the reportEvent builder will
 * take in an {@link AnalyticService} object that will then decide what type of service to use.
 * @see Analytics
 */
public enum AnalyticService {
    /**
     * Indicates that the Sony analytics service should be used
     */
    SONY,

    /**
     * Indicates that the Google analytics service should be used
     */
    GOOGLE,

    /**
     * Indicates that all available analytics service should be used.
     * Currently the analytic service to be used are {@link GoogleAnalyticsManager} and {@link SonyAnalyticsManager}
     */
    ALL,
}
