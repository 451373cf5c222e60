package com.velnenor.lifelog.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * The ActivityData representing a physical activity period.
 */
public class PhysicalData extends ActivityData {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    private static final String KEY_DETAILED_DISTANCE = "detailed_distance";

    private static final String KEY_AEE = "aee";

    private static final String KEY_STEP_COUNT = "step_count";

    private static final String KEY_ACTIVITY_TYPE = "activity_type";

    private static final String KEY_DISTANCE = "distance";

    private static final String KEY_FLOORS = "floors";

    private static final String KEY_HITS = "hits";

    @SerializedName("activityType")
    private String mActivityType;

    @SerializedName("distance")
    private String mDistance;

    @SerializedName("detailedDistance")
    private String[] mDetailedDistance;

    @SerializedName("stepCount")
    private int[] mStepCount;

    @SerializedName("aee")
    private float[] mAee;

    @SerializedName("floors")
    private int[] mFloors;

    @SerializedName("hits")
    private int[] mHits;

    private ActivityType mType;

    /**
     * Instantiates a new physical activity level.
     *
     * @param id the id
     * @param serverId the server id
     * @param userId the user id
     * @param startTime the start time
     * @param endTime the end time
     * @param activityType the activity type
     * @param stepCount the step count
     * @param aee the aee
     * @param distance the distance
     * @param detailedDistance the detailed distance
     */
    public PhysicalData(int id, String serverId, String userId, long startTime,
            long endTime, String activityType,
            int[] stepCount, float[] aee, String distance, String[] detailedDistance) {
        super(id, serverId, userId, startTime, endTime);
        // The arrays are cloned, so a null stepCount, aee or detailedDistance throws
        // NullPointerException. Distance and activity type may be null.
        mStepCount = stepCount.clone();
        mAee = aee.clone();
        mActivityType = activityType;
        mDistance = distance;
        mDetailedDistance = detailedDistance.clone();
    }

    /**
     * As above, with the floors and hits arrays (either may be null).
     */
    public PhysicalData(int id, String serverId, String userId, long startTime,
            long endTime, String activityType, int[] stepCount, float[] aee, int[] floors,
            int[] hits, String distance, String[] detailedDistance) {
        this(id, serverId, userId, startTime, endTime, activityType, stepCount, aee, distance,
                detailedDistance);
        mFloors = floors;
        mHits = hits;
    }

    /**
     * Distance and detailed distance stay null here. Their getters return 0 and an empty array.
     */
    public PhysicalData(int id, long startTime, long endTime, String activityType,
            float[] aee, int[] steps) {
        super(id, null, null, startTime, endTime);
        mActivityType = activityType;
        mAee = aee.clone();
        mStepCount = steps.clone();
    }

    /**
     * All data fields stay null. getData then returns "null" for array columns, since
     * Arrays.toString(null) gives "null".
     */
    public PhysicalData(String serverId) {
        super(serverId);
    }

    /**{@inheritDoc}*/
    @Override
    public ActivityType getType() {
        // Resolved lazily and cached, because mActivityType is not known until deserialization or
        // construction.
        if (mType == null){
            mType = ActivityType.getActivityType(mActivityType);
        }
        return mType;
    }

    /**{@inheritDoc}*/
    @Override
    public String getData(String column) {
        String data;
        // These keys are snake_case, while the JSON names above are camelCase. Both must stay in
        // step with their readers.
        if (column.equalsIgnoreCase(KEY_STEP_COUNT)) {
            data = Arrays.toString(mStepCount);
        } else if (column.equalsIgnoreCase(KEY_AEE)) {
            data = Arrays.toString(mAee);
        } else if (column.equalsIgnoreCase(KEY_ACTIVITY_TYPE)) {
            data = mActivityType;
        } else if (column.equalsIgnoreCase(KEY_DISTANCE)) {
            data = mDistance;
        } else if (column.equalsIgnoreCase(KEY_DETAILED_DISTANCE)) {
            data = Arrays.toString(mDetailedDistance);
        } else if (column.equalsIgnoreCase(KEY_FLOORS)) {
            data = mFloors != null ? Arrays.toString(mFloors) : null;
        } else if (column.equalsIgnoreCase(KEY_HITS)) {
            data = mHits != null ? Arrays.toString(mHits) : null;
        } else {
            data = super.getData(column);
        }
        return data;
    }

    /**
     * The number of steps counted during this physical activity period.
     *
     * @return the total number of steps taken during this period
     */
    public int getTotalStepCount() {
        // Sums with int arithmetic, so a total past Integer.MAX_VALUE wraps. A null array gives 0.
        int totalStepCount = 0;
        if (mStepCount != null) {
            for (int steps : mStepCount) {
                totalStepCount += steps;
            }
        }

        return totalStepCount;
    }

    /**
     * The number of active energy expenditure calories (AEE) burned during this physical activity
     * period.
     *
     * @return the total number of active energy expenditure calories burned during this period
     */
    public float getTotalAEECalories() {
        float totalAEECalories = 0;
        if (mAee != null) {
            for (float metabolic : mAee) {
                totalAEECalories += metabolic;
            }
        }

        return totalAEECalories;
    }

    public float getDistanceValueInMeters() {
        float distanceInMeters = 0;
        if (mDistance != null) {
            try {
                // Every "m" is removed, e.g. "1234.5 m" gives 1234.5. A value like "1.2km" becomes
                // "1.2k", fails to parse and yields 0.
                distanceInMeters += Float.parseFloat(mDistance.replace("m", "").trim());
            } catch (NumberFormatException nfe) {
                // Unparseable distance values are ignored.
            }
        }

        return distanceInMeters;
    }

    @NonNull
    public String[] getDetailedDistance() {
        // A null array is replaced and kept as an empty one, so the @NonNull promise holds. The
        // clone stops callers from editing internal state.
        if (mDetailedDistance == null) {
            mDetailedDistance = new String[0];
        }

        return mDetailedDistance.clone();
    }

    /**
     * The floors entry that covers the given time, the entries being spread evenly over the
     * period; 0 outside the period or without floor data.
     */
    public int getFloorsForTime(long time) {
        long start = getStartTimeLong();
        long end = getEndTimeLong();
        if (mFloors == null || mFloors.length == 0 || time < start || time > end || end <= start) {
            return 0;
        }
        int index = (int) ((time - start) * mFloors.length / (end - start));
        return mFloors[Math.min(index, mFloors.length - 1)];
    }
}
