/*
 * Holds one activity session's type, time bounds and running totals for duration, steps, distance,
 * calories and pace, plus heart-rate values, a location list, an array of distance strings and a
 * list of activity data. Each total can be set outright or grown through its add method. The
 * collections belong to the object: methods that take a list or array copy its elements in, and
 * getters return copies. Changes to a returned list or array therefore do not reach the session,
 * though the elements themselves are shared.
 */
package com.velnenor.lifelog.ui.location;

import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a workout session
 */
public class Session {
    private final ActivityType mActivityType;
    private long mStartTime;
    private long mEndTime;
    private int mDuration;
    private float mDistance;
    private int mSteps;
    private float mCalories;
    private float mPace;
    private LocationType mLocationType;
    private final List<MoveLocation> mLocationList;
    private int mAverageHRValue;
    private int mLowestHRValue;
    private int mHighestHRValue;
    private String[] mDetailedDistances;
    private final List<ActivityData> mActivityData;

    /**
     * Create Session object
     *
     * @param activityType The activity type
     * @param startTime is the start time of the session
     * @param endTime is the end time of the session
     */
    public Session(ActivityType activityType, long startTime, long endTime) {
        // All three collections are created here, so their getters never return null and the add
        // methods can append at once. The activity type is fixed from this point on, while the
        // times stay changeable through their setters.
        mLocationList = new ArrayList<>();
        mDetailedDistances = new String[0];
        mActivityData = new ArrayList<>();
        mActivityType = activityType;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void addDuration(int deltaDuration) {
        mDuration += deltaDuration;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(int steps) {
        mSteps = steps;
    }

    public void addSteps(int deltaSteps) {
        mSteps += deltaSteps;
    }

    public ActivityType getActivityType() {
        return mActivityType;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public List<MoveLocation> getLocationList() {
        // Shallow copy: adding to or removing from the result leaves the session unchanged, but
        // the MoveLocation objects are the same instances.
        return new ArrayList<>(mLocationList);
    }

    public void setLocationList(List<MoveLocation> locationList) {
        // Clearing and then adding replaces the contents in place and keeps the final list. The
        // caller's list is copied, so later changes to it are not seen. A null argument throws
        // only after the old contents have been cleared.
        mLocationList.clear();
        mLocationList.addAll(locationList);
    }

    public float getCalories() {
        return mCalories;
    }

    public void setCalories(float calories) {
        mCalories = calories;
    }

    public void addCalories(float deltaCalories) {
        mCalories += deltaCalories;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    public void addDistance(float deltaDistance) {
        mDistance += deltaDistance;
    }

    public float getPace() {
        return mPace;
    }

    public void setPace(float pace) {
        mPace = pace;
    }

    public LocationType getLocationType() {
        return mLocationType;
    }

    public void setLocationType(LocationType locationType) {
        mLocationType = locationType;
    }

    public int getAverageHRValue() {
        return mAverageHRValue;
    }

    public void setAverageHRValue(int averageHRValue) {
        mAverageHRValue = averageHRValue;
    }

    public int getHighestHRValue() {
        return mHighestHRValue;
    }

    public void setHighestHRValue(int highestHRValue) {
        mHighestHRValue = highestHRValue;
    }

    public int getLowestHRValue() {
        return mLowestHRValue;
    }

    public void setLowestHRValue(int lowestHRValue) {
        mLowestHRValue = lowestHRValue;
    }

    public void addDetailedDistance(String[] detailedDistance) {
        // Appends by building a new array sized for both. With existing {a} and new {b, c}, tmp
        // has length 3, the while loop copies a to index 0, and the for loop puts b and c at
        // indexes 1 and 2.
        String[] tmp = new String[mDetailedDistances.length + detailedDistance.length];
        int index = 0;
        while (index < mDetailedDistances.length) {
            tmp[index] = mDetailedDistances[index];
            index++;
        }
        for (String lDetailedDistance : detailedDistance) {
            tmp[index] = lDetailedDistance;
            index++;
        }
        mDetailedDistances = tmp;
    }

    /**
     * Get detailed distance
     *
     * @return distance detailed string array.
     */
    public String[] getDetailedDistance() {
        // clone returns a new array holding the same strings, so writing into it does not change
        // the session's array.
        return mDetailedDistances.clone();
    }

    /**
     * Get a copy of the activity data collected for this session
     * @return list of activity data
     */
    public List<ActivityData> getActivityDataList() {
        return new ArrayList<>(mActivityData);
    }

    /**
     * Add all activities from given list
     * @param activityData the activities
     */
    public void addAllActivityData(final List<ActivityData> activityData) {
        // Appends without checking for duplicates. The elements are copied in, so later changes to
        // the passed list do not affect the session.
        mActivityData.addAll(activityData);
    }
}
