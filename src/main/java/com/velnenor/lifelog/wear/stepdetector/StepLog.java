/*
 * One chunk of counted steps for a session, with start and end times in milliseconds and a step
 * count. It converts to and from ContentValues through the generic columns data1 to data3. It also
 * converts to a JSON object with ISO 8601 times for upload.
 */
package com.velnenor.lifelog.wear.stepdetector;

import android.content.ContentValues;

import com.velnenor.lifelog.wear.AbstractLog;
import com.velnenor.lifelog.wear.SourceInfo;
import com.velnenor.lifelog.logger.util.TimestampFormatter;
import com.velnenor.lifelog.wear.UploadElement;

import org.json.JSONException;
import org.json.JSONObject;

public class StepLog extends AbstractLog implements UploadElement {

    private long mStartTime;
    private long mEndTime;
    private int mNumberOfSteps;

    /**
     * Item type handed to the parent constructor for every log built from fields.
     */
    public static final String CONTENT_ITEM_TYPE
            = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.step";

    public StepLog(String sessionGuid, String userID,
                                long startTime, long endTime, int numberOfSteps,
                                SourceInfo sourceInfo) {
        super(sessionGuid, userID, CONTENT_ITEM_TYPE, sourceInfo);

        mStartTime = startTime;
        mEndTime = endTime;
        mNumberOfSteps = numberOfSteps;

        // mPending and PENDING come from the parent; a log built from fields starts pending, while
        // the ContentValues constructor leaves that state to the parent.
        mPending = PENDING;
    }

    /**
     * Sets no fields itself, so start, end and step count stay zero unless extractExtendedValue
     * receives their columns.
     */
    public StepLog(ContentValues contentValues) {
        super(contentValues);
    }

    @Override
    protected void extractExtendedValue(ContentValues contentValues, String key) {
        // Handles one key per call: keys that match no Column, or whose column is absent from
        // contentValues, are ignored, and a null value leaves the field unchanged. For example,
        // key data3 with value 42 sets mNumberOfSteps to 42.
        Column column = Column.get(key);
        if (column == null) {
            return;
        }
        String columnName = column.getColumnName();
        if (!contentValues.containsKey(columnName)) {
            return;
        }
        Long longValue;
        Integer integerValue;
        switch (column) {
            case START_TIME:
                longValue = contentValues.getAsLong(columnName);
                if (longValue != null) {
                    mStartTime = longValue.longValue();
                }
                break;
            case END_TIME:
                longValue = contentValues.getAsLong(columnName);
                if (longValue != null) {
                    mEndTime = longValue.longValue();
                }
                break;
            case NUM_OF_STEPS:
                integerValue = contentValues.getAsInteger(columnName);
                if (integerValue != null) {
                    mNumberOfSteps = integerValue.intValue();
                }
                break;
            default:
                break;
        }
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    @Override
    protected ContentValues toContentValues(ContentValues contentValues) {
        // A null argument is returned as null; otherwise the three fields are added under data1 to
        // data3 and the same object is returned.
        if (contentValues != null) {
            contentValues.put(Column.START_TIME.getColumnName(), mStartTime);
            contentValues.put(Column.END_TIME.getColumnName(), mEndTime);
            contentValues.put(Column.NUM_OF_STEPS.getColumnName(), mNumberOfSteps);
        }
        return contentValues;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Both times are formatted with the parent's mTimeZoneOffset, while the step count stays
        // numeric, giving the keys startTime, endTime and steps.
        JSONObject json = new JSONObject();
        String timestamp;

        timestamp = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        json.put(Parameter.START_TIME, timestamp);

        timestamp = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        json.put(Parameter.END_TIME, timestamp);

        json.put(Parameter.STEPS, mNumberOfSteps);
        return json;
    }

    /**
     * JSON keys written by toJSONObject.
     */
    private static final class Parameter {
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String STEPS = "steps";
    }

    /**
     * Column names shared by toContentValues and extractExtendedValue, so a renamed column changes
     * both the write and the read side.
     */
    private enum Column {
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
         * Linear search by exact, case-sensitive name; an unknown or null name returns null.
         */
        public static Column get(String columnName) {
            for (Column column : Column.values()) {
                String columnStr = column.getColumnName();
                if (columnStr.equals(columnName)) {
                    return column;
                }
            }
            return null;
        }
    }
}
