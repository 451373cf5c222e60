package com.velnenor.lifelog.activityengine.sleep;

/**
 * Receives only periods that fall within the engine's duration bounds after capping.
 */
public interface SleepDetectedListener {

    /**
     * Called when a new sleep period has been detected. the time is in UTC milliseconds
     *
     * @param start the start of the sleep period
     * @param end   the end of the sleep period
     */
    void onSleepDetected(long start, long end);

}
