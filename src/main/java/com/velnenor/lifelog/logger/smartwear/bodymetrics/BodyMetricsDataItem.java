package com.velnenor.lifelog.logger.smartwear.bodymetrics;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;

/**
 * Represents a single bodymetrics log item.
 */
public class BodyMetricsDataItem {
    private Timestamp mTimestamp;
    private SourceInfo mSourceInfo;
    private long mId;
    private long mTime;
    private String mType;
    private String mValue;

    /**
     * Constructor that creates {@link BodyMetricsDataItem} with data given as parameter.
     * @param values containing bodymetrics data.
     */
    public BodyMetricsDataItem(ContentValues values) {
        // A missing _id or time leaves the field at 0.
        Long id = values.getAsLong("_id");
        if (id != null) {
            mId = id;
        }

        Long time = values.getAsLong("time");
        if (time != null) {
            mTime = time;
        }

        // Expected to be a JSON object string; BodyMetricsLog.toJSONObject parses it.
        mValue = values.getAsString("value");

        mType = values.getAsString("type");

        String identity = values.getAsString("identity");

        String productName = values.getAsString("product_name");

        // Identity and product name may be null; they are passed on as read.
        mSourceInfo = SourceInfo.createSmartbandSourceInfo(productName, identity);

        // Start time is fixed to mTime here with end 0. A later setTime does not change this
        // Timestamp.
        mTimestamp = new Timestamp(mTime, 0);
    }

    /**
     * Constructor that creates {@link BodyMetricsDataItem} with unknown source info
     * and a timestamp with start and end time set to 0.
     */
    public BodyMetricsDataItem() {
        mSourceInfo = SourceInfo.createUnknownSmartbandSourceInfo();
        // mTime is still 0 here, so start and end are both 0.
        mTimestamp = new Timestamp(mTime, 0);
    }

    /**
     * Return the id of the log item.
     * @return id represented as long.
     */
    public long getId() {
        return mId;
    }

    /**
     * Return the source info of the data item.
     * @return mSourceInfo the object.
     */
    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    /**
     * Return the timestamp of the data item.
     * @return mTimestamp the object.
     */
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    /**
     * Return the time value of the data item.
     * @return mTime the value.
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Set the time value of the data item.
     * @param time value.
     */
    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Return the type value of the data item.
     * @return mType the object.
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the type value of the data item.
     * @param type value.
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Return the bodymetrics value of the data item.
     * @return mValue represented as JSON string.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Set the value of the data item.
     * @param value of the item represented as JSON string.
     */
    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        // Example output: "[7:1000,steps,{...}]" for id 7, time 1000 and type steps.
        return "[" + mId + ":" + mTime + "," + mType + "," + mValue + "]";
    }
}
