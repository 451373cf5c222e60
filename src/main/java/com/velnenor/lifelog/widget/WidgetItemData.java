package com.velnenor.lifelog.widget;

import com.velnenor.lifelog.model.ActivityType;

/**
 * An item to be displayed in a widget; it holds the value, the goal, the activity type and the
 * corresponding icon.
 *
 */
public class WidgetItemData {

    private final float mValue;

    private final float mGoal;

    private final ActivityType mActivityType;

    private final int mResId;

    public WidgetItemData(float value, float goal, ActivityType activityType, int resId) {
        mValue = value;
        mGoal = goal;
        mActivityType = activityType;
        mResId = resId;
    }

    public float getValue() {
        return mValue;
    }

    public float getGoal() {
        return mGoal;
    }

    public ActivityType getActivityType() {
        return mActivityType;
    }

    public int getResId() {
        return mResId;
    }

    /**
     * Always between 0 and 1. A negative value or a zero goal gives 0, reaching the goal gives 1,
     * and otherwise it is value/goal. For example, 3000 of 10000 gives 0.3.
     */
    public float getProgress(){
        float progress = 0.0f;
        if(mValue < 0 || mGoal == 0) {
            // nothing to do
        } else if (mValue > 0 && mValue >= mGoal) {
            progress = 1;
        } else {
            progress = mValue / mGoal;
        }
        return progress;
    }
}
