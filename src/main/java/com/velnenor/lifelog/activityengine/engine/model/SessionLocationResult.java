package com.velnenor.lifelog.activityengine.engine.model;

import com.velnenor.locationfilter.FilterResult;
import com.velnenor.locationfilter.FilterType;
import com.velnenor.locationfilter.Location;
import com.velnenor.locationfilter.LocationReliabilityScore;

import java.util.List;

/**
 * This class holds a {@link com.velnenor.locationfilter.FilterResult}
 * as well as speed, distance, step count, and duration for a session.
 *
 * Speed values can be queried for either kilometers per hour or meters per second,
 * by using {@link #getTopSpeedFromCalculations(SessionLocationResult.SpeedUnit)},
 * {@link #getTopSpeedFromLocations(SessionLocationResult.SpeedUnit)}
 * and {@link #getAverageSpeed(SessionLocationResult.SpeedUnit)}.
 */
public class SessionLocationResult {

    /**
     * 1 m/s is 3600 m per hour, which is 3.6 km/h. For example, 2.5 m/s becomes 9.0 km/h.
     */
    private static final float MS_TO_KPH_FACTOR = 3.6f;

    /**
     * To choose SpeedUnit when you want to get a speed.
     */
    public enum SpeedUnit { METERS_PER_SECOND, KILOMETERS_PER_HOUR }

    private final FilterResult mFilterResult;
    private final float mTopSpeedFromLocations;
    private final float mTopSpeedFromCalculations;
    private final float mAverageSpeed;
    private final float mDistance;
    private final float mDuration;
    private final float mTotalSteps;

    /**
     * Creates a SessionLocationResult instance.
     *
     * @param filterResult  The FilterResult containing all Location data.
     * @param distance      The Distance covered during the session in meters.
     * @param steps         The amount of steps taken that should be associated with this
     *                      SessionLocationResult.
     * @param duration      The duration of the session used to calculate the average speed.
     */
    public SessionLocationResult(
            FilterResult filterResult,
            float distance,
            int steps,
            int duration
    ) {
        // filterResult and both of its speed lists are used right away, so none of them may be
        // null.
        mFilterResult = filterResult;

        // The "top speed" is the mean of the filter's top location speeds. For example, [5, 6, 7]
        // gives 6.0. An empty list gives 0.
        List<Float> speedValues = mFilterResult.getTopLocationSpeeds();
        if (!speedValues.isEmpty()) {
            float sumSpeedAverage = 0.0f;
            for (float speedValue : speedValues) {
                sumSpeedAverage += speedValue;
            }
            mTopSpeedFromLocations = sumSpeedAverage / speedValues.size();
        } else {
            mTopSpeedFromLocations = 0.0f;
        }

        // Same averaging for the calculated speeds. The getters treat both values as meters per
        // second.
        speedValues = mFilterResult.getTopCalculatedSpeeds();
        if (!speedValues.isEmpty()) {
            float sumSpeedAverage = 0.0f;
            for (float speedValue : speedValues) {
                sumSpeedAverage += speedValue;
            }
            mTopSpeedFromCalculations = sumSpeedAverage / speedValues.size();
        } else {
            mTopSpeedFromCalculations = 0.0f;
        }

        mDistance = distance;
        // Duration is held as a float so that distance / duration is float division, not integer
        // division.
        mDuration = duration;
        mTotalSteps = steps;

        // A duration of 0 or less yields 0 instead of dividing by it. Otherwise, 1200 m over 600
        // gives 2.0. The km/h conversion assumes this is m/s, so duration is expected in seconds.
        if (mDuration > 0) {
            mAverageSpeed = mDistance / mDuration;
        } else {
            mAverageSpeed = 0.0f;
        }
    }

    /**
     * Returns the top speed in the session, the average of the filter result's top
     * location speeds.
     *
     * @return  The top speed in the session, based on the speeds of the Locations.
     */
    public float getTopSpeedFromLocations(SpeedUnit withSpeedUnit) {
        if (withSpeedUnit == SpeedUnit.KILOMETERS_PER_HOUR) {
            return mTopSpeedFromLocations * MS_TO_KPH_FACTOR;
        } else {
            return mTopSpeedFromLocations;
        }
    }

    /**
     * Returns the top speed in the session, the average of the filter result's top
     * calculated speeds.
     *
     * @return  The top speed in the session, based on the calculated speeds.
     */
    public float getTopSpeedFromCalculations(SpeedUnit withSpeedUnit) {
        if (withSpeedUnit == SpeedUnit.KILOMETERS_PER_HOUR) {
            return mTopSpeedFromCalculations * MS_TO_KPH_FACTOR;
        } else {
            return mTopSpeedFromCalculations;
        }
    }

    /**
     * Returns the average speed in the session.
     * This speed value is calculated by dividing the distance with the total duration.
     *
     * @return  The average speed during the session.
     */
    public float getAverageSpeed(SpeedUnit withSpeedUnit) {
        if (withSpeedUnit == SpeedUnit.KILOMETERS_PER_HOUR) {
            return mAverageSpeed * MS_TO_KPH_FACTOR;
        } else {
            return mAverageSpeed;
        }
    }

    /**
     * Returns the total distance covered during the session, in meters.
     *
     * @return  The distance covered during session.
     */
    public float getDistance() {
        return mDistance;
    }

    /**
     * Returns the total duration of the session.
     *
     * @return  The duration of the session.
     */
    public int getDuration() {
        // The int duration was widened to float. It round-trips exactly up to 16,777,216 (2^24);
        // larger values can come back rounded.
        return (int) mDuration;
    }

    /**
     * Returns a List of all Locations in the session.
     *
     * @return  A List of all Locations in the session.
     */
    public List<Location> getLocations() {
        return mFilterResult.getLocations();
    }

    /**
     * Returns a List of all filter results of the session.
     *
     * @return  A List of all filter results of the session.
     */
    public List<FilterType> getFilters() {
        return mFilterResult.getFilters();
    }

    /**
     * Returns the LocationReliabilityScore of the session which may be used to make
     * decisions about its accuracy.
     *
     * @return  A LocationReliabilityScore of the session.
     */
    public LocationReliabilityScore getLocationReliabilityScore() {
        return mFilterResult.getLocationReliabilityScore();
    }

    @Override
    public String toString() {
        return "SessionLocationResult{" +
                "mTopSpeedFromLocations=" + mTopSpeedFromLocations +
                ", mTopSpeedFromCalculations=" + mTopSpeedFromCalculations +
                ", mAverageSpeed=" + mAverageSpeed +
                ", mDistance=" + mDistance +
                ", mDuration=" + mDuration +
                ", mTotalSteps=" + mTotalSteps +
                ", LocationScore =" + mFilterResult.getLocationReliabilityScore() +
                '}';
    }

}
