/*
 * Gathers one time span with its activity type, location type, activity data, heart rate
 * statistics and locations. The duration is kept equal to the to-time minus the from-time and is
 * recomputed wherever either end changes: in the constructor, in merge and in setToTime. Merge
 * folds another segment of the same type into this one, widening the span and appending the
 * other's data and locations, while the heart rate statistics merge themselves. The lists given to
 * the constructor are kept and changed in place, so they must be mutable.
 */
package com.velnenor.lifelog.model;

import com.velnenor.lifelog.logger.model.ActivityData;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class for holding the parts that makes up an activity.
 */
public class ActivitySegment {
    private final HeartRateStats mHeartRateStats;
    /**
     * The type can change after construction, and merge compares types by reference with !=.
     */
    private ActivityType mActivityType;
    private LocationType mLocationType;
    private final List<MoveLocation> mLocations;
    private long mFromTime;
    private long mToTime;
    private long mDuration;
    private final List<ActivityData> mActivityDatas;

    public ActivitySegment(ActivityType activityType,
                           long fromTime,
                           long toTime,
                           List<ActivityData> activityDatas,
                           HeartRateStats heartRateStats,
                           List<MoveLocation> locations) {

        mActivityType = activityType;
        mFromTime = fromTime;
        mToTime = toTime;
        mActivityDatas = activityDatas;
        mDuration = mToTime - mFromTime;
        mHeartRateStats = heartRateStats;
        mLocations = locations;
    }

    /**
     * Widens the span to cover both segments, gaps included: 1000–2000 merged with 5000–6000 gives
     * 1000–6000 and a duration of 5000. Different types throw before anything changes.
     */
    public void merge(ActivitySegment otherItem) {
        if (otherItem.getActivityType() != mActivityType) {
            throw new IllegalArgumentException("Can only merge with same type");
        }

        mFromTime = Math.min(mFromTime, otherItem.getFromTime());
        mToTime = Math.max(mToTime, otherItem.getToTime());
        mDuration = mToTime - mFromTime;

        mActivityDatas.addAll(otherItem.getActivityDatas());

        mHeartRateStats.merge(otherItem.getHeartRateStats());

        mLocations.addAll(otherItem.getLocations());
    }

    /**
     * @return from time in millis
     */
    public long getFromTime() {
        return mFromTime;
    }

    /**
     * @param toTime to time in millis
     */
    public void setToTime(long toTime) {
        // The duration follows the new end, so a to-time earlier than the from-time gives a
        // negative duration.
        mToTime = toTime;
        mDuration = mToTime - mFromTime;
    }

    /**
     * @return to time in millis
     */
    public long getToTime() {
        return mToTime;
    }

    /**
     * @return duration of activity in millis
     */
    public long getDuration() {
        return mDuration;
    }

    public void setActivityType(ActivityType activityType) {
        mActivityType = activityType;
    }

    public ActivityType getActivityType() {
        return mActivityType;
    }

    /**
     * Returns the live list, so a caller's additions change this segment, whereas locations come
     * back as a copy.
     */
    public List<ActivityData> getActivityDatas() {
        return mActivityDatas;
    }

    public List<MoveLocation> getLocations() {
        return new ArrayList<>(mLocations);
    }

    /**
     * Empties the stored list itself, which is the same list that was passed to the constructor.
     */
    public void clearLocations() {
        mLocations.clear();
    }

    /**
     * @param locationType Location for an activity.
     */
    public void setLocationType(LocationType locationType) {
        mLocationType = locationType;
    }
    /**
     * @return Location for an activity.
     */
    public LocationType getLocationType() {
        return mLocationType;
    }

    public HeartRateStats getHeartRateStats() {
        return mHeartRateStats;
    }
}
