package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

/**
 * Object representation of stress data.
 */
public class Stress {
    /**
     * Sentinel for a missing value. Gson keeps it when "bodyEffortValue" is absent, because it
     * builds the object through the no-arg constructor.
     */
    public static final int NO_STRESS_VALUE = -1;
    /**
     * Display levels in steps of 25 up to 100.
     */
    public static final int DISPLAY_STRESS_INTENSITY_VALUE_MAX = 100;
    public static final int DISPLAY_STRESS_INTENSITY_VALUE_HIGH = 75;
    public static final int DISPLAY_STRESS_INTENSITY_VALUE_MEDIUM = 50;
    public static final int DISPLAY_STRESS_INTENSITY_VALUE_LOW = 25;

    @SerializedName("bodyEffortValue")
    private int mStressValue = NO_STRESS_VALUE;

    /**
     * Create a new Stress object with a specific value
     * @param stressValue the value for the object
     */
    public Stress(int stressValue) {
        mStressValue = stressValue;
    }

    /**
     * Create a new Stress object without setting any value.
     */
    public Stress() {
        // For GSON
    }

    /**
     * Get the value for this stress object.
     * @return the set value, returns {@link #NO_STRESS_VALUE} if not set.
     */
    public int getStressValue() {
        return mStressValue;
    }
}
