package com.velnenor.lifelog.logger.application;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for storing data related to application log.
 */
public class ApplicationLog extends AbstractLog implements UploadElement {

    /**
     * MIME type for application log entry.
     */
    public static final String CONTENT_ITEM_TYPE
        = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.application";

    /**
     * Start time when the task represented by this entry.
     */
    protected long mStartTime;
    /**
     * End time when the task represented by this entry.
     */
    protected long mEndTime;
    /**
     * Package name of the application.
     */
    private String mPackageName;

    /**
     * Maps each field to a generic data column; reads and writes must use the same names.
     */
    private enum ApplicationColumn {
        START_TIME("data1"),
        END_TIME("data2"),
        PACKAGE_NAME("data3");

        private final String mColumnName;

        ApplicationColumn(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear lookup; returns null for any column this class does not own, such as the base
         * entry columns.
         */
        public static ApplicationColumn get(String columnName) {
            for (ApplicationColumn value : values()) {
                String ownColumnName = value.getColumnName();
                if (ownColumnName.equals(columnName)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Creates an instance with the specified values.
     *
     * @param uuid {@link #setUUID(String)}.
     * @param uuidDevice {@link #setUUIDDevice(String)}.
     * @param packageName {@link #setPackageName(String)}.
     * @param startTime {@link #setStartTime(long)}.
     * @param endTime {@link #setEndTime(long)}.
     */
    public ApplicationLog(String uuid, String uuidDevice, String packageName, long startTime,
            long endTime) {
        // endTime is also passed to the superclass constructor, in addition to being stored here.
        super(uuid, uuidDevice, endTime, CONTENT_ITEM_TYPE, SourceInfo.newPhoneSourceInfo());

        mPackageName = packageName;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    /**
     * Creates an instance representing the provided content values.
     *
     * @param values Content values representing this entry.
     */
    public ApplicationLog(ContentValues values) {
        // Fields with no matching column keep their defaults, 0 for the times and null for the
        // package name.
        super(values);
    }

    @Override
    protected void extractExtendedValue(ContentValues values, String columnName) {
        // Columns that are not ApplicationColumn values are ignored.
        ApplicationColumn column = ApplicationColumn.get(columnName);
        if (column != null) {
            String ownColumnName = column.getColumnName();
            if (values.containsKey(ownColumnName)) {
                switch (column) {
                    case START_TIME:
                        Long startTime = values.getAsLong(ownColumnName);
                        // A missing or null time keeps the current value, whereas a null package
                        // name overwrites the field with null.
                        if (startTime != null) {
                            mStartTime = startTime;
                        }
                        break;
                    case END_TIME:
                        Long endTime = values.getAsLong(ownColumnName);
                        if (endTime != null) {
                            mEndTime = endTime;
                        }
                        break;
                    case PACKAGE_NAME:
                        mPackageName = values.getAsString(ownColumnName);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the start time for when the activity represented by this entry
     * started.
     *
     * @param startTime Start time in UTC since epoch milliseconds.
     */
    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    /**
     * Gets the start time for when the activity represented by this entry
     * started.
     *
     * @return Start time in UTC since epoch milliseconds.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Sets the end time for when the activity represented by this entry ended.
     *
     * @param endTime End time in UTC since epoch milliseconds.
     */
    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    /**
     * Gets the end time for when the activity represented by this entry ended.
     *
     * @return End time in UTC since epoch milliseconds.
     */
    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Sets the package name of the application.
     *
     * @param name Package name of the application.
     */
    public void setPackageName(String name) {
        mPackageName = name;
    }

    /**
     * Gets the package name of the application.
     *
     * @return Package name of the application.
     */
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    protected ContentValues toContentValues(ContentValues values) {
        // A null argument is returned as null without adding anything.
        if (values != null) {
            values.put(ApplicationColumn.START_TIME.getColumnName(), mStartTime);
            values.put(ApplicationColumn.END_TIME.getColumnName(), mEndTime);
            values.put(ApplicationColumn.PACKAGE_NAME.getColumnName(), mPackageName);
        }
        return values;
    }

    /**
     * JSON keys for upload; they differ from the storage column names in ApplicationColumn.
     */
    private static final class Parameter {
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String PACKAGE_NAME = "packageName";
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // Both times are formatted with the same mTimeZoneOffset. putOpt skips null values, so a
        // null timestamp or package name leaves its key out of the object.
        String timestamp = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.START_TIME, timestamp);
        timestamp = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.END_TIME, timestamp);
        jsonObj.putOpt(Parameter.PACKAGE_NAME, mPackageName);

        return jsonObj;
    }
}
