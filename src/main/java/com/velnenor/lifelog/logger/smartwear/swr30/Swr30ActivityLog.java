/*
 * Holds one SWR30 activity together with the device and time data of its base class, and converts
 * it between three provider columns and an upload JSON object. extractData fills the activity
 * column by column from ContentValues, and appendDataTo writes the same three columns back, so the
 * two must stay in step with the Column mapping. toJSONObject builds the upload form, turning the
 * numeric type into a motion label and adding floors or sleep state depending on the type.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.smartwear.AbstractSwr30Log;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SWR30 activity data
 */
public class Swr30ActivityLog extends AbstractSwr30Log implements UploadElement {

    /**
     * MIME item type passed to the base class for rows of this log.
     */
    public static final String CONTENT_ITEM_TYPE
        = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity_v2";

    private Swr30Activity mActivity;

    /**
     * Create Swr30ActivityLog.
     *
     * @param baseUuid   Base uuid
     * @param userId     User id
     * @param deviceInfo Device information.
     * @param timestamp  Timestamp.
     * @param activity   Activity.
     */
    public Swr30ActivityLog(final String baseUuid, final String userId, DeviceInfo deviceInfo,
                            Timestamp timestamp, Swr30Activity activity) {
        super(baseUuid, userId, CONTENT_ITEM_TYPE, deviceInfo, timestamp);
        mActivity = activity;
        // New logs start with the inherited pending flag set to 1; logs rebuilt from ContentValues
        // do not set it here.
        mPending = 1;
    }

    /**
     * Create Swr30ActivityLog.
     *
     * @param values Flattened data
     */
    public Swr30ActivityLog(ContentValues values) {
        super(values);
    }

    @Override
    protected void extractData(ContentValues values, String columnName) {
        final Column column = Column.get(columnName);
        // Columns other than data5, data6 and data7 are ignored here.
        if (column != null) {
            final String dataColumn = column.getColumnName();
            if (!values.containsKey(dataColumn)) {
                return;
            }

            // Created lazily with every field at NO_DATA, so a column missing from the values
            // leaves its field at -1.
            if (mActivity == null) {
                mActivity = new Swr30Activity();
            }

            switch (column) {
                case DATA_TYPE:
                    final Integer type = values.getAsInteger(dataColumn);
                    // A null column value keeps the previous value instead of overwriting it; the
                    // same holds for the primary and secondary data below.
                    if (type != null) {
                        mActivity.setType(type);
                    }
                    break;
                case PRIMARY_DATA:
                    final Integer primaryData = values.getAsInteger(dataColumn);
                    if (primaryData != null) {
                        mActivity.setPrimaryData(primaryData);
                    }
                    break;
                case SECONDARY_DATA:
                    final Integer secondaryData = values.getAsInteger(dataColumn);
                    if (secondaryData != null) {
                        mActivity.setSecondaryData(secondaryData);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected ContentValues appendDataTo(ContentValues values) {
        // Needs mActivity to be set, either by the first constructor or by extractData. Writes the
        // inverse of extractData; e.g. activity (1, 120, -1) becomes data5=1, data6=120, data7=-1.
        int type = mActivity.getType();
        values.put(Column.DATA_TYPE.getColumnName(), type);

        int primaryData = mActivity.getPrimaryData();
        values.put(Column.PRIMARY_DATA.getColumnName(), primaryData);

        int secondaryData = mActivity.getSecondaryData();
        values.put(Column.SECONDARY_DATA.getColumnName(), secondaryData);

        return values;
    }

    /**
     * Gets the activity data.
     *
     * @return Activity data.
     */
    public Swr30Activity getActivityData() {
        return mActivity;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        final long startMillis = mTimestamp.getStartTime();
        final long endMillis = mTimestamp.getEndTime();

        // Times are formatted as ISO 8601 using the log's stored time zone offset.
        final String startTime = TimestampFormatter.toIso8601(startMillis, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.START_TIME, startTime);
        final String endTime = TimestampFormatter.toIso8601(endMillis, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.END_TIME, endTime);

        final int type = mActivity.getType();
        jsonObj.putOpt(Parameter.MOTION_TYPE, typeToString(type));

        // Posture and carrying are always sent as the fixed text Unknown.
        jsonObj.putOpt(Parameter.POSTURE, "Unknown");
        jsonObj.putOpt(Parameter.CARRYING, "Unknown");

        switch (type) {
            case 1:
                // fall through
            case 2:
                // fall through
            case 5:
                // fall through
            case 6:
                // fall through
            case 7:
                // fall through
            case 8:
                // Floors are sent only when known; e.g. type 5 with secondary data 3 adds
                // floors=3, while secondary data -1 leaves the key out.
                final int floors = mActivity.getSecondaryData();
                if (floors != Swr30Activity.NO_DATA) {
                    jsonObj.putOpt(Parameter.FLOORS, floors);
                }
                break;
            case 3:
                // For sleep the primary field carries the sleep state and is sent as is, -1
                // included.
                final int sleepState = mActivity.getPrimaryData();
                jsonObj.putOpt(Parameter.SLEEP_STATE, sleepState);
                break;
            default:
                break;
        }

        return jsonObj;
    }

    /**
     * Type 7 and any value not listed, type 4 included, map to Unknown.
     */
    private String typeToString(final int type) {
        String str;
        switch (type) {
            case 1:
                str = "Walk";
                break;
            case 2:
                str = "Run";
                break;
            case 3:
                str = "Sleep";
                break;
            case 5:
                str = "StaUp";
                break;
            case 6:
                str = "StaDown";
                break;
            case 7:
                str = "Unknown";
                break;
            case 8:
                str = "Still";
                break;
            default:
                str = "Unknown";
                break;
        }

        return str;
    }

    /**
     * JSON key names of the upload object.
     */
    private static final class Parameter {

        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String MOTION_TYPE = "motionType";
        public static final String POSTURE = "posture";
        public static final String CARRYING = "carrying";
        public static final String FLOORS = "floors";
        public static final String SLEEP_STATE = "sleepState";
    }

    /**
     * Maps the three generic data columns to the activity's type, primary data and secondary data.
     */
    private enum Column {
        DATA_TYPE("data5"),
        PRIMARY_DATA("data6"),
        SECONDARY_DATA("data7");

        private final String mColumnName;

        private Column(final String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear lookup by column name; returns null for any name not in the enum.
         */
        public static Column get(final String columnName) {
            for (Column column : values()) {
                final String name = column.getColumnName();
                if (name.equals(columnName)) {
                    return column;
                }
            }

            return null;
        }
    }
}
