/*
 * Reads one band row into fields, defaulting a missing id to -1, missing times to 0 and missing
 * type or data to Swr30Activity.NO_DATA, and wraps start and end in a Timestamp. It also builds an
 * activity from type and data at construction. Unlike the other fields, that activity can be
 * replaced with setActivity, and getActivity returns the same instance each time, so a caller's
 * changes to it are kept.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.connecteddevices.Timestamp;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;

/**
 * One raw row of the lifelog or ael_log table of a band (id, start and end time, identity,
 * product name, activity type and data), as read by the loaders of this package. Written from its
 * callers, {@link Swr30Fetch}, {@link AelLogFetch} and {@link MotionActivityMerger}.
 */
class Log {

    private final long mId;
    private final int mActivityType;
    private final int mActivityData;
    private final Timestamp mTimestamp;
    private final DeviceInfo mDeviceInfo;
    /**
     * Not final, unlike the rest: setActivity may replace it, while mActivityData keeps the raw
     * column value.
     */
    private Swr30Activity mActivity;

    Log(ContentValues values) {
        Long id = values.getAsLong("_id");
        mId = id != null ? id : -1;
        Long start = values.getAsLong("start_time");
        Long end = values.getAsLong("end_time");
        mTimestamp = new Timestamp(start != null ? start : 0, end != null ? end : 0);
        Integer type = values.getAsInteger("activity_type");
        mActivityType = type != null ? type : Swr30Activity.NO_DATA;
        Integer data = values.getAsInteger("activity_data");
        mActivityData = data != null ? data : Swr30Activity.NO_DATA;
        mDeviceInfo = new DeviceInfo(values.getAsString("identity"),
                values.getAsString("product_name"));
        // The one data column holds the floors of a stairs row (secondary data, which the merger
        // moves onto a motion activity) and the steps, sleep state or attachment id of the others.
        if (mActivityType == 5 || mActivityType == 6) {
            mActivity = new Swr30Activity(mActivityType, Swr30Activity.NO_DATA, mActivityData);
        } else {
            mActivity = new Swr30Activity(mActivityType, mActivityData, Swr30Activity.NO_DATA);
        }
    }

    long getId() {
        return mId;
    }

    int getActivityType() {
        return mActivityType;
    }

    /** The row's data column: for a bookmark, the id of its attachment row. */
    int getPrimaryData() {
        // Returns the raw column even for types 5 and 6, where the activity holds that value as
        // secondary data.
        return mActivityData;
    }

    Timestamp getTimestamp() {
        return mTimestamp;
    }

    DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    Swr30Activity getActivity() {
        return mActivity;
    }

    void setActivity(Swr30Activity activity) {
        mActivity = activity;
    }

    boolean timestampEquals(Log other) {
        // Compares only the time span, not type, data or device, by delegating to
        // Timestamp.timestampEquals.
        return mTimestamp.timestampEquals(other.mTimestamp);
    }
}
