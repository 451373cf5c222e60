/*
 * Mutable holder of one sensor sample. The value array is copied on both set and get, so neither
 * the caller's array nor the returned array shares storage with the event.
 */
package com.velnenor.lifelog.activityrecognition;

/**
 * Class Definition of the LCSensorEvent.
 * One sensor sample handed to the activity analysis library with PushSensor: the Android sensor
 * type, the sample's timestamp and its values.
 */
public class LCSensorEvent {
    //! Android sensor type of the sample, e.g. Sensor.TYPE_ACCELEROMETER.
    private int mType;
    //! Timestamp of the sample, as the sensor framework gives it.
    private long mTimestamp;
    //! Values of the sample, one per axis.
    private float[] mValue;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public float[] getValue() {
        // Each read allocates a new copy; a null array stays null.
        return mValue != null ? mValue.clone() : null;
    }

    public void setValue(float[] value) {
        this.mValue = value != null ? value.clone() : null;
    }
}
