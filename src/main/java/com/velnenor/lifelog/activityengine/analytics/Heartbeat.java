package com.velnenor.lifelog.activityengine.analytics;

import java.util.concurrent.TimeUnit;

/**
 * An enum which has a report interval for every heartbeat event. Add the
 * event if you need to keep it alive.
 */
public enum Heartbeat {
    /**
     * Intervals are in hours. TimeUnit.DAYS.toHours(1) is 24, so each heartbeat is due once a day.
     */
    DATA_SOURCE(TimeUnit.DAYS.toHours(1)),
    DATA_SOURCE_2(TimeUnit.DAYS.toHours(1)),
    ACCOUNT(TimeUnit.DAYS.toHours(1));

    private final long mReportInterval;
    Heartbeat(long reportInterval) {
        mReportInterval = reportInterval;
    }

    public long getReportInterval() {
        return mReportInterval;
    }
}
