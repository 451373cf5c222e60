/*
 * Mutable pair of an activity code and its start time in milliseconds, which log buffers copy and
 * shift when they split activities at slot boundaries.
 */
package com.velnenor.lifelog.logger.physical;

public class ActivityEvent {

    private int mActivity;

    private long mStartTime;

    public ActivityEvent(int activity, long startTime) {
        mActivity = activity;
        mStartTime = startTime;
    }

    public int getActivity() {
        return mActivity;
    }

    public void setActivity(int activity) {
        mActivity = activity;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

}
