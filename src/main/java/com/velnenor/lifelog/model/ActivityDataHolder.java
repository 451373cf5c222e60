package com.velnenor.lifelog.model;

import com.velnenor.lifelog.logger.model.ActivityData;

/*
 * Class used to wrap activity data
 */

public class ActivityDataHolder<T extends ActivityData> {

    /**
     * Held by reference, and the getter returns the same object rather than a copy.
     */
    private final T mActivityData;

    public ActivityDataHolder(T activityData) {
        mActivityData = activityData;
    }

    public T getActivityData() {
        return mActivityData;
    }
}
