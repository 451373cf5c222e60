/*
 * Holds one measured interval from a wearable: a step count, start and end times, an activity type
 * code and the locations recorded during it. WriteDataToLoggerHelper reads these values to build
 * provider rows.
 */
package com.velnenor.lifelog.logger.wear;

import java.util.ArrayList;
import java.util.List;

public class SensorData {
    /**
     * Both constructors copy elements into this list, so later changes to the caller's list or
     * array do not affect it; getLocations returns this list itself.
     */
    private final List<WearLocation> mWearLocations = new ArrayList<WearLocation>();
    private int mSteps;
    private long mIntervalStartTime;
    private long mIntervalEndTime;
    private int mActivityType;


    public SensorData(final int steps, final long intervalStartTime,
            final long intervalEndTime, final int activityType,
            final List<WearLocation> wearLocations) {

        mSteps = steps;
        mIntervalStartTime = intervalStartTime;
        mIntervalEndTime = intervalEndTime;
        mActivityType = activityType;
        // A null list leaves the locations empty.
        if (wearLocations != null) {
            mWearLocations.addAll(wearLocations);
        }
    }

    public SensorData(final int numberofSteps, final long intervalStartTime,
            final long intervalEndTime, final int activityType,
            final String[] wearLoc) {

        mSteps = numberofSteps;
        mIntervalStartTime = intervalStartTime;
        mIntervalEndTime = intervalEndTime;
        mActivityType = activityType;
        // Each string is parsed by WearLocation.valueOf. A string that does not have exactly five
        // colon-separated fields gives a location whose values are all zero, and a field that is
        // not a number throws NumberFormatException.
        if (wearLoc != null) {
            for (String stringValue : wearLoc) {
                WearLocation wearLocation = WearLocation.valueOf(stringValue);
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

    public List<WearLocation> getLocations() {
        return mWearLocations;
    }
}
