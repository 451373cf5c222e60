package com.velnenor.lifelog.model;

import com.velnenor.lifelog.utils.TimeUtils;

/**
 * Time range with a fixed start and an end that can be moved. toTime is not checked against
 * fromTime.
 */
public class VideoGameBackgroundItem {

    private long mToTime;
    private final long mFromTime;

    public VideoGameBackgroundItem(long fromTime, long toTime) {
        mFromTime = fromTime;
        mToTime = toTime;
    }

    public long getFromTime() {
        return mFromTime;
    }

    public long getToTime() {
        return mToTime;
    }

    public void setToTime(long toTime) {
        this.mToTime = toTime;
    }

    @Override
    public String toString() {
        // Both ends are shown in the display date-and-time format.
        String ret = "fromTime = " + TimeUtils.getDisplayDateAndTime(mFromTime);
        ret += ", toTime = " + TimeUtils.getDisplayDateAndTime(mToTime);
        return ret;
    }
}
