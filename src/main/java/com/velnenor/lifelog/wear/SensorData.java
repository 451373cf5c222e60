/*
 * Holds one interval's step count, time bounds, activity type and location fixes, built from
 * WearLocation objects or from their colon-separated strings parsed by WearLocation.valueOf.
 */
package com.velnenor.lifelog.wear;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class holding the steps, activity type and locations recorded
 * during one interval.
 */
public class SensorData {
    /**
     * Never null: left empty when a constructor gets null locations.
     */
    private final List<WearLocation> mWearLocations = new ArrayList<>();

    private int mSteps;
    private long mIntervalStartTime;
    private long mIntervalEndTime;
    private int mActivityType;

    public SensorData(int steps, long intervalStartTime, long intervalEndTime, int activityType,
                      List<WearLocation> locations) {
        mSteps = steps;
        mIntervalStartTime = intervalStartTime;
        mIntervalEndTime = intervalEndTime;
        mActivityType = activityType;
        if (locations != null) {
            mWearLocations.addAll(locations);
        }
    }

    public SensorData(int steps, long intervalStartTime, long intervalEndTime, int activityType,
                      String[] locations) {
        mSteps = steps;
        mIntervalStartTime = intervalStartTime;
        mIntervalEndTime = intervalEndTime;
        mActivityType = activityType;
        if (locations != null) {
            for (String locationString : locations) {
                // An empty string, or one not split into exactly five parts, still adds a
                // default-valued location; a non-numeric part throws NumberFormatException.
                WearLocation wearLocation = WearLocation.valueOf(locationString);
                mWearLocations.add(wearLocation);
            }
        }
    }

    public int getSteps() {
        return mSteps;
    }

    public long getIntervalStartTime() {
        return mIntervalStartTime;
    }

    public long getIntervalEndTime() {
        return mIntervalEndTime;
    }

    public int getActivityType() {
        return mActivityType;
    }

    /**
     * Returns the internal list itself, so caller changes alter this object.
     */
    public List<WearLocation> getLocations() {
        return mWearLocations;
    }
}
