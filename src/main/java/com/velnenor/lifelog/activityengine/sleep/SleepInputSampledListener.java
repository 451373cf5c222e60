package com.velnenor.lifelog.activityengine.sleep;

/**
 * The event, that will be called when a sleep sensor has been sampled.
 */
public interface SleepInputSampledListener {

    /**
     * Called when a sleep sensor has been sampled
     *
     * @param start the time of the sample, in UTC milliseconds
     * @param sensorType the sensor that was sampled
     * @param value 0 if the data was triggered, 1 if it was not triggered (see {@link NormalizedValue})
     */
    void onSleepInputSampled(long start, SensorType sensorType, float value);
}
