/*
 * Holds one physical-activity interval (start, end, motion, posture, carrying and sleep state) and
 * converts it both ways. toContentValues writes it to provider columns data1 through data5, and
 * toJSONObject builds it for upload. A log is built from an engine Session, from a pending
 * ActivityEvent, or restored from ContentValues through extractExtendedValue. The sleep state has
 * no column, so a restored log always has UNDEFINED and leaves it out of its JSON.
 */
package com.velnenor.lifelog.logger.physical;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PhysicalLog class will store information about the current and estimated events.
 */
public class PhysicalLog extends AbstractLog implements UploadElement {

    /** The content type for this log */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.physical";

    /**
     * Set from a Session only; the other constructors use UNDEFINED, which toJSONObject omits.
     */
    private final SleepState mSleepState;

    private static final String UNKNOWN = "Unknown";

    private long mStartTime;

    private long mEndTime;

    private String mMotion;

    private String mPosture;

    private String mCarrying;

    /**
     * Constructor
     *
     * @param session the session
     * @param userId the user id
     * @param sourceInfo the source of the session
     */
    public PhysicalLog(Session session, String userId, SourceInfo sourceInfo) {
        super(session.getUUID().toString(),
              userId,
              CONTENT_ITEM_TYPE,
              sourceInfo);
        mPending = 1;

        mStartTime = session.getStartTime();
        mEndTime = session.getEndTime();
        mMotion = session.getPhysicalActivity().getMotionType();
        // The session supplies no posture or carrying, so both start as "Unknown".
        mPosture = UNKNOWN;
        mCarrying = UNKNOWN;
        mSleepState = SleepState.valueOf(session.getSleepState());
    }

    /**
     * Creates an uncompleted (pending) log of the phone's activity starting at the event; the
     * buffer sets its end time (written from its caller, LogBuffer.createPendingLog).
     *
     * @param id the uuid
     * @param userId the user id
     * @param activityEvent the activity and its start time
     */
    public PhysicalLog(String id, String userId, ActivityEvent activityEvent) {
        super(id, userId, CONTENT_ITEM_TYPE, SourceInfo.newPhoneSourceInfo());
        mPending = 1;

        mStartTime = activityEvent.getStartTime();
        // The activity is reduced to a motion type, mapped to a PhysicalActivityType and stored as
        // its server string; mEndTime stays 0 until setEndTime is called.
        mMotion = PhysicalLogUtils.toPhysicalActivityType(
                PhysicalLogUtils.extractMotionType(activityEvent.getActivity())).getServerType();
        mPosture = UNKNOWN;
        mCarrying = UNKNOWN;
        mSleepState = SleepState.UNDEFINED;
    }

    /**
     * Constructor
     *
     * @param values the ContentValues
     */
    public PhysicalLog(ContentValues values) {
        super(values);
        mSleepState = SleepState.UNDEFINED;
    }

    @Override
    protected void extractExtendedValue(ContentValues values, String columnName) {
        // Unknown column names, and columns absent from values, are ignored, leaving the field as
        // it was.
        Column column = Column.get(columnName);
        if (column == null) {
            return;
        }

        String key = column.getColumnName();
        if (!values.containsKey(key)) {
            return;
        }

        switch (column) {
        case START_TIME:
            // getAsLong returns null when the value cannot be converted to a long, in which case
            // the time is left unchanged.
            Long startTime = values.getAsLong(key);
            if (startTime != null) {
                mStartTime = startTime.longValue();
            }
            break;
        case END_TIME:
            Long endTime = values.getAsLong(key);
            if (endTime != null) {
                mEndTime = endTime.longValue();
            }
            break;
        case MOTION:
            // The strings are taken as given, including null.
            mMotion = values.getAsString(key);
            break;
        case POSTURE:
            mPosture = values.getAsString(key);
            break;
        case CARRYING:
            mCarrying = values.getAsString(key);
            break;
        default:
            /* no operation */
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

    public void setMotion(String motion) {
        mMotion = motion;
    }

    public String getMotion() {
        return mMotion;
    }

    public void setPosture(String posture) {
        mPosture = posture;
    }

    public String getPosture() {
        return mPosture;
    }

    public void setCarrying(String carrying) {
        mCarrying = carrying;
    }

    public String getCarrying() {
        return mCarrying;
    }

    @Override
    protected ContentValues toContentValues(ContentValues values) {
        // Writes the five fields to the columns named by Column, the same mapping
        // extractExtendedValue reads back; a null values object is returned as null.
        if (values != null) {
            values.put(Column.START_TIME.getColumnName(), Long.valueOf(mStartTime));
            values.put(Column.END_TIME.getColumnName(), Long.valueOf(mEndTime));
            values.put(Column.MOTION.getColumnName(), mMotion);
            values.put(Column.POSTURE.getColumnName(), mPosture);
            values.put(Column.CARRYING.getColumnName(), mCarrying);
        }

        return values;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // Both times are rendered as ISO 8601 using the inherited mTimeZoneOffset.
        String startTime = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.START_TIME, startTime);
        String endTime = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.END_TIME, endTime);

        // putOpt skips a null value, so an unset motion, posture or carrying is left out of the
        // upload rather than sent as null.
        jsonObj.putOpt(Parameter.MOTION_TYPE, mMotion);
        jsonObj.putOpt(Parameter.POSTURE, mPosture);
        jsonObj.putOpt(Parameter.CARRYING, mCarrying);

        // sleepState is included only for logs built from a session whose state is defined.
        if (!SleepState.UNDEFINED.equals(mSleepState)) {
            jsonObj.putOpt(Parameter.SLEEP_STATE, mSleepState.toServerValue());
        }
        return jsonObj;
    }

    private static final class Parameter {
        public static final String START_TIME = "startTime";

        public static final String END_TIME = "endTime";

        public static final String MOTION_TYPE = "motionType";

        public static final String POSTURE = "posture";

        public static final String CARRYING = "carrying";

        public static final String SLEEP_STATE = "sleepState";
    }

    /**
     * Maps each field to its provider column; toContentValues and extractExtendedValue both depend
     * on this table, so renaming a column stops stored rows from being read back into that field.
     */
    private static enum Column {
        START_TIME("data1"), END_TIME("data2"), MOTION("data3"), POSTURE("data4"), CARRYING("data5");

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear search over the five constants; any other name, including null, gives null.
         */
        public static Column get(String columnName) {
            for (Column col : values()) {
                String name = col.getColumnName();
                if (name.equals(columnName)) {
                    return col;
                }
            }
            return null;
        }
    }
}
