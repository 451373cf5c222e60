/*
 * Holds a progress value, a category and a goal, all set once by the constructor in final fields
 * and afterwards only read through getters.
 */
package com.velnenor.lifelog.logger.wear;

public class DetailValues {
    private final int mProgress;

    private final String mCategory;

    private final int mGoal;

    public DetailValues(int progress, String category, int goal) {
        mProgress = progress;
        mCategory = category;
        mGoal = goal;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getGoal() {
        return mGoal;
    }
}
