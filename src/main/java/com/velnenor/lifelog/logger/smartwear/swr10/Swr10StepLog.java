package com.velnenor.lifelog.logger.smartwear.swr10;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents a log entry for step data received from
 * a SWR10 compatible device.
 * The stored data contains the following entries:
 * <ul>
 * <li>{@link #CONTENT_ITEM_TYPE} - The content item type for SWR10StepLog.
 * <li>DATA3 - The duration in ms.
 * <li>DATA4 - The step count.
 * </ul>
 */
public class Swr10StepLog extends Swr10Log implements UploadElement {

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step";

    /**
     * Duration is in ms, and Swr10Fetch always passes 60000.
     */
    private int mDuration;
    private int mNumberOfSteps;

    private static final class Parameter {
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String STEPS = "steps";
    }

    private static enum Column {
        DURATION("data3"),
        NUM_OF_STEPS("data4");

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public static Column get(String columnName) {
            Column column = null;
            for (Column c: values()) {
                String cName = c.getColumnName();
                if (cName.equals(columnName)) {
                     column = c;
                     break;
                }
            }
            return column;
        }
    }

    /**
     * Constructs an instance of this object with the provided fields.
     * @param uuid the unique identifier
     * @param userId the id of the user
     * @param deviceInfo the device information
     * @param timestamp the timestamp in ms
     * @param duration the duration of the measured step count (in ms)
     * @param numOfSteps the number of steps
     */
    public Swr10StepLog(String uuid, String userId, DeviceInfo deviceInfo,
                               long timestamp, int duration, int numOfSteps) {
        super(uuid, userId, CONTENT_ITEM_TYPE, deviceInfo, timestamp);
        mDuration = duration;
        mNumberOfSteps = numOfSteps;
        // Logs built from fields start with mPending set to 1. Logs built from ContentValues keep
        // what the base class reads.
        mPending = 1;
    }

    /**
     * Constructs an instance of this object with the provided ContentValues.
     * @param contentValues with the data
     */
    public Swr10StepLog(ContentValues contentValues) {
        super(contentValues);
    }

    /**
     * Sets the duration.
     * No validation is performed on the set value.
     * @param duration the duration (in ms)
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Returns the duration.
     * @return duration value (in ms)
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Sets the number of steps.
     * No validation is performed on the set value.
     * @param numOfSteps the number of steps
     */
    public void setNumberOfSteps(int numOfSteps) {
        mNumberOfSteps = numOfSteps;
    }

    /**
     * Returns the number of steps.
     * @return the number of steps
     */
    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    @Override
    protected ContentValues appendDataTo(ContentValues contentValues) {

        // A null ContentValues is returned unchanged as null.
        if (contentValues != null) {
            contentValues.put(Column.DURATION.getColumnName(), mDuration);
            contentValues.put(Column.NUM_OF_STEPS.getColumnName(), mNumberOfSteps);
        }

        return contentValues;
    }

    @Override
    protected void extractData(ContentValues contentValues, String key) {

        Column column = Column.get(key);

        if (column == null) {
            // Unknown column, skip it!
            return;
        }

        String columnName = column.getColumnName();

        if (!contentValues.containsKey(columnName)) {
            // Key is not present, skip it!
            return;
        }

        switch (column) {
            case DURATION:
                Integer duration = contentValues.getAsInteger(columnName);
                // A column that is present but holds NULL keeps the current value, which is 0 for
                // a freshly read log.
                if (duration != null) {
                    mDuration = duration;
                }
                break;

            case NUM_OF_STEPS:
                Integer steps = contentValues.getAsInteger(columnName);
                if (steps != null) {
                    mNumberOfSteps = steps;
                }
                break;

            default:
                // Unsupported key. Ignore it!
                break;
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {

        JSONObject jsonObj = new JSONObject();
        // The window ends at mTime. For example, mTime 10:05:00 with a duration of 60000 gives
        // 10:04:00–10:05:00. This matches the activity log that shares its rounded timestamp.
        long startTime = mTime - mDuration;
        String startTimeStr = TimestampFormatter.toIso8601(startTime, mTimeZoneOffset);
        jsonObj.put(Parameter.START_TIME, startTimeStr);
        String endTimeStr = TimestampFormatter.toIso8601(mTime, mTimeZoneOffset);
        jsonObj.put(Parameter.END_TIME, endTimeStr);
        jsonObj.put(Parameter.STEPS, mNumberOfSteps);

        return jsonObj;
    }
}
