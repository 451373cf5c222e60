package com.velnenor.lifelog.activityengine.analytics;

/**
 * Lets clients assign their {@link Event}s some attributes in order to decide how they should be
 * reported/stored/merged in the tracking control service
 */
public interface UsageEvent {

    /**
     * @return Which bucket-category that this event should count towards
     */
    public Usage getUsage();

    /**
     * @return When this event was last reported in as a timestamp
     */
    public long getReported();

    /**
     * @return The actual {@link Event} which embodies this event.
     */
    public Event getEvent();

}
