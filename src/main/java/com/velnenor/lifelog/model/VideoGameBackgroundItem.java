/*
 * Describes one time span with an optional icon and the scale it is drawn at. The start is fixed,
 * while the end can be moved later. The two-argument constructor gives no icon at scale 1.0.
 */
package com.velnenor.lifelog.model;

import com.velnenor.lifelog.utils.TimeUtils;

public class VideoGameBackgroundItem {

    /**
     * Not final, unlike the start, so setToTime can move the end after creation.
     */
    private long mToTime;
    private final long mFromTime;

    /**
     * The drawable drawn for the item, 0 for none, and the scale it is drawn at.
     */
    private final int mIcon;
    private final double mSize;

    public VideoGameBackgroundItem(long fromTime, long toTime) {
        this(fromTime, toTime, 0, 1.0);
    }

    public VideoGameBackgroundItem(long fromTime, long toTime, int icon, double size) {
        mFromTime = fromTime;
        mToTime = toTime;
        mIcon = icon;
        mSize = size;
    }

    public long getFromTime() {
        return mFromTime;
    }

    public long getToTime() {
        return mToTime;
    }

    public int getIcon() {
        return mIcon;
    }

    public double getSize() {
        return mSize;
    }

    public void setToTime(long toTime) {
        this.mToTime = toTime;
    }

    @Override
    public String toString() {
        // Both times are formatted for display through TimeUtils.
        String ret = "fromTime = " + TimeUtils.getDisplayDateAndTime(mFromTime);
        ret += ", toTime = " + TimeUtils.getDisplayDateAndTime(mToTime);
        return ret;
    }
}
