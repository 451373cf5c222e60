/*
 * Holds one accelerometer reading: accuracy, value array and timestamp. The array is cloned on
 * construction and again in getValues, so outside code cannot change the stored values. getX, getY
 * and getZ read indexes 0 to 2, so the array needs at least three entries.
 */
package com.velnenor.lifelog.logger.motion;

import android.hardware.Sensor;

public class AccelerationEvent {

    private int mAccuracy;
    private float[] mValues;
    private long mTimestamp;

    public AccelerationEvent(int accuracy, float[] values, long timestamp) {
        mAccuracy = accuracy;
        mValues = values.clone();
        mTimestamp = timestamp;
    }

    public int getAccuracy() {
        return mAccuracy;
    }

    public int getType() {
        return Sensor.TYPE_ACCELEROMETER;
    }

    public float getX() {
        return mValues[0];
    }

    public float getY() {
        return mValues[1];
    }

    public float getZ() {
        return mValues[2];
    }

    public float[] getValues() {
        return mValues.clone();
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Compares every field with ==, so a NaN axis value never matches.
     */
    public boolean eventEquals(AccelerationEvent event) {
        return getAccuracy() == event.getAccuracy()
                && getTimestamp() == event.getTimestamp()
                && getX() == event.getX()
                && getY() == event.getY()
                && getZ() == event.getZ();
    }
}
