/*
 * Activity record for physical activity that keeps an activity type, per-entry step and AEE arrays
 * and distance strings. Arrays are copied on the way in and out, getters never return null arrays,
 * and the total methods sum the arrays or parse the distance string on each call.
 */
package com.velnenor.lifelog.logger.model;

import com.google.gson.annotations.SerializedName;

public class PhysicalData extends ActivityData {

    private static final long serialVersionUID = 1L;

    @SerializedName("activityType")
    private String mActivityType;
    @SerializedName("stepCount")
    private int[] mStepCount;
    @SerializedName("aee")
    private float[] mAee;
    @SerializedName("distance")
    private String mDistance;
    @SerializedName("detailedDistance")
    private String[] mDetailedDistance;

    public PhysicalData(int id, String serverId, String userId, long startTime, long endTime,
                        String activityType, int[] stepCount, float[] aee,
                        String distance, String[] detailedDistance) {
        super(id, serverId, userId, startTime, endTime);
        mStepCount = stepCount != null ? stepCount.clone() : null;
        mAee = aee != null ? aee.clone() : null;
        mActivityType = activityType;
        mDistance = distance;
        mDetailedDistance = detailedDistance != null ? detailedDistance.clone() : null;
    }

    /**
     * Both arrays must be non-null, since they are cloned without a check; server and user ids
     * stay null.
     */
    public PhysicalData(int id, long startTime, long endTime, String activityType,
                        float[] aee, int[] stepCount) {
        super(id, null, null, startTime, endTime);
        mActivityType = activityType;
        mAee = aee.clone();
        mStepCount = stepCount.clone();
    }

    protected PhysicalData() {
    }

    public int[] getStepCount() {
        return mStepCount != null ? mStepCount.clone() : new int[0];
    }

    public float[] getAEE() {
        return mAee != null ? mAee.clone() : new float[0];
    }

    public String getActivityType() {
        return mActivityType;
    }

    public String getDistance() {
        return mDistance;
    }

    public String[] getDetailedDistance() {
        return mDetailedDistance != null ? mDetailedDistance.clone() : new String[0];
    }

    /**
     * Sums every entry, for example [3, 0, 5] gives 8; a null array gives 0.
     */
    public int getTotalStepCount() {
        int totalSteps = 0;
        if (mStepCount != null) {
            for (int stepCount : mStepCount) {
                totalSteps += stepCount;
            }
        }
        return totalSteps;
    }

    /**
     * Sums every entry as a float; a null array gives 0.
     */
    public float getTotalAEECalories() {
        float totalCalories = 0;
        if (mAee != null) {
            for (float aee : mAee) {
                totalCalories += aee;
            }
        }
        return totalCalories;
    }

    public float getDistanceValueInMeters() {
        float distance = 0;
        if (mDistance != null) {
            try {
                // Every "m" is removed and the rest trimmed: "1234.5 m" gives 1234.5, while "12km"
                // becomes "12k", fails to parse and counts as 0.
                distance += Float.parseFloat(mDistance.replace("m", "").trim());
            } catch (NumberFormatException e) {
                // unparsable distance counts as zero
            }

        }
        return distance;
    }
}
