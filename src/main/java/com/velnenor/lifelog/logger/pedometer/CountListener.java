package com.velnenor.lifelog.logger.pedometer;

/**
 * Interface definition for a callback to be invoked when the number of steps
 * has been changed.
 *
 * @see StepCounter#registerListener(CountListener)
 */
public interface CountListener {

    /**
     * Called when steps have been counted for an interval.
     *
     * @param timeInMillis the interval end time
     * @param period the interval duration in milliseconds
     * @param steps the number of steps that occurred during the interval
     */
    void onStepCounted(long timeInMillis, int period, int steps);
}
