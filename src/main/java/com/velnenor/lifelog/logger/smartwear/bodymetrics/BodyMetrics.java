package com.velnenor.lifelog.logger.smartwear.bodymetrics;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;

public class BodyMetrics {
    private long mId;
    private long mTime;

    private String mType;
    private String mValue;

    private DeviceInfo mDeviceInfo;
    private Timestamp mTimestamp;

    /**
     * Only the device info is created here. Id and time stay 0, type and value stay null, and the
     * timestamp is null.
     */
    public BodyMetrics() {
        mDeviceInfo = new DeviceInfo();
    }

    /**
     * A missing _id or time leaves that field at 0. Value, type, identity and product name may
     * each be null.
     */
    public BodyMetrics(ContentValues values){
        Long id = values.getAsLong("_id");
        if(id != null){
            mId = id;
        }

        Long time = values.getAsLong("time");
        if(time != null){
            mTime = time;
        }

        mValue = values.getAsString("value");
        mType = values.getAsString("type");

        String identity = values.getAsString("identity");
        String productName = values.getAsString("product_name");
        mDeviceInfo = new DeviceInfo(identity, productName);
        // Built once from the constructor's time. A later setTime changes getTime but not this
        // Timestamp.
        mTimestamp = new Timestamp(mTime, 0);
    }

    /**
     * Get id of the BodyMetrics.
     */
    public long getId() {
        return mId;
    }

    /**
     * Get DeviceInfo of the BodyMetrics.
     */
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * Return Timestamp.
     */
    public Timestamp getTimestamp() {
       return mTimestamp;
    }

    /**
     * Return timestamp.
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Set the timestamp of the body metric measurement.
     */
    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Get The type of body metrics measurement .
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the type of the body metric measurement.
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Get value of the body metric measurement.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Set value of the body metrics measurement.
     */
    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public String toString(){
        // Format is "[id:time,type,value]", for example "[5:1000,t,v]".
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(mId).append(":").append(mTime)
          .append(",").append(mType).append(",").append(mValue)
          .append("]");
        return sb.toString();
    }
}
