/*
 * Turns one row of a cursor into a read-only smartband data item. The constructor reads the id,
 * start and end time, identity and product name, then maps the numeric activity_type code and the
 * optional activity_data value to an ActivityType, plus a step count or a sleep state where the
 * code carries one. All decisions are made once in the constructor, and the getters only return
 * stored fields. A row with a negative code or a non-positive start or end time becomes IGNORED
 * with a zero timestamp.
 */
package com.velnenor.lifelog.logger.smartwear.swr12;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.SleepState;
import com.velnenor.lifelog.logger.smartwear.SmartWearDataItem;
import com.velnenor.lifelog.logger.smartwear.Timestamp;

import java.util.concurrent.TimeUnit;

public class Swr12DataItem implements SmartWearDataItem {

    /**
     * Compared against Timestamp.getDuration() for step codes 1 and 2: a duration above 30000 (30
     * seconds in milliseconds) gives WALK or RUN, and anything at or below it gives STILL.
     */
    private static final long MIN_ACCEPTABLE_ACTIVITY_DURATION =
                                    TimeUnit.SECONDS.toMillis(30);

    private final long mId;
    private final ActivityType mActivityType;
    /**
     * Stays UNDEFINED unless the row has sleep code 3.
     */
    private SleepState mSleepState = SleepState.UNDEFINED;
    private final SourceInfo mSourceInfo;
    private final Timestamp mTimestamp;
    /**
     * Stays null unless the code is 1, 2, 7 or 8 with non-negative activity_data, so callers of
     * getSteps must handle null.
     */
    private Steps mSteps = null;

    /**
     * The cursor must already be positioned on a row, and the constructor does not move it.
     */
    public Swr12DataItem(Cursor c) {
        mId = c.getLong(c.getColumnIndex("_id"));
        long startTime = c.getLong(c.getColumnIndex("start_time"));
        long endTime = c.getLong(c.getColumnIndex("end_time"));
        String identity = c.getString(c.getColumnIndex("identity"));
        String productName = c.getString(c.getColumnIndex("product_name"));
        mSourceInfo = SourceInfo.createSmartbandSourceInfo(productName, identity);

        int activityType = c.getInt(c.getColumnIndex("activity_type"));
        // This check runs before activity_data is read, so an invalid row never fills steps or
        // sleep state. For example, start_time 0 with code 1 gives IGNORED and Timestamp(0, 0).
        if (activityType < 0 || startTime <= 0 || endTime <= 0) {
            mActivityType = ActivityType.IGNORED;
            mTimestamp = new Timestamp(0, 0);
        } else {
            mTimestamp = new Timestamp(startTime, endTime);
            int duration = mTimestamp.getDuration();
            int activityTypeData;
            final int activityDataColumn = c.getColumnIndex("activity_data");
            // A NULL activity_data becomes -1, so the step branches below treat it as missing and
            // mark the item IGNORED.
            if (c.isNull(activityDataColumn)) {
                activityTypeData = -1;
            } else {
                activityTypeData = c.getInt(activityDataColumn);
            }
            switch (activityType) {
                case 1: {
                    if (activityTypeData >= 0) {
                        // activityTypeData is in this case the number of steps for this activity
                        mSteps = new Steps(startTime, endTime, activityTypeData);
                        // Example: code 1 with 120 steps gives WALK over 45 seconds (45000 >
                        // 30000) but STILL over 20 seconds. The 120 steps are kept in both cases.
                        if (duration > MIN_ACCEPTABLE_ACTIVITY_DURATION) {
                            mActivityType = ActivityType.WALK;
                        } else {
                            mActivityType = ActivityType.STILL;
                        }
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                }
                case 2: {
                    if (activityTypeData >= 0) {
                        // activityTypeData is in this case the number of steps for this activity
                        mSteps = new Steps(startTime, endTime, activityTypeData);
                        if (duration > MIN_ACCEPTABLE_ACTIVITY_DURATION) {
                            mActivityType = ActivityType.RUN;
                        } else {
                            mActivityType = ActivityType.STILL;
                        }
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                }
                case 3: {
                    // activityTypeData is in this case the sleep type for this activity
                    mSleepState = SleepState.valueOf(activityTypeData);
                    if (mSleepState != SleepState.UNDEFINED) {
                        mActivityType = ActivityType.SLEEP;
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                }
                case 4: {
                    // activity_data is not used for bookmarks; only the source info and end time
                    // matter to consumers.
                    mActivityType = ActivityType.BOOKMARK;
                    break;
                }
                case 5:
                    // fall-through
                case 6: {
                    mActivityType = ActivityType.IGNORED;
                    break;
                }
                case 7:
                    // fall-through
                case 8: {
                    // Codes 7 and 8 keep their step count but are always STILL, whatever the
                    // duration.
                    if (activityTypeData >= 0) {
                        // activityTypeData is in this case the number of steps for this activity
                        mSteps = new Steps(startTime, endTime, activityTypeData);
                        mActivityType = ActivityType.STILL;
                    } else {
                        mActivityType = ActivityType.IGNORED;
                    }
                    break;
                }
                default: {
                    // Any code not listed above, such as 9, is IGNORED.
                    mActivityType = ActivityType.IGNORED;
                }
            }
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

    @Override
    public Steps getSteps() {
        // Returns null when no step data was stored.
        return mSteps;
    }

    @Override
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    @Override
    public long getStartTime() {
        // Returns 0 for rows rejected by the validity check in the constructor.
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
        return "From smartband device (" + mSourceInfo + ") [" + mId + ":"
                                        + mActivityType + "," + mSteps + "," + mSleepState
                                        + " StartTime: " + getStartTime()
                                        + " EndTime: " + getEndTime() + "]";
    }
}
