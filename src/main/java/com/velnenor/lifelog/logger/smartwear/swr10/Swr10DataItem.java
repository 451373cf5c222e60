/*
 * Reads the provider row at the cursor's current position and turns it into a SmartWearDataItem.
 * The item holds the row id, a one-minute window ending at the row timestamp, an activity type,
 * steps and a sleep state. A row without a positive timestamp or with a negative type becomes
 * IGNORED. Type codes 1 and 2 need a non-negative activity_data value, and code 3 needs a defined
 * sleep state, or the item is IGNORED as well. The fields are set only by the constructor.
 */
package com.velnenor.lifelog.logger.smartwear.swr10;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.SleepState;
import com.velnenor.lifelog.logger.smartwear.SmartWearDataItem;
import com.velnenor.lifelog.logger.smartwear.Timestamp;

import java.util.concurrent.TimeUnit;

/**
 * Wrapper class around the cursor containing Swr 10 data
 */
public class Swr10DataItem implements SmartWearDataItem {

    private final long mId;

    @NonNull
    private final ActivityType mActivityType;

    /**
     * This is a zero-step default for items that are not walk or run items, so getSteps gives a
     * Steps object for those too.
     */
    private Steps mSteps = new Steps(0, 0, 0);

    private SleepState mSleepState = SleepState.UNDEFINED;

    private final Timestamp mTimestamp;

    /**
     * This is set only for valid rows, so it stays null when the row is rejected below.
     */
    private SourceInfo mSourceInfo;

    /**
     * Instantiates a new smart wear data item to be used in Activity Engine.
     *
     * @param cursor Cursor pointing at the SWR10 data that is requested to
     *               instantiate.
     */
    public Swr10DataItem(final Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        final long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        final int type = cursor.getInt(cursor.getColumnIndex("activity_type"));

        // A rejected row gets type IGNORED, a 0..0 timestamp and no source info. The fetcher then
        // counts it and deletes it.
        if (timestamp > 0 && type >= 0) {
            // The window is the minute before the stored timestamp. For example, timestamp 600000
            // gives start 540000 and end 600000.
            mTimestamp = new Timestamp(timestamp - TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES),
                    timestamp);

            final String identity = cursor.getString(cursor.getColumnIndex("identity"));

            final int activityDataIdx = cursor.getColumnIndex("activity_data");
            final int activityData;
            // A null activity_data column becomes -1, so it fails the non-negative checks for walk
            // and run.
            if (cursor.isNull(activityDataIdx)) {
                activityData = -1;
            } else {
                activityData = cursor.getInt(activityDataIdx);
            }

            mSourceInfo = SourceInfo.createSmartbandSourceInfo("swr10", identity);

            // Negative activity data marks a missing value; such walk and run items are ignored.
            final long startTime = mTimestamp.getStartTime();
            final long endTime = mTimestamp.getEndTime();
            switch (type) {
                case 1:
                    if (activityData >= 0) {
                        // activity_data is used as the step count for the minute window. For
                        // example, 42 gives Steps(540000, 600000, 42).
                        mSteps = new Steps(startTime, endTime, activityData);
                        mActivityType = ActivityType.WALK;
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                case 2:
                    if (activityData >= 0) {
                        mSteps = new Steps(startTime, endTime, activityData);
                        mActivityType = ActivityType.RUN;
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                case 4:
                    // Bookmarks ignore activity_data entirely.
                    mActivityType = ActivityType.BOOKMARK;
                    break;
                case 3:
                    // For sleep rows, activity_data holds the sleep state. Any value that
                    // SleepState.valueOf maps to UNDEFINED turns the item into IGNORED.
                    mSleepState = SleepState.valueOf(activityData);
                    mActivityType = mSleepState != SleepState.UNDEFINED ? ActivityType.SLEEP
                            : ActivityType.IGNORED;
                    break;
                default:
                    mActivityType = ActivityType.IGNORED;
                    break;
            }
        } else {
            mActivityType = ActivityType.IGNORED;
            mTimestamp = new Timestamp(0, 0);
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    @NonNull
    public ActivityType getActivityType() {
        return mActivityType;
    }

    @Override
    @NonNull
    public SleepState getSleepState() {
        return mSleepState;
    }

    @Nullable
    @Override
    public Steps getSteps() {
        return mSteps;
    }

    @Override
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    @Override
    public long getStartTime() {
        return mTimestamp.getStartTime();
    }

    @Override
    public long getEndTime() {
        return mTimestamp.getEndTime();

    }

    @Override
    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    @Override
    public String toString() {
        return "From smartband device (" + mSourceInfo + ") [" + mId + ":" + mActivityType + ","
                + mSteps + "," + mSleepState + " StartTime: " + getStartTime() + " EndTime: "
                + getEndTime() + "]";
    }
}
