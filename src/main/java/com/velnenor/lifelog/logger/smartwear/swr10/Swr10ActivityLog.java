package com.velnenor.lifelog.logger.smartwear.swr10;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents a log entry for activity data received from
 * a SWR10 compatible device.
 * The stored data contains the following entries:
 * <ul>
 * <li>{@link #CONTENT_ITEM_TYPE} - The content item type for the Swr10ActivityLog.
 * <li>{@link Column#ROUNDED_TIMESTAMP} - The rounded timestamp (to minutes granularity) in ms
 * <li>{@link Column#DATA_TYPE} - The activity type (WALK, RUN or SLEEP)
 * <li>{@link Column#VALUE} - The number of steps (WALK or RUN) or sleep state (SLEEP).
 * </ul>
 * @see Swr10Activity
 */
public class Swr10ActivityLog extends Swr10Log implements UploadElement {

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity";

    /**
     * Only the field constructor sets this, or extractData once it sees a known column that is
     * present. getType, getValue, appendDataTo and toJSONObject all dereference it.
     */
    private Swr10Activity mActivity;

    private long mRoundedTimestamp;

    /** The number of milliseconds in one minute. */
    private static final int MINUTE_IN_MILLIS = 60000;

    private static final class Parameter {
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String MOTION_TYPE = "motionType";
        public static final String POSTURE = "posture";
        public static final String CARRYING = "carrying";
        public static final String SLEEP_STATE = "sleepState";
    }

    /**
     * These data columns carry different fields in Swr10StepLog, so the content item type decides
     * how a row is read.
     */
    private static enum Column {
        ROUNDED_TIMESTAMP("data3"),
        DATA_TYPE("data4"),
        VALUE("data5");

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear lookup. It returns null for any name other than data3, data4 or data5.
         */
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
     * Constructs an instance of this object with the provided fields and calculates
     * and adds the rounding to the timestamp.
     * @param uuid the uuid
     * @param userId the user id
     * @param deviceInfo the device info
     * @param timestamp the timestamp (in ms)
     * @param activity the activity received from a SWR10 compatible device
     */
    public Swr10ActivityLog(String uuid, String userId, DeviceInfo deviceInfo,
                                   long timestamp, Swr10Activity activity) {
        super(uuid, userId, CONTENT_ITEM_TYPE, deviceInfo, timestamp);
        mActivity = activity;
        mRoundedTimestamp = TimestampFormatter.roundDownToMinutes(timestamp);
        mPending = 1;
    }

    /**
     * Constructs an instance of this object with the provided ContentValues.
     * @param contentValues with the data
     */
    public Swr10ActivityLog(ContentValues contentValues) {
        super(contentValues);
    }

    /**
     * Sets the rounded timestamp value in ms.
     * No validation is performed on the set time value.
     * @param timeInMillis the rounded timestamp value in ms
     */
    public void setRoundedTimestamp(long timeInMillis) {
        mRoundedTimestamp = timeInMillis;
    }

    /**
     * Returns the timestamp, that is rounded to minutes granularity, in milliseconds.
     * @return timestamp value
     */
    public long getRoundedTimestamp() {
        return mRoundedTimestamp;
    }

    /**
     * Sets the activity type.
     * No validation is performed on the set value.
     * @param type the activity type
     * @see Swr10Activity
     */
    public void setType(int type) {
        mActivity.setType(type);
    }

    /**
     * Returns the activity type.
     * @return the activity type.
     * @see Swr10Activity
     */
    public int getType() {
        return mActivity.getType();
    }

    /**
     * Sets the activity value.
     * No validation is performed on the set value.
     * @param value the activity value
     * @see Swr10Activity
     */
    public void setValue(int value) {
        mActivity.setData(value);
    }

    /**
     * Returns the activity value.
     * @return the activity value.
     * @see Swr10Activity
     */
    public int getValue() {
        return mActivity.getData();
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

        // Created lazily, so a row holding none of the known columns leaves mActivity null.
        if (mActivity == null) {
            mActivity = new Swr10Activity();
        }

        switch (column) {

            case ROUNDED_TIMESTAMP:
                // Rounded Timestamp
                Long roundedTimestamp = contentValues.getAsLong(columnName);
                // A column that is present but holds NULL keeps the value already set.
                if (roundedTimestamp != null) {
                    mRoundedTimestamp = roundedTimestamp;
                }
                break;

            case DATA_TYPE:
                // Activity Type
                Integer activityType = contentValues.getAsInteger(columnName);
                if (activityType != null) {
                    mActivity.setType(activityType);
                }
                break;

            case VALUE:
                // Steps or sleep state
                Integer value = contentValues.getAsInteger(columnName);
                if (value != null) {
                    mActivity.setData(value);
                }
                break;

            default:
                // Unsupported key. Ignore it!
                break;
        }
    }

    @Override
    protected ContentValues appendDataTo(ContentValues contentValues) {

        // The column names must match extractData, so that a ContentValues round trip restores the
        // same fields.
        contentValues.put(Column.ROUNDED_TIMESTAMP.getColumnName(), mRoundedTimestamp);

        int type = mActivity.getType();
        contentValues.put(Column.DATA_TYPE.getColumnName(), type);

        int value = mActivity.getData();
        contentValues.put(Column.VALUE.getColumnName(), value);

        return contentValues;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        // The rounded timestamp is the end of a one-minute window. For example, 10:05:00 gives a
        // startTime of 10:04:00 and an endTime of 10:05:00.
        long startTime = mRoundedTimestamp - MINUTE_IN_MILLIS; // End time in ms from epoch - 1 min in ms
        String startTimeStr = TimestampFormatter.toIso8601(startTime, mTimeZoneOffset);
        // putOpt skips a null value, so a null formatted time leaves the key out instead of
        // failing.
        jsonObj.putOpt(Parameter.START_TIME, startTimeStr);

        String endTimeStr = TimestampFormatter.toIso8601(mRoundedTimestamp, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.END_TIME, endTimeStr);

        int type = mActivity.getType();
        // Types outside 1–3 are sent as "Unknown". Step counts for walk and run are not part of
        // this JSON.
        jsonObj.putOpt(Parameter.MOTION_TYPE, typeToString(type));

        // Posture and carrying are always reported with the default value "Unknown".
        jsonObj.putOpt(Parameter.POSTURE, "Unknown");
        jsonObj.putOpt(Parameter.CARRYING, "Unknown");

        // Sleep
        if (type == 3) {
            jsonObj.putOpt(Parameter.SLEEP_STATE, mActivity.getData());
        }

        return jsonObj;
    }

    private String typeToString(int type) {
        String result;

        switch (type) {
            case 1:
                result = "Walk";
                break;
            case 2:
                result = "Run";
                break;
            case 3:
                result = "Sleep";
                break;
            default:
                result = "Unknown";
                break;
        }

        return result;
    }
}
