package com.velnenor.lifelog.model;

import com.velnenor.lifelog.logger.model.ActivityData;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Each item of the list in a holder of its own, in the list's order.
     */
    public static <T extends ActivityData> List<ActivityDataHolder<T>> wrap(List<T> list) {
        List<ActivityDataHolder<T>> holders = new ArrayList<>();
        for (T data : list) {
            holders.add(new ActivityDataHolder<>(data));
        }
        return holders;
    }

    /**
     * The data of each holder, in the list's order.
     */
    public static <T extends ActivityData> List<T> unwrap(List<ActivityDataHolder<T>> holders) {
        List<T> dataList = new ArrayList<>();
        for (ActivityDataHolder<T> holder : holders) {
            dataList.add(holder.getActivityData());
        }
        return dataList;
    }
}
