/*
 * Holds one pedometer sample window: its start and end times and the number of steps counted in
 * it. A live record is built from an end time and a window length and is marked pending. A stored
 * record is rebuilt from ContentValues, one key at a time, through the Column mapping. The same
 * three fields are written back under the columns data1 to data3 and sent for upload as JSON with
 * ISO 8601 times, using the time-zone offset held by AbstractLog.
 */
package com.velnenor.lifelog.logger.pedometer;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StepLog contains the pedometer data which holds start/end time of the step sample window and the number of steps
 * measured.
 */

public class StepLog extends AbstractLog implements UploadElement {

    /**
     * Content item type handed to the AbstractLog constructor to tag rows of this log kind.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.step";

    private long mStartTime;

    private long mEndTime;

    private int mNumberOfSteps;

    /**
     * Maps each field to a generic column name, so the same names serve both reading and writing.
     */
    private enum Column {

        START_TIME("data1"),
        END_TIME("data2"),
        NUM_OF_STEPS("data3");

        private final String mColumnName;

        private Column(String col) {
            this.mColumnName = col;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear search over the three constants; any other key, including null or a column owned
         * by the base class, returns null and is ignored by extractExtendedValue.
         */
        public static Column get(String col) {
            Column[] values = Column.values();
            for (Column value : values) {
                String columnName = value.getColumnName();
                if (columnName.equals(col)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * The start time is derived in the same unit as endTime, for example endTime 10000 with
     * slideWindowSize 5000 gives start 5000. mPending is a base-class field and is set to 1 only
     * for records built here.
     */
    public StepLog(String deviceId, String userId, long endTime, int slideWindowSize, int numOfSteps) {
        super(deviceId, userId, CONTENT_ITEM_TYPE);
        mStartTime = endTime - slideWindowSize;
        mEndTime = endTime;
        mNumberOfSteps = numOfSteps;
        mPending = 1;
    }

    /**
     * Fields not present in contentValues keep their default of 0.
     */
    public StepLog(ContentValues contentValues) {
        super(contentValues);
    }

    @Override
    protected void extractExtendedValue(ContentValues cv, String key) {

        Column col = Column.get(key);
        if (col != null) {
            String columnName = col.getColumnName();
            // The containsKey and null checks keep the current value when a column is missing, or
            // when ContentValues holds a value it cannot convert to the requested type.
            if (cv.containsKey(columnName)) {
                switch (col) {
                case START_TIME:
                    Long startTime = cv.getAsLong(columnName);
                    if (startTime != null) {
                        mStartTime = startTime.longValue();
                    }
                    break;
                case END_TIME:
                    Long endTime = cv.getAsLong(columnName);
                    if (endTime != null) {
                        mEndTime = endTime.longValue();
                    }
                    break;
                case NUM_OF_STEPS:
                    Integer numberOfSteps = cv.getAsInteger(columnName);
                    if (numberOfSteps != null) {
                        mNumberOfSteps = numberOfSteps.intValue();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setNumberOfSteps(int numOfSteps) {
        this.mNumberOfSteps = numOfSteps;
    }

    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    @Override
    protected ContentValues toContentValues(ContentValues cv) {
        // A null argument is returned unchanged, with nothing written.
        if (cv != null) {
            cv.put(Column.START_TIME.getColumnName(), mStartTime);
            cv.put(Column.END_TIME.getColumnName(), mEndTime);
            cv.put(Column.NUM_OF_STEPS.getColumnName(), mNumberOfSteps);
        }
        return cv;
    }

    /**
     * Both timestamps use the same mTimeZoneOffset, so the two times in the output carry the same
     * offset.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        String formattedTime = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        jsonObj.put(Parameter.START_TIME, formattedTime);

        formattedTime = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.put(Parameter.END_TIME, formattedTime);

        jsonObj.put(Parameter.STEPS, mNumberOfSteps);

        return jsonObj;
    }

    private static final class Parameter {
        public static final String START_TIME = "startTime";

        public static final String END_TIME = "endTime";

        public static final String STEPS = "steps";

        private Parameter() {
        }
    }
}
