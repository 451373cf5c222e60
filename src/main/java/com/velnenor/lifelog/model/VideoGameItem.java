/*
 * Holds one entry for a time range: its activity type, the activity data within it, width bounds,
 * a server id and an index, all fixed at construction. Only the click action can change
 * afterwards, through setAction.
 */
package com.velnenor.lifelog.model;

import com.velnenor.lifelog.logger.model.ActivityData;

import java.util.List;

public class VideoGameItem {

    private final long mFromTime;
    private final long mToTime;

    private final int mIndex;

    /**
     * The caller's list is stored as given, not copied, and getActivityDatas returns that same
     * list, so a change on either side shows in both.
     */
    private final List<ActivityData> mActivityDatas;
    private final ActivityType mActivityType;

    private final int mMinWidthInTime;
    private final int mMaxWidthInTime;

    private final String mServerId;

    /**
     * What a click on the item does; set by the helper that builds the item.
     */
    private Runnable mAction;

    /**
     * The parameter named mServerId shadows the field of the same name, which is why the
     * assignment goes through this.
     */
    public VideoGameItem(ActivityType activityType, long fromTime, long toTime,
            List<ActivityData> activities, int minWidthInTime, int maxWidthInTime,
            String mServerId, int index) {
        mActivityType = activityType;
        mFromTime = fromTime;
        mToTime = toTime;
        mActivityDatas = activities;
        mMinWidthInTime = minWidthInTime;
        mMaxWidthInTime = maxWidthInTime;
        this.mServerId = mServerId;
        mIndex = index;
    }

    public long getFromTime() {
        return mFromTime;
    }

    public long getToTime() {
        return mToTime;
    }

    public ActivityType getActivityType() {
        return mActivityType;
    }

    public List<ActivityData> getActivityDatas() {
        return mActivityDatas;
    }

    /**
     * Returns the value passed as minWidthInTime; getMaxWidth likewise returns maxWidthInTime.
     */
    public int getMinWidth() {
        return mMinWidthInTime;
    }

    public int getMaxWidth() {
        return mMaxWidthInTime;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getServerId() {
        return mServerId;
    }

    /**
     * Null until setAction has been called.
     */
    public Runnable getAction() {
        return mAction;
    }

    public void setAction(Runnable action) {
        mAction = action;
    }

}
