/*
 * Reads one row into immutable fields, replacing each missing column with a default: -1 for the
 * id, 0 for the timestamp and Swr10Activity.NO_DATA for type and data. The device info always
 * carries the fixed product name, and only its identity comes from the row.
 */
package com.velnenor.lifelog.logger.smartwear.swr10;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.smartwear.Smartwear;

/**
 * One raw row of the SWR10 data table, as read by {@link LogLoader} (id, timestamp, identity,
 * activity type and data). The table keeps no product name: every row is an SWR10's. Written
 * from its caller, {@link Swr10Fetch}.
 */
class Log {

    private final long mId;
    private final long mTimestamp;
    private final int mActivityType;
    private final int mActivityData;
    private final DeviceInfo mDeviceInfo;

    Log(ContentValues values) {
        Long id = values.getAsLong("_id");
        mId = id != null ? id : -1;
        Long timestamp = values.getAsLong("timestamp");
        mTimestamp = timestamp != null ? timestamp : 0;
        Integer type = values.getAsInteger("activity_type");
        mActivityType = type != null ? type : Swr10Activity.NO_DATA;
        Integer data = values.getAsInteger("activity_data");
        mActivityData = data != null ? data : Swr10Activity.NO_DATA;
        // The identity is null when the row has no identity value; the product name is never read
        // from the row.
        mDeviceInfo = new DeviceInfo(values.getAsString("identity"), Smartwear.PRODUCT_NAME_SWR10);
    }

    long getId() {
        return mId;
    }

    long getTimestamp() {
        return mTimestamp;
    }

    int getActivityType() {
        return mActivityType;
    }

    DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /** A new activity each call, as the fetch changes the one it keeps. */
    Swr10Activity getActivity() {
        return new Swr10Activity(mActivityType, mActivityData);
    }
}
