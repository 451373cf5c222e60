package com.velnenor.lifelog.logger.connecteddevices;

/**
 * A listener interface to be used to inform about smart wear actions.
 */
public interface SmartWearSessionListener {

    /**
     * Called when a sleep is detected.
     *
     * @param startTimeMillis the start time of the session
     * @param endTimeMillis the end time of the session
     */
    void onSmartWearSleepDetected(long startTimeMillis, long endTimeMillis);
}
