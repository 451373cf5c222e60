package com.velnenor.lifelog.activityengine.analytics;

import java.util.concurrent.TimeUnit;

/**
 * The different types of usages that can be reported this one by one in intervals.
 */
public enum Usage {

    /**
     * Intervals are in hours. A day is 24, SENSOR_CONFIGURATION is 24 * 7 = 168, and JOURNEYVIEW,
     * SOCIAL_SHARING and GRAPH use 1.
     */
    DATASOURCE(TimeUnit.DAYS.toHours(1L)), JOURNEYVIEW(
            1L), WIDGET(
            TimeUnit.DAYS.toHours(1L)), ACCOUNT(
            TimeUnit.DAYS.toHours(1L)), SOCIAL_SHARING(
            1L), GRAPH(
            1L), LOCATION(
            TimeUnit.DAYS.toHours(1L)), SENSOR_CONFIGURATION(
            TimeUnit.DAYS.toHours(1L) * 7L), SESSIONS_ACCUMULATED(
            TimeUnit.DAYS.toHours(1L));

    private final long mReportInterval;

    private Usage(long reportInterval) {
        mReportInterval = reportInterval;
    }

    long getReportInterval() {
        return mReportInterval;
    }

}
