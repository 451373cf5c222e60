package com.velnenor.lifelog.logger.smartwear.bodymetrics;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.smartwear.AbstractSwr30Log;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model representing a body metrics log event from the logger.
 */
public class BodyMetricsLog extends AbstractSwr30Log implements UploadElement {

    /** The content item type. */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.bodymetrics";

    /**
     * This enum holds all columns that are used in the DATA fields in the log table.
     */
    private enum Column {
        /** Holds the time. */
        TIME("data5"),
        /** Holds the type. */
        TYPE("data6"),
        /** Holds the value. */
        VALUE("data7");

        /**
         * Column names data5 to data7 follow the base class's data1 to data4, and must not reuse
         * those names.
         */
        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        /**
         * Gets the name of the column.
         *
         * @return the column name
         */
        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Gets the column for the name.
         *
         * @param columnName the column name
         * @return the matching enum
         */
        public static Column get(String columnName) {
            for (Column col : values()) {
                if (col.getColumnName().equals(columnName)) {
                    return col;
                }
            }
            return null;
        }
    }

    /**
     * This class contains the constants for the keys.
     */
    private static final class Parameter {
        /** Time key. */
        public static final String TIME = "time";
    }

    private BodyMetricsDataItem mBodyMetricsDataItem;

    /**
     * Creates the log and initializes values.
     *
     * @param uuid generated unique id
     * @param user unique user id
     * @param bodyMetricsDataItem containing log information
     */
    public BodyMetricsLog(String uuid, String user, BodyMetricsDataItem bodyMetricsDataItem) {
        // The base columns mirror the item, taking the source info and timestamp from it.
        super(uuid, user, CONTENT_ITEM_TYPE, bodyMetricsDataItem.getSourceInfo(),
                bodyMetricsDataItem.getTimestamp());

        mBodyMetricsDataItem = bodyMetricsDataItem;
        mPending = 1;
    }

    /**
     * Creates the log and initializes values from {@link ContentValues}.
     *
     * @param values the values from database.
     */
    public BodyMetricsLog(ContentValues values) {
        // mBodyMetricsDataItem is created only when a data5 to data7 key is extracted, and stays
        // null otherwise.
        super(values);
    }

    @Override
    protected void extractData(ContentValues values, String key) {

        Column column = Column.get(key);
        if (column != null) {
            if (mBodyMetricsDataItem == null) {
                // The default item has unknown source info and a zero Timestamp. Only time, type
                // and value are filled in from the columns.
                mBodyMetricsDataItem = new BodyMetricsDataItem();
            }

            String columnName = column.getColumnName();
            if (values.containsKey(columnName)) {
                switch (column) {
                case TIME:
                    Long time = values.getAsLong(columnName);
                    // A null stored time leaves the item time at 0.
                    if (time != null) {
                        mBodyMetricsDataItem.setTime(time);
                    }
                    break;
                case TYPE:
                    String type = values.getAsString(columnName);
                    mBodyMetricsDataItem.setType(type);
                    break;
                case VALUE:
                    String value = values.getAsString(columnName);
                    mBodyMetricsDataItem.setValue(value);
                    break;
                default:
                    // Ignore
                }
            }
        }
    }

    @Override
    protected ContentValues appendDataTo(ContentValues values) {
        // Requires mBodyMetricsDataItem, which a log read without data5 to data7 does not have.
        long time = mBodyMetricsDataItem.getTime();
        values.put(Column.TIME.getColumnName(), time);

        String type = mBodyMetricsDataItem.getType();
        values.put(Column.TYPE.getColumnName(), type);

        String jsonValue = mBodyMetricsDataItem.getValue();
        values.put(Column.VALUE.getColumnName(), jsonValue);

        return values;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // Uses the item time, not the base start time, formatted with this log's time zone offset.
        long timestamp = mBodyMetricsDataItem.getTime();
        int timeZoneOffset = getTimeZoneOffset();
        String isoTimestamp = TimestampFormatter.toIso8601(timestamp, timeZoneOffset);

        // putOpt omits the key when the formatted timestamp is null.
        jsonObj.putOpt(Parameter.TIME, isoTimestamp);
        // The value is keyed by its type and parsed as JSON. For example, type "steps" with value
        // {"n":5} gives {"time":...,"steps":{"n":5}}. A value that is not a JSON object throws
        // JSONException.
        jsonObj.putOpt(mBodyMetricsDataItem.getType(),
                new JSONObject(mBodyMetricsDataItem.getValue()));

        return jsonObj;
    }
}
