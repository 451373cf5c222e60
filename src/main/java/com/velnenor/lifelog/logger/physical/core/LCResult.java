package com.velnenor.lifelog.logger.physical.core;

/**
 * Result delivered through LCCallBack.onLCChanged.
 */
public class LCResult
{
    /**
     * Timestamp is in nanoseconds but held as a double.
     */
    private double   mTimestamp;  ///< timestamp when sensor is acquired [ns]
    private int      mActivity;   ///< activity classification. should update on each LCSensorEvent notification.
    private float    mFreq;       ///< frequency. typically, use triggered by every analysis_timer_duration[sec].
    /**
     * Steps are updated only when the analysis timer triggers, not on every event.
     */
    private long     mSteps;      ///< Steps. it will be calculated in triggered LC_ACC_ANALYSIS timer.
    private LCRcgType mType;      ///< LCRcgType, Information on recognition

    public double getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(double timestamp) {
        mTimestamp = timestamp;
    }

    public int getActivity() {
        return mActivity;
    }

    public void setActivity(int activity) {
        mActivity = activity;
    }

    public float getFreq() {
        return mFreq;
    }

    public void setFreq(float freq) {
        mFreq = freq;
    }

    public long getSteps() {
        return mSteps;
    }

    public void setSteps(long steps) {
        mSteps = steps;
    }

    public LCRcgType getType() {
        return mType;
    }

    public void setType(LCRcgType type) {
        mType = type;
    }
}
