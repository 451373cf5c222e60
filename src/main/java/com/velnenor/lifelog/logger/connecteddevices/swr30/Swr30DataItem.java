/*
 * Turns one SWR30 provider row into a SmartWearDataItem. The constructor reads the id, times,
 * identity and product name, then maps the numeric activity_type and activity_data into an
 * ActivityType plus either a Steps count or a SleepState. A row with a negative type, or with a
 * start or end time that is not positive, becomes IGNORED with a zero timestamp. Walk and run
 * codes fall back to STILL when the span is not longer than the minimum duration. The getters only
 * return what the constructor set.
 */
package com.velnenor.lifelog.logger.connecteddevices.swr30;

import android.database.Cursor;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearDataItem;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;

import java.util.concurrent.TimeUnit;

/**
 * Represents a SensorDataItem recorded from a Swipe Lifelog device.
 */
public class Swr30DataItem implements SmartWearDataItem {

    /**
     * Walk and run rows must last longer than this to keep their activity; otherwise they are
     * recorded as STILL.
     */
    private static final long MIN_ACCEPTABLE_ACTIVITY_DURATION = TimeUnit.SECONDS.toMillis(30);

    private final long mId;
    private final ActivityType mActivityType;
    /**
     * Stays UNDEFINED for every row that is not a sleep row.
     */
    private SleepState mSleepState = SleepState.UNDEFINED;
    /**
     * A zero-step default, kept when a row has no step data or is not a step activity.
     */
    private Steps mSteps = new Steps(0, 0, 0);
    private final Timestamp mTimestamp;
    private final SourceInfo mSourceInfo;

    /**
     * Constructs a Swr30DataItem from a cursor
     */
    public Swr30DataItem(Cursor cursor) {

        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
        String identity = cursor.getString(cursor.getColumnIndex("identity"));
        String productName = cursor.getString(cursor.getColumnIndex("product_name"));
        mSourceInfo = SourceInfo.createConnectedDeviceSourceInfo(productName, identity,
                SourceInfo.ConnectedDeviceType.SWR30);

        int type = cursor.getInt(cursor.getColumnIndex("activity_type"));
        // Rows that fail this check keep the default steps and sleep state.
        if (type >= 0 && startTime > 0 && endTime > 0) {
            mTimestamp = new Timestamp(startTime, endTime);
            int dataIndex = cursor.getColumnIndex("activity_data");
            int sessionDuration = mTimestamp.getDuration();
            // A null activity_data becomes -1, which makes the step codes IGNORED.
            int activityData = cursor.isNull(dataIndex) ? -1 : cursor.getInt(dataIndex);
            // Activity type codes as stored by the device provider
            switch (type) {
                case 1:
                    if (activityData >= 0) {
                        mSteps = new Steps(startTime, endTime, activityData);
                        // For code 1, a span longer than the minimum is WALK, and a shorter one is
                        // STILL; in both cases the step count is kept.
                        if (sessionDuration > MIN_ACCEPTABLE_ACTIVITY_DURATION) {
                            mActivityType = ActivityType.WALK;
                        } else {
                            mActivityType = ActivityType.STILL;
                        }
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                case 2:
                    if (activityData >= 0) {
                        mSteps = new Steps(startTime, endTime, activityData);
                        // Code 2 follows code 1, but maps to RUN instead of WALK.
                        if (sessionDuration > MIN_ACCEPTABLE_ACTIVITY_DURATION) {
                            mActivityType = ActivityType.RUN;
                        } else {
                            mActivityType = ActivityType.STILL;
                        }
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                case 3:
                    // For sleep rows activity_data holds the sleep state, and an UNDEFINED result
                    // makes the row IGNORED.
                    mSleepState = SleepState.valueOf(activityData);
                    mActivityType = mSleepState != SleepState.UNDEFINED ? ActivityType.SLEEP
                            : ActivityType.IGNORED;
                    break;
                case 4:
                    // Bookmark rows use no activity_data; only their end time and source are used
                    // by the fetcher.
                    mActivityType = ActivityType.BOOKMARK;
                    break;
                // Codes 5 and 6 are read but produce nothing.
                case 5:
                    mActivityType = ActivityType.IGNORED;
                    break;
                case 6:
                    mActivityType = ActivityType.IGNORED;
                    break;
                case 7:
                // Codes 7 and 8 with step data are STILL whatever their duration.
                case 8:
                    if (activityData >= 0) {
                        mSteps = new Steps(startTime, endTime, activityData);
                        mActivityType = ActivityType.STILL;
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                default:
                    mActivityType = ActivityType.IGNORED;
            }
        } else {
            mActivityType = ActivityType.IGNORED;
            // A zero timestamp means the time getters still return values for rejected rows.
            mTimestamp = new Timestamp(0, 0);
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
        return "From smartband device (" + mSourceInfo + ") [" + mId + ":" + mActivityType + ","
                + mSteps + "," + mSleepState + " StartTime: " + getStartTime() + " EndTime: "
                + getEndTime() + "]";
    }
}
