/*
 * Reads one smart band row from a cursor and classifies it as walk, run, sleep, bookmark or
 * ignored. It records a one-minute time span, step counts for walk and run, a sleep state for
 * sleep, and connected-device source info. All values are computed in the constructor; the getters
 * only return them.
 */
package com.velnenor.lifelog.logger.connecteddevices.swr10;

import android.database.Cursor;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearDataItem;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;

import java.util.concurrent.TimeUnit;

/**Contains the database values and creates object of it.*/
public class Swr10DataItem implements SmartWearDataItem {

    private final long mId;
    private final ActivityType mActivityType;
    /**
     * These defaults stay for rows that carry no sleep state or steps, so getSleepState and
     * getSteps do not return null.
     */
    private SleepState mSleepState = SleepState.UNDEFINED;
    private Steps mSteps = new Steps(0, 0, 0);
    private final Timestamp mTimestamp;
    /**
     * Stays null for rows rejected by the first validity check, because the constructor returns
     * before building it.
     */
    private SourceInfo mSourceInfo;

    /** Create a new {@link SmartWearDataItem} for swr10.
     * @param cursor Cursor containing swr10 data.*/
    public Swr10DataItem(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        long timestamp = cursor.getLong(cursor.getColumnIndex(
                "timestamp"));
        int activityType = cursor.getInt(cursor.getColumnIndex(
                "activity_type"));

        // A non-positive timestamp or a negative type makes the row ignored, with a zero time span
        // and no source info. The fetcher then only counts and deletes the row.
        if (timestamp <= 0 || activityType < 0) {
            mActivityType = ActivityType.IGNORED;
            mTimestamp = new Timestamp(0, 0);
            return;
        }

        // Each row covers the minute ending at its timestamp.
        mTimestamp = new Timestamp(
                timestamp - TimeUnit.MINUTES.toMillis(1),  timestamp);

        String identity = cursor.getString(cursor.getColumnIndex(
                "identity"));
        // -1 marks a null activity_data column, which walk and run rows reject.
        int activityData = -1;
        int activityDataIndex = cursor.getColumnIndex(
                "activity_data");
        if (!cursor.isNull(activityDataIndex)) {
            activityData = cursor.getInt(activityDataIndex);
        }

        mSourceInfo = SourceInfo.createConnectedDeviceSourceInfo("swr10",
                    identity, SourceInfo.ConnectedDeviceType.SWR10);

        long startTime = mTimestamp.getStartTime();
        long endTime = mTimestamp.getEndTime();

        switch (activityType) {
            case 2: // run
                // Zero steps still counts; only a negative value, such as the -1 for a null
                // column, makes the row ignored. Example: activity_data 42 gives 42 steps between
                // timestamp minus 60000 ms and timestamp.
                if (activityData >= 0) {
                    mSteps = new Steps(startTime, endTime, activityData);
                    mActivityType = ActivityType.RUN;
                } else {
                    mActivityType = ActivityType.IGNORED;
                }
                break;
            case 1: // walk
                if (activityData >= 0) {
                    mSteps = new Steps(startTime, endTime, activityData);
                    mActivityType = ActivityType.WALK;
                } else {
                    mActivityType = ActivityType.IGNORED;
                }
                break;
            case 3: // sleep
                // A sleep row whose value maps to the undefined state is ignored.
                mSleepState = SleepState.valueOf(activityData);
                if (mSleepState != SleepState.UNDEFINED) {
                    mActivityType = ActivityType.SLEEP;
                } else {
                    mActivityType = ActivityType.IGNORED;
                }
                break;
            case 4: // bookmark
                // Bookmarks need no activity_data; the fetcher uses only their end time and source
                // info.
                mActivityType = ActivityType.BOOKMARK;
                break;
            default:
                mActivityType = ActivityType.IGNORED;
                break;
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public ActivityType getActivityType() {
        return mActivityType;
    }

    @Override
    public SleepState getSleepState() {
        return mSleepState;
    }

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
        return "From smartband device ("
                + mSourceInfo
                + ") [" + mId + ":" + mActivityType + ","
                + mSteps + "," + mSleepState
                + " StartTime: " + getStartTime()
                + " EndTime: " + getEndTime()
                + "]";
    }
}
