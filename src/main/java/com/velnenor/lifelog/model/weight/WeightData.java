/*
 * A weight entry exchanged as JSON through Gson, with the server keys set by @SerializedName. The
 * three-argument constructor is for posting a new value and takes source and source type from
 * WeightConstants. The long-timestamp constructor converts the time with
 * TimeUtils.parseToServerTime and leaves source, source type and message null.
 */
package com.velnenor.lifelog.model.weight;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * Weight data structure.
 */
public class WeightData {

    // CHECKSTYLE.OFF: MissingJavadocMethod

    @SerializedName("timestamp")
    @Expose
    private String mTimestamp;

    @SerializedName("weight")
    @Expose
    private float mWeight;

    @SerializedName("source")
    @Expose
    private String mSource;

    @SerializedName("source_type")
    @Expose
    private String mSourceType;

    @SerializedName("message")
    @Expose
    private String mMessage;

    /**
     * Constructor used when posting a new weight value.
     *
     * @param timestamp
     * @param weight
     * @param message
     */
    public WeightData(String timestamp, float weight, String message) {
        mTimestamp = timestamp;
        mWeight = weight;
        mMessage = message;
        // These two fields have no setters, so this constructor is the only place they are set
        // outside Gson.
        mSource = WeightConstants.WEIGHT_SOURCE;
        mSourceType = WeightConstants.WEIGHT_SOURCE_TYPE;
    }

    public WeightData(long timeStampLong, float weight) {
        // Turns the long time into the server's string timestamp form before storing it.
        mTimestamp = TimeUtils.parseToServerTime(timeStampLong);
        mWeight = weight;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public float getWeight() {
        return mWeight;
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String msg) {
        mMessage = msg;
    }

    // CHECKSTYLE.ON

}
