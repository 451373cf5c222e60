package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * POJO (plain old java object)
 * Object representation of stress data.
 */
public class StressData {

    /**
     * Stays null when the "bodyEffort" key is absent. getValue handles that case.
     */
    @SerializedName("bodyEffort")
    private Stress mStress;

    @SerializedName("time")
    private String mTimeStamp;

    /**
     * -1 means "not parsed yet". It has no annotation, so Gson maps it under its field name.
     */
    private long mTimeStampLong = -1;

    /**
     * Create a new StressData object with a specific value and time.
     * @param timestamp the time for the stress value.
     * @param value the stress value connected to the time value.
     */
    public StressData(long timestamp, int value) {
        mTimeStampLong = timestamp;
        mTimeStamp = TimeUtils.parseToServerTime(timestamp);
        mStress = new Stress(value);
    }

    /**
     * Create a new StressData object with a specific value and time. The time should be in the server time
     * string format.
     * @param timestamp the time for the stress value.
     * @param value the stress value connected to the time value.
     */
    public StressData(String timestamp, int value) {
        mTimeStamp = timestamp;
        // Both forms of the time are filled at construction, so getTimeStampLong needs no parsing
        // for this object.
        mTimeStampLong = TimeUtils.parseTimestring(timestamp);
        mStress = new Stress(value);
    }

    /**
     * Create a new StressData object without setting any values.
     */
    public StressData() {
        // For GSON
    }

    /**
     * Get the stress value assigned with this Stress object.
     * @return the value, returns {@link Stress#NO_STRESS_VALUE} if not set.
     */
    public int getValue() {
        int value = Stress.NO_STRESS_VALUE;
        if (mStress != null) {
            value = mStress.getStressValue();
        }
        return value;
    }

    /**
     * Get the timestamp. Returns a String representation of the timestamp or null if not set.
     * @return the value or null.
     */
    public String getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Get the timestamp as a long, parsed from the string timestamp if not yet known.
     * @return the value.
     */
    public long getTimeStampLong() {
        // Parsed lazily for Gson-built objects. A negative parse result is not cached and gets
        // parsed again on every call.
        if (mTimeStampLong < 0) {
            mTimeStampLong = TimeUtils.parseTimestring(mTimeStamp);
        }
        return mTimeStampLong;
    }
}
