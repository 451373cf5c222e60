/*
 * Timestamped BodyEffort record that keeps the time both as a server time string and as a long. It
 * converts between them through TimeUtils, either in the constructors or lazily in
 * getTimeStampLong. The stress getters fall back to the -1 sentinels when no BodyEffort is
 * present.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.utils.TimeUtils;

public class BodyEffortData {

    @SerializedName("bodyEffort")
    private BodyEffort mBodyEffort;

    @SerializedName("time")
    private String mTimeStamp;
    /**
     * -1 marks the long as not yet parsed; objects read by Gson fill only mTimeStamp and so start
     * in this state.
     */
    private long mTimeStampLong = -1L;

    public BodyEffortData() {

    }

    public BodyEffortData(long timeStampLong, int stressBalance, int displayStressIntensity) {
        mTimeStampLong = timeStampLong;
        mTimeStamp = TimeUtils.parseToServerTime(timeStampLong);
        mBodyEffort = new BodyEffort(stressBalance, displayStressIntensity);
    }

    public BodyEffortData(String timeStamp, int stressBalance, int displayStressIntensity) {
        mTimeStamp = timeStamp;
        mTimeStampLong = TimeUtils.parseTimestring(timeStamp);
        mBodyEffort = new BodyEffort(stressBalance, displayStressIntensity);
    }

    /**
     * Returns NO_STRESS_BALANCE_VALUE when mBodyEffort is null, as after the no-argument
     * constructor with no bodyEffort key; the other two getters follow the same pattern.
     */
    public int getStressBalance() {
        int sb = BodyEffort.NO_STRESS_BALANCE_VALUE;
        if (mBodyEffort != null) {
            sb = mBodyEffort.getStressBalance();
        }
        return sb;
    }

    public int getRelaxStressIntensity() {
        int rsi = BodyEffort.NO_STRESS_INTENSITY_VALUE;
        if (mBodyEffort != null) {
            rsi = mBodyEffort.getRelaxStressIntensity();
        }
        return rsi;
    }

    public int getDisplayStressIntensity() {
        int dsi = BodyEffort.NO_STRESS_INTENSITY_VALUE;
        if (mBodyEffort != null) {
            dsi = mBodyEffort.getDisplayStressIntensity();
        }
        return dsi;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public long getTimeStampLong() {
        // Parses once and caches the value; a negative result is not cached, so it is parsed again
        // on the next call.
        if (mTimeStampLong < 0L) {
            mTimeStampLong = TimeUtils.parseTimestring(mTimeStamp);
        }
        return mTimeStampLong;
    }
}
