/*
 * Turns one row of the smartwear lifelog table into an activity item whose values are fixed at
 * construction. The constructor reads the row's times, identity, product name, activity code and
 * optional activity data. It checks these values and maps the code to an ActivityType, filling in
 * steps or sleep state where the code calls for them. The getters only return what the constructor
 * computed.
 */
package com.velnenor.lifelog.logger.connecteddevices.swr12;

import android.database.Cursor;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearDataItem;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;

import java.util.concurrent.TimeUnit;

public class Swr12DataItem implements SmartWearDataItem {
    /**
     * The lowest acceptable duration for RUN or WALK activity.
     */
    private static final long MIN_ACCEPTABLE_ACTIVITY_DURATION =
            TimeUnit.SECONDS.toMillis(30);

    private final long mId;

    private final ActivityType mActivityType;

    private final SourceInfo mSourceInfo;

    private SleepState mSleepState = SleepState.UNDEFINED;

    private final Timestamp mTimestamp;

    /**
     * Set only for codes 1, 2, 7 and 8 with non-negative activity data, which are exactly the rows
     * classed WALK, RUN or STILL; null otherwise.
     */
    private Steps mSteps = null;

    public Swr12DataItem(Cursor aCursor) {

        mId = aCursor.getLong(aCursor.getColumnIndex("_id"));

        long startTime = aCursor.getLong(aCursor.getColumnIndex("start_time"));
        long endTime = aCursor.getLong(aCursor.getColumnIndex("end_time"));

        String identity = aCursor.getString(aCursor.getColumnIndex("identity"));
        String productName =
                aCursor.getString(aCursor.getColumnIndex("product_name"));

        mSourceInfo = SourceInfo.createConnectedDeviceSourceInfo(
                productName, identity, SourceInfo.ConnectedDeviceType.SWR12);

        int activityType = aCursor.getInt(aCursor.getColumnIndex(
                "activity_type"));

        ActivityType type;

        // A negative code, or a start or end time of zero or below, makes the whole row IGNORED
        // with a zero timestamp, so the time getters still work.
        if (activityType >= 0 && startTime > 0 && endTime > 0) {
            mTimestamp = new Timestamp(startTime, endTime);

            int duration = mTimestamp.getDuration();
            // The value -1 stands for a NULL activity_data column and fails the non-negative
            // checks below, so step codes without data become IGNORED.
            int activityData = -1;

            int columnIndex = aCursor.getColumnIndex("activity_data");
            if (!aCursor.isNull(columnIndex)) {
                activityData = aCursor.getInt(columnIndex);
            }
            switch (activityType) {
                case 1:
                    if (activityData >= 0) {
                        mSteps = new Steps(startTime, endTime, activityData);
                        // The test is strictly greater: a duration of exactly 30 000 stays STILL,
                        // while 45 000 becomes WALK.
                        if (duration > MIN_ACCEPTABLE_ACTIVITY_DURATION) {
                            type = ActivityType.WALK;
                        } else {
                            type = ActivityType.STILL;
                        }
                    } else {
                        // Ignore items without activity data.
                        type = ActivityType.IGNORED;
                    }
                    break;
                case 2:
                    if (activityData >= 0) {
                        mSteps = new Steps(startTime, endTime, activityData);
                        if (duration > MIN_ACCEPTABLE_ACTIVITY_DURATION) {
                            type = ActivityType.RUN;
                        } else {
                            // Translate RUN to STILL
                            type = ActivityType.STILL;
                        }
                    } else {
                        // Ignore items without activity data.
                        type = ActivityType.IGNORED;
                    }
                    break;
                case 3:
                    // For code 3, activity_data holds the sleep state, and a row whose state maps
                    // to UNDEFINED is ignored.
                    mSleepState = SleepState.valueOf(activityData);
                    if (mSleepState != SleepState.UNDEFINED) {
                        type = ActivityType.SLEEP;
                    } else {
                        // Ignore items without sleep state data.
                        type = ActivityType.IGNORED;
                    }
                    break;
                case 4:
                    // Bookmarks get no steps or sleep state, and the fetcher deletes them without
                    // adding them to a session.
                    type = ActivityType.BOOKMARK;
                    break;
                case 5:
                case 6:
                    // Ignore these.
                    type = ActivityType.IGNORED;
                    break;
                case 7:
                case 8:
                    // Codes 7 and 8 keep their step count but are always classed STILL, whatever
                    // the duration.
                    if (activityData >= 0) {
                        mSteps = new Steps(startTime, endTime, activityData);
                        type = ActivityType.STILL;
                    } else {
                        // Ignore items without activity data.
                        type = ActivityType.IGNORED;
                    }
                    break;

                default:
                    // Unknown activity type.
                    type = ActivityType.IGNORED;
                    break;
            }
            mActivityType = type;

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
        return "From smartband device (" + mSourceInfo + ") [" +
                mId + ":" + mActivityType + "," +
                mSteps + "," + mSleepState +
                " StartTime: " + getStartTime() +
                " EndTime: " + getEndTime() +
                "]";
    }

}
