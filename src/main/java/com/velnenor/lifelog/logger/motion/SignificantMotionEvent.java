package com.velnenor.lifelog.logger.motion;

import android.hardware.Sensor;
import android.hardware.TriggerEvent;

/**
 * Provides the details when the triggering a significant motion event.
 */
public class SignificantMotionEvent {
    /**
     * Timestamp of the event.
     */
    private long mTimestamp;

    /**
     * Creates an instance with TriggerEvent.
     *
     * @param event The hardware sensor event.
     */
    public SignificantMotionEvent(TriggerEvent event) {
        final Sensor sensor = event.sensor;
        // Any other trigger sensor type is rejected, so an instance only ever holds a significant
        // motion timestamp.
        if (sensor.getType() != Sensor.TYPE_SIGNIFICANT_MOTION) {
            throw new IllegalArgumentException("type should be significant motion sensor");
        }
        // This is the sensor event timestamp in nanoseconds, not wall-clock time.
        mTimestamp = event.timestamp;
    }

    /**
     * Returns the timestamp from sensor.
     *
     * @return The timestamp of the event.
     */
    public long getTimestamp() {
        return mTimestamp;
    }
}
