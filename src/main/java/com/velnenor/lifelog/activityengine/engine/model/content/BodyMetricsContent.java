package com.velnenor.lifelog.activityengine.engine.model.content;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a body metric content such as Heart Rate or Stress.
 */
@SuppressWarnings("javadoc")
public class BodyMetricsContent implements SessionContent {

    private static final String VALUE_HEART_RATE = "bpm";
    private static final String VALUE_STRESS_BALANCE = "stressBalance";

    /**
     * Marks a missing value. getValue returns it when the JSON cannot be parsed, lacks the
     * expected key, or the type is UNKNOWN.
     */
    private static final int NO_DATA = -1;

    /**
     * Enum types for different Body metric data types.
     */
    public enum BodyMetricDataType {
        /**
         * Stress data type.
         */
        STRESS("bodyEffort"),
        /**
         * Heart Rate data type.
         */
        HEART_RATE("heartRate"),
        /**
         * Unknown data type.
         */
        UNKNOWN("");

        private final String mStringName;

        /**
         * mStringName is both the accepted input name and the JSON key written by toJSONObject.
         */
        BodyMetricDataType(String stringName) {
            mStringName = stringName;
        }

        /**
         * Returns a BodyMetricDataType from a string name.
         *
         * @param name a string name of the data type. "heartRate" or "bodyEffort"
         * @return the data type or UNKNOWN if value was not found.
         **/
        public static BodyMetricDataType fromStringName(String name) {
            // Matching ignores case. Null or unrecognized names fall back to UNKNOWN rather than
            // returning null.
            for (BodyMetricDataType value : values()) {
                if (value.mStringName.equalsIgnoreCase(name)) {
                    return value;
                }
            }

            return UNKNOWN;
        }

    }

    private final long mId;
    private final SourceInfo mSourceInfo;
    private final long mTime;
    private BodyMetricDataType mDataType;
    private int mDataValue = NO_DATA;
    private JSONObject mJsonDataValue;

    /**
     * Creates a Body Metric object with the specified variables.
     *
     * @param id Id of the metric.
     * @param dataType the type of data to store. heartRate or bodyEffort.
     * @param jsonString the json string with the actual data to store. For example, "{stressBalance:78}".
     * @param time the time when the measurement intake was made.
     * @param identity Identity of the device.
     * @param deviceName name of the device.
     **/
    public BodyMetricsContent(
            long id,
            String dataType,
            String jsonString,
            long time,
            String identity,
            String deviceName
    ) {
        mId = id;
        mTime = time;
        mDataType = BodyMetricDataType.fromStringName(dataType);

        JSONObject json;

        switch (mDataType) {
            case HEART_RATE:
                mDataType = BodyMetricDataType.HEART_RATE;
                try {
                    // The parsed object is stored before the key is read. If the key is missing,
                    // the raw JSON is still serialized, but the value stays NO_DATA.
                    json = new JSONObject(jsonString);
                    mJsonDataValue = json;
                    // getInt throws JSONException when the key is missing or not numeric. That
                    // exception is caught below.
                    mDataValue = json.getInt(VALUE_HEART_RATE);
                } catch (JSONException e) {
                    // the value stays NO_DATA
                }
                break;
            case STRESS:
                try {
                    json = new JSONObject(jsonString);
                    mJsonDataValue = json;
                    mDataValue = json.getInt(VALUE_STRESS_BALANCE);
                } catch (JSONException e) {
                    // the value stays NO_DATA
                }
                break;
            case UNKNOWN:
            default:
                // For UNKNOWN, no JSON is kept, so toJSONObject writes only the time.
                break;
        }

        // Every metric is attributed to a connected SWR12 device, whatever the data type.
        mSourceInfo = SourceInfo.createConnectedDeviceSourceInfo(
                deviceName,
                identity,
                SourceInfo.ConnectedDeviceType.SWR12
        );
    }

    /**
     * @return long The id of this metric
     **/
    public long getId() {
        return mId;
    }

    /**
     * @return SourceInfo the information about the device the measurement was gathered from.
     **/
    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    /**
     * @return time the exact time the metric was produced
     **/
    public long getTime() {
        return mTime;
    }

    /**
     * The data type or UNKNOWN if the type was not recognised.
     *
     * @return BodyMetricDataType the type of the metric.
     **/
    public BodyMetricDataType getType() {
        return mDataType;
    }

    /**
     * The value or -1 if no value exists.
     *
     * @return the value recorded. Note that negative value may exist and only -1 is reserved.
     **/
    public int getValue() {
        return mDataValue;
    }

    @Override
    public String toString() {
        return "From smartband device (" + mSourceInfo + ") [" + mId + ":" + mTime + "," + mDataType
                + "," + mDataValue + "]";
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // Unlike the other contents, the offset is computed at serialization time from the current
        // default time zone, not at construction.
        int timeOffset = TimeZone.getDefault().getOffset(mTime);
        jsonObj.putOpt(Parameter.TIME, TimestampFormatter.toIso8601(mTime, timeOffset));
        // For UNKNOWN, the key is empty and the value is null, so putOpt adds nothing.
        jsonObj.putOpt(mDataType.mStringName, mJsonDataValue);
        return jsonObj;
    }

    private static final class Parameter {
        public static final String TIME = "time";
    }
}
