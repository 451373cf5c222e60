package com.velnenor.lifelog.wear;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.util.TimestampFormatter;
import com.velnenor.lifelog.wear.LogContract.LogColumns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data and logic for a physical activity log row.
 */
public class PhysicalLog extends AbstractLog implements UploadElement {
    /** The mimetype sub-type for this log. */
    public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE
            + "/vnd.sonymobile.lifelog.logger.provider.log.physical";

    /** Used for fields that are not used. */
    private static final String UNKNOWN = "Unknown";

    /** The session start time in UTC milliseconds. */
    private long mStartTime;

    /** The session end time in UTC milliseconds. */
    private long mEndTime;

    /**
     * The physical activity type of sleep, walk, run, bicycle, car, or bookmark.
     */
    private String mMotion;

    /** "Unknown" when created from a session. */
    private String mPosture;

    /** "Unknown" when created from a session. */
    private String mCarrying;

    /** Optional quality of the sleep. */
    private final SleepState mSleepState;

    /** Available columns for physical log table. */
    private enum Column {
        /** The session start time in UTC milliseconds. */
        START_TIME(LogColumns.DATA1),
        /** The session end time in UTC milliseconds. */
        END_TIME(LogColumns.DATA2),
        /** The physical activity type of sleep, walk, run, bicycle, or transportation. */
        MOTION(LogColumns.DATA3),
        /** The user's posture. */
        POSTURE(LogColumns.DATA4),
        /** The device position. */
        CARRYING(LogColumns.DATA5);

        /** The name of a database column, e.g. "time". */
        private final String mColumnName;

        /**
         * Creates an instance of this enum with the specified database column
         * name.
         * 
         * @param columnName
         *            The name of the database column.
         */
        Column(final String columnName) {
            mColumnName = columnName;
        }

        /**
         * Returns the name of the database column.
         * 
         * @return The column name, e.g. "time".
         */
        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Returns the column corresponding to the specified column name, or
         * null if it does not exist.
         * 
         * @param columnName
         *            The column name to search for.
         * @return The found column, or null.
         */
        public static PhysicalLog.Column get(final String columnName) {
            // Matches only DATA1 to DATA5; the same names hold different data in a location row.
            PhysicalLog.Column returnValue = null;
            for (PhysicalLog.Column column : PhysicalLog.Column.values()) {
                final String name = column.getColumnName();
                if (name.equals(columnName)) {
                    returnValue = column;
                    break;
                }
            }
            return returnValue;
        }
    }

    /**
     * Creates an instance using the specified values.
     *
     * @param session
     *            Contains the session data.
     */
    public PhysicalLog(final Session session) {
        // A UUID's string form is never empty, so the superclass check passes whenever the session
        // has a UUID. This superclass constructor stamps the current time and derives the offset
        // from it, not from the session.
        super(session.getUUID().toString(),
                session.getUserId(),
                CONTENT_ITEM_TYPE,
                session.getSourceInfo());
        // Logs built from a session always start pending upload.
        mPending = PENDING;
        mStartTime = session.getStartTime();
        mEndTime = session.getEndTime();
        // The server string, such as "Car" for TRANSPORTATION, is what gets stored and uploaded.
        mMotion = session.getPhysicalActivity().getServerType();

        // Always unknown for all supported types.
        mPosture = UNKNOWN;
        mCarrying = UNKNOWN;
        // No column stores the sleep state, so it survives only in this object.
        mSleepState = session.getSleepState();
    }

    /**
     * Creates an instance using values provided by ContentValues.
     *
     * @param values
     *            Values provided by ContentValues.
     */
    public PhysicalLog(final ContentValues values) {
        super(values);
        // A row read back from the database has no sleep state, so its JSON never contains
        // sleepState.
        mSleepState = SleepState.UNDEFINED;
    }

    @Override
    protected void extractExtendedValue(final ContentValues values, final String key) {
        final Column column = Column.get(key);
        if (column != null) {
            final String columnName = column.getColumnName();
            if (values.containsKey(columnName)) {
                Long longValue;
                String stringValue;
                switch (column) {
                case START_TIME:
                    longValue = values.getAsLong(columnName);
                    // A null or unconvertible value keeps the default of 0.
                    if (longValue != null) {
                        mStartTime = longValue;
                    }
                    break;
                case END_TIME:
                    longValue = values.getAsLong(columnName);
                    if (longValue != null) {
                        mEndTime = longValue;
                    }
                    break;
                case MOTION:
                    stringValue = values.getAsString(columnName);
                    mMotion = stringValue;
                    break;
                case POSTURE:
                    stringValue = values.getAsString(columnName);
                    mPosture = stringValue;
                    break;
                case CARRYING:
                    stringValue = values.getAsString(columnName);
                    mCarrying = stringValue;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Sets the start time in UTC milliseconds.
     *
     * @param startTime
     *            The start time.
     */
    public void setStartTime(final long startTime) {
        mStartTime = startTime;
    }

    /**
     * Returns the start time in UTC milliseconds.
     *
     * @return The start time.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Sets the end time in UTC milliseconds.
     *
     * @param endTime
     *            The end time.
     */
    public void setEndTime(final long endTime) {
        mEndTime = endTime;
    }

    /**
     * Returns the end time in UTC milliseconds.
     *
     * @return The end time.
     */
    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Sets the physical activity type.
     *
     * @param motion
     *            The physical activity type.
     */
    public void setMotion(final String motion) {
        mMotion = motion;
    }

    /**
     * Returns the physical activity type.
     *
     * @return The physical activity type.
     */
    public String getMotion() {
        return mMotion;
    }

    /**
     * Sets the user's posture.
     *
     * @param posture
     *            The user's real-world posture.
     */
    public void setPosture(final String posture) {
        mPosture = posture;
    }

    /**
     * Returns the user's posture.
     *
     * @return The user's posture.
     */
    public String getPosture() {
        return mPosture;
    }

    /**
     * Sets the device position.
     *
     * @param carrying
     *            The carrying position of a device.
     */
    public void setCarrying(final String carrying) {
        mCarrying = carrying;
    }

    /**
     * Returns the device position.
     *
     * @return The device position.
     */
    public String getCarrying() {
        return mCarrying;
    }

    @Override
    protected ContentValues toContentValues(final ContentValues values) {
        // The superclass toContentValues() always passes a non-null object; a null argument is
        // returned as null.
        if (values != null) {
            // All five columns are written, including null strings, unlike the optional location
            // fields.
            values.put(Column.START_TIME.getColumnName(), mStartTime);
            values.put(Column.END_TIME.getColumnName(), mEndTime);
            values.put(Column.MOTION.getColumnName(), mMotion);
            values.put(Column.POSTURE.getColumnName(), mPosture);
            values.put(Column.CARRYING.getColumnName(), mCarrying);
        }

        return values;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // Both ends use this log's single offset, so a session spanning a daylight saving change
        // gets the same offset at start and end.
        final String startTime = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.START_TIME, startTime);

        final String endTime = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.END_TIME, endTime);

        // putOpt skips null values, so a null motion, posture or carrying is left out of the JSON.
        jsonObj.putOpt(Parameter.MOTION_TYPE, mMotion);
        jsonObj.putOpt(Parameter.POSTURE, mPosture);
        jsonObj.putOpt(Parameter.CARRYING, mCarrying);
        // UNDEFINED covers both sessions without sleep data and rows read back, and it suppresses
        // the key entirely.
        if  (mSleepState != SleepState.UNDEFINED) {
            jsonObj.putOpt(Parameter.SLEEP_STATE, mSleepState.toServerValue());
        }

        return jsonObj;
    }

    private static final class Parameter {
        /**
         * Start time in UTC.
         */
        public static final String START_TIME = "startTime";

        /**
         * End time in UTC.
         */
        public static final String END_TIME = "endTime";

        /**
         * The physical activity type.
         */
        public static final String MOTION_TYPE = "motionType";

        /**
         * The user's posture.
         */
        public static final String POSTURE = "posture";

        /**
         * The device position.
         */
        public static final String CARRYING = "carrying";

        /**
         * If the session has a sleep state that is not undefined, this field is present.
         */
        public static final String SLEEP_STATE = "sleepState";
    }
}
