/*
 * Wraps one body-metrics provider row as session content: its id, time, metric type, source info
 * and an integer value taken from the JSON in the value column. Swr12DataCursorFetcher attaches
 * instances with a positive value to sessions. toJSONObject writes the time as ISO 8601 with the
 * local offset, together with the parsed JSON under the metric's type name.
 */
package com.velnenor.lifelog.logger.smartwear.swr12;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.engine.model.SessionContent;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyMetricsContent implements SessionContent {

    private static final String VALUE_STRESS_BALANCE = "stressBalance";

    private static final String VALUE_HEART_RATE = "bpm";

    /**
     * Maps provider type strings to constants. The match ignores case, and a string that matches
     * no name gives UNKNOWN.
     */
    public enum BodyMetricDataType {

        STRESS("bodyEffort"),
        HEART_RATE("heartRate"),
        UNKNOWN("");

        private final String mStringName;

        private BodyMetricDataType(final String stringName) {
            mStringName = stringName;
        }

        public static BodyMetricDataType fromStringName(final String stringName) {
            for (BodyMetricDataType val : values()) {
                if (val.mStringName.equalsIgnoreCase(stringName)) {
                    return val;
                }
            }
            return UNKNOWN;
        }
    }

    private static final class Parameter {

        public static final String TIME = "time";
    }

    private final long mId;

    private final long mTime;

    private BodyMetricDataType mDataType;

    /**
     * This stays -1 when the type is missing or unknown, or when the JSON cannot be read. The
     * fetcher attaches only values above 0.
     */
    private int mDataValue = -1;

    private final SourceInfo mSourceInfo;

    private JSONObject mJsonDataValue;

    public BodyMetricsContent(Cursor c) {
        mId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        String typeStr = c.getString(c.getColumnIndex("type"));
        mTime = c.getLong(c.getColumnIndex("time"));
        // With a null type string, mDataType is left null and the value column is never read.
        if (typeStr != null) {
            String value = c.getString(c.getColumnIndex("value"));
            mDataType = BodyMetricDataType.fromStringName(typeStr);
            switch (mDataType) {
                case STRESS:
                    try {
                        // If parsing fails, mJsonDataValue stays null. If only the key lookup
                        // fails, the parsed object is kept but the value stays -1.
                        mJsonDataValue = new JSONObject(value);
                        // Stress rows read the integer under "stressBalance". For example,
                        // {"stressBalance":35} gives 35.
                        mDataValue = mJsonDataValue.getInt(VALUE_STRESS_BALANCE);
                    } catch (JSONException e) {
                        // Ignore
                    }
                    break;
                case HEART_RATE:
                    mDataType = BodyMetricDataType.HEART_RATE;
                    try {
                        mJsonDataValue = new JSONObject(value);
                        // Heart-rate rows read the integer under "bpm".
                        mDataValue = mJsonDataValue.getInt(VALUE_HEART_RATE);
                    } catch (JSONException e) {
                        // Ignore
                    }
                    break;
                default:
                    break;
            }
        }
        final String identity = c.getString(c.getColumnIndex("identity"));
        final String productName = c.getString(c.getColumnIndex("product_name"));
        // The source info comes from the row's own product name and identity, not from a fixed
        // device name.
        mSourceInfo = SourceInfo.createSmartbandSourceInfo(productName, identity);
    }

    public long getId() {
        return mId;
    }

    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    public long getTime() {
        return mTime;
    }

    public BodyMetricDataType getType() {
        return mDataType;
    }

    public int getValue() {
        return mDataValue;
    }

    @Override
    public String toString() {
        return "From smartband device (" + mSourceInfo + ") [" + mId + ":" + mTime + ","
                + mDataType + "," + mDataValue + "]";
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        final TimeZone tz = TimeZone.getDefault();
        // The offset is taken at the metric's own instant, so daylight saving in force at that
        // time is respected.
        int offset = tz.getOffset(mTime);
        final String time = TimestampFormatter.toIso8601(mTime, offset);
        jsonObj.putOpt(Parameter.TIME, time);
        // putOpt skips a null value, so when parsing failed only the time is written.
        jsonObj.putOpt(mDataType.mStringName, mJsonDataValue);
        return jsonObj;
    }
}
