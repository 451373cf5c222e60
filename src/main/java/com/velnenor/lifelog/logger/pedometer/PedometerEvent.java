package com.velnenor.lifelog.logger.pedometer;

import android.hardware.SensorEvent;

/**
 * PedometerEvent class is used to get the number of steps and the corresponding timestamp.
 */
public class PedometerEvent {

    private long mNumOfSteps;
    private long mTimestamp;

    /**
     *
     * @param event the event from {@link com.velnenor.lifelog.logger.pedometer.PedometerSensor.SensorEventHandler}
     */
    public PedometerEvent(SensorEvent event) {
        // values[0] holds the step count as a float and is truncated to a long.
        mNumOfSteps = (long) event.values.clone()[0];
        // The sensor event timestamp, in nanoseconds.
        mTimestamp = event.timestamp;
    }

    /**
     * @return 19, the type of a step count sensor.
     */
    public int getType() {
        // Fixed, whatever the wrapped event is. It is the same value PedometerSensor passes to
        // getDefaultSensor.
        return 19;
    }

    /**
     * @return the number of steps got from the event
     */
    public long getNumOfSteps() {
        return mNumOfSteps;
    }

    /**
     * @return the timestamp got from the event
     */
    public long getTimestamp() {
        return mTimestamp;
    }
}
