package com.velnenor.lifelog.logger.stepdetector;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes one entity of step log.
 */
public class StepLog extends AbstractLog implements UploadElement {

    /**
     * The MIME type of a single step log item.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.step";

    /**
     * Times are stored as given. toJSONObject formats both with the inherited mTimeZoneOffset, so
     * start and end always share one offset.
     */
    private long mStartTime;

    private long mEndTime;

    private int mNumberOfSteps;

    /**
     * The data columns in which the step log values are stored.
     */
    private enum Column {

        /**
         * The step values live in the generic data1..data3 slots. Changing a mapping stops rows
         * stored under the old slot from being read back.
         */
        START_TIME("data1"),

        END_TIME("data2"),

        NUM_OF_STEPS("data3");

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Returns null for any key that is not one of these three slots. Callers must treat null
         * as "not a step column".
         */
        public static Column get(String columnName) {
            for (Column column : Column.values()) {
                if (column.getColumnName().equals(columnName)) {
                    return column;
                }
            }
            return null;
        }
    }

    /**
     * Creates a new StepLog
     * 
     * @param logId String uniquely identifies this log
     * @param subGroupId String uniquely identifies the group this log belongs to
     * @param startTime long the start time of this walk
     * @param endTime long the end time of this walk
     * @param numberOfSteps int amount of steps taken during this walk
     */
    public StepLog(final String logId, final String subGroupId,
            final long startTime, final long endTime, final int numberOfSteps,
            SourceInfo source) {

        super(logId, subGroupId, CONTENT_ITEM_TYPE, source);
        mStartTime = startTime;
        mEndTime = endTime;
        mNumberOfSteps = numberOfSteps;
        // A log built here starts with mPending set to 1. The ContentValues constructor does not
        // set mPending itself.
        mPending = 1;
    }

    /**
     * Creates a new StepLog object from a ContentValues object.
     */
    public StepLog(ContentValues contentValues) {
        // The step fields keep their default of 0 unless extractExtendedValue assigns them.
        super(contentValues);
    }

    /**
     * Unknown keys, absent columns and values that ContentValues cannot convert to a number
     * (getAsLong/getAsInteger give null) are ignored. In each case the field keeps its previous
     * value.
     */
    @Override
    protected void extractExtendedValue(ContentValues contentValues, String key) {

        final Column column = Column.get(key);
        if (column == null) {
            return;
        }

        final String columnName = column.getColumnName();

        if (!contentValues.containsKey(columnName)) {
            return;
        }

        switch (column) {
        case START_TIME:
            Long startTime = contentValues.getAsLong(columnName);
            if (startTime != null) {
                mStartTime = startTime;
            }
            break;
        case END_TIME:
            Long endTime = contentValues.getAsLong(columnName);
            if (endTime != null) {
                mEndTime = endTime;
            }
            break;
        case NUM_OF_STEPS:
            Integer steps = contentValues.getAsInteger(columnName);
            if (steps != null) {
                mNumberOfSteps = steps;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets the start time for this walk
     * 
     * @param startTime long the start time
     */
    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    /**
     * Returns the start time of this walk.
     * 
     * @return the start time of the walk.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Sets the end time of this walk
     * 
     * @param endTime the end time of this walk
     */
    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    /**
     * Returns the end time of this walk.
     * 
     * @return the end time of this walk
     */
    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Returns the number of steps of this walk.
     * 
     * @return number of steps taken during this walk.
     */
    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    /**
     * A null argument writes nothing and returns null. Otherwise the values are put into the same
     * object, and that object is returned.
     */
    @Override
    protected ContentValues toContentValues(ContentValues contentValues) {

        if (contentValues != null) {
            contentValues.put(Column.START_TIME.getColumnName(), mStartTime);
            contentValues.put(Column.END_TIME.getColumnName(), mEndTime);
            contentValues
                    .put(Column.NUM_OF_STEPS.getColumnName(), mNumberOfSteps);
        }
        return contentValues;
    }

    /**
     * Only the time range and step count are uploaded. The step count is sent as the raw int.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        String startTime = TimestampFormatter.toIso8601(mStartTime,
                mTimeZoneOffset);
        jsonObj.put(Parameter.START_TIME, startTime);

        String endTime = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.put(Parameter.END_TIME, endTime);

        jsonObj.put(Parameter.STEPS, mNumberOfSteps);

        return jsonObj;
    }

    /**Parameters passed to back end.*/
    private static final class Parameter {
        /**
         * These key names form the upload format. Renaming one changes what the back end receives.
         */
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String STEPS = "steps";
    }
}
