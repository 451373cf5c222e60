/*
 * Mutable holder for one set of detail values: an int progress, a float distance and calories, and
 * a long end time. The setters overwrite fields with no checks, so any caller sharing an instance
 * sees the others' changes.
 */
package com.velnenor.lifelog.provider;

public class DetailValues {
    private int mProgress;
    private float mDistance;
    private float mCalories;
    private long mEndTime;

    public DetailValues(int progress, float distance, float calories, long endTime) {
        mProgress = progress;
        mDistance = distance;
        mCalories = calories;
        mEndTime = endTime;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    public float getCalories() {
        return mCalories;
    }

    public void setCalories(float calories) {
        mCalories = calories;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }
}
