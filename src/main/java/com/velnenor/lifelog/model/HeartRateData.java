package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * Model representing the {@link HeartRateData} class
 */
public class HeartRateData {

    /**
     * -1 means not parsed yet; getTimeStampLong() fills it lazily from the string.
     */
    private long mTimeStampLong = -1;

    @SerializedName("time")
    private String mTimeStamp;

    @SerializedName("heartRate")
    private HeartRate mHeartRate;

    /**
     * Starts with a no-reading placeholder. After deserialization the field can still become null,
     * which is why getHeartRateBPM checks for it.
     */
    public HeartRateData() {
        mHeartRate = new HeartRate(HeartRate.NO_HRBPM);
    }

    /**
     * Constructor for when using the HeartRate class as a local model used between this client and
     * the Service
     *
     * @param timeStampLong
     * @param heartRateBPM
     */
    public HeartRateData(long timeStampLong, int heartRateBPM) {
        mTimeStampLong = timeStampLong;
        // The string form is derived from the long, so both fields describe the same instant.
        mTimeStamp = TimeUtils.parseToServerTime(timeStampLong);
        mHeartRate = new HeartRate(heartRateBPM);
    }

    /**
     * Constructor for when using the HeartRate class as a local model used between this client and
     * the Service
     *
     * @param timeStamp
     * @param heartRateBPM
     */
    public HeartRateData(String timeStamp, int heartRateBPM) {
        mTimeStamp = timeStamp;
        mTimeStampLong = TimeUtils.parseTimestring(timeStamp);
        mHeartRate = new HeartRate(heartRateBPM);
    }


    /**
     * Gets the heart rate in BPM, or {@link HeartRate#NO_HRBPM} if there is none
     *
     * @return
     */
    public int getHeartRateBPM() {
        int res = HeartRate.NO_HRBPM;
        if (mHeartRate != null) {
            res = mHeartRate.getBPM();
        }
        return res;
    }

    /**
     * Gets the timestamp as String in UTC
     *
     * @return
     */
    public String getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Gets the timestamp as the long presentation in local-time
     *
     * @return
     */
    public long getTimeStampLong() {
        // Any negative value counts as not parsed; the parsed result is cached for later calls.
        if (mTimeStampLong < 0) {
            mTimeStampLong = TimeUtils.parseTimestring(mTimeStamp);
        }
        return mTimeStampLong;
    }
}
