package com.velnenor.lifelog.activityengine.analytics;

/**
 * A periodically reported event, together with its heartbeat type
 * and the time it was reported.
 */
public interface HeartbeatEvent {
    Event getEvent();

    Heartbeat getHeartbeat();

    /**
     * Report time in epoch milliseconds, taken from System.currentTimeMillis() at creation.
     */
    long getReported();
}
