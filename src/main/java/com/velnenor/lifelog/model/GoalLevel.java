package com.velnenor.lifelog.model;

/**
 * Enum representing different goal progress levels
 */
public enum GoalLevel {
    NONE(0),
    /**
     * The smallest positive fraction, so this level stays distinct from NONE.
     */
    IN_PROGRESS(0.0001f),
    COMPLETE(1);


    private final float mPercentage;

    GoalLevel(float targetPercentage) {
        mPercentage = targetPercentage;
    }

    public float getPercentage() {
        return mPercentage;
    }

    /**
     * Translate the current progress of an activity type into a progress level from {@link GoalLevel}
     *
     * @param goal     the goal number to be compared
     * @param progress the progress made to be compare with the goal
     * @return the {@link GoalLevel} based on the progress of the goal
     */
    public static GoalLevel translate(int goal, float progress) {
        // A goal of 0 gives NONE whatever the progress.
        if (goal == 0) {
            return GoalLevel.NONE;
        }
        // With COMPLETE at 1, progress must reach the goal itself: goal 10000 with progress 9999.5
        // is IN_PROGRESS. Progress 0 on a nonzero goal is also IN_PROGRESS, never NONE.
        return progress >= goal * COMPLETE.getPercentage() ? GoalLevel.COMPLETE : GoalLevel.IN_PROGRESS;
    }
}
