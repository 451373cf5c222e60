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
 * Step log for SWR30.
 *
 */
public class Swr30StepLog extends AbstractSwr30Log implements UploadElement {

    /**
     * Passed to the superclass constructor as the item type of every step log built from fields.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step_v2";

    private int mNumberOfSteps;

    /**
     * Constructor.
     *
     * @param uuid UUID for this record
     * @param accountName Account name
     * @param deviceInfo DeviceInfo for this element
     * @param timestamp Timestamp for this element
     * @param numberOfSteps Number of steps
     */
    public Swr30StepLog(final String uuid,
            final String accountName,
            final DeviceInfo deviceInfo,
            final Timestamp timestamp,
            final int numberOfSteps) {
        super(uuid, accountName, CONTENT_ITEM_TYPE, deviceInfo, timestamp);

        mNumberOfSteps = numberOfSteps;
        // All step local logs are pending upload
        mPending = 1;
    }

    /**
     * Constructor which creates a step log from content values.
     *
     * @param values Values containing the data associated with this local element
     */
    public Swr30StepLog(final ContentValues values) {
        // The step count keeps its default of 0 unless extractData sees a non-null data5 value.
        super(values);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void extractData(final ContentValues values,
            final String columnName) {
        // Column names not listed in Column give null and are ignored.
        final Column column = Column.get(columnName);
        if (column != null) {
            final String actualName = column.getColumnName();
            if (values.containsKey(actualName)) {
                switch (column) {
                case NUM_OF_STEPS:
                    final Integer steps = values.getAsInteger(actualName);
                    // A missing or non-integer value gives null, which leaves the current count
                    // unchanged.
                    if (steps != null) {
                        mNumberOfSteps = steps.intValue();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Get the number of steps.
     * @return steps
     */
    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ContentValues appendDataTo(final ContentValues values) {
        // A null map is returned as is, with nothing added.
        if (values != null) {
            values.put(Column.NUM_OF_STEPS.getColumnName(), Integer.valueOf(mNumberOfSteps));
        }
        return values;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Both times are formatted as ISO 8601 with this record's time zone offset; the keys are
        // startTime, endTime and steps.
        final JSONObject jsonObj = new JSONObject();
        // Timestamps
        String timestamp = TimestampFormatter.toIso8601(mTimestamp.getStartTime(),
                mTimeZoneOffset);
        jsonObj.put(Parameter.START_TIME, timestamp);
        timestamp = TimestampFormatter.toIso8601(mTimestamp.getEndTime(),
                mTimeZoneOffset);
        jsonObj.put(Parameter.END_TIME, timestamp);
        // Steps
        jsonObj.put(Parameter.STEPS, mNumberOfSteps);
        return jsonObj;
    }

    /**
     * Enumeration of columns to be used when inserting, updating, querying
     * etc. the SWR30 log provider.
     *
     */
    private enum Column {
        /**
         * appendDataTo writes the step count under this name and extractData reads it back, so
         * this one constant keeps both sides in step.
         */
        NUM_OF_STEPS("data5");

        private final String mColumnName;

        private Column(final String columnName) {
            mColumnName = columnName;
        }

        /**
         * Get the name of a column.
         * @return The name of a column.
         */
        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear search over the constants; returns null for any name, null included, that matches
         * none.
         */
        public static Column get(final String columnName) {
            for (final Column column : Column.values()) {
                final String name = column.getColumnName();
                if (name.equals(columnName)) {
                    return column;
                }
            }
            return null;
        }
    }

    /**
     * JSON parameter names
     *
     */
    private static final class Parameter {
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String STEPS = "steps";
    }
}
