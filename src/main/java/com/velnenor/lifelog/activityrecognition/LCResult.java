package com.velnenor.lifelog.activityrecognition;

/**
 * This class contains  activity analysis results.
 */
public class LCResult {
    //! Timestamp of occurring this event. (Unit second)
    private double mTimestamp;
    //! Recognized activity.
    private int mActivity;
    //! Calculation results of frequency. Updated every 60s.
    private float mFreq;
    //! Calculation results of steps. Updated every analysis term.
    private long mSteps;
    //! Calculation parameter of this results.
    private LCRcgType mType;


    /**
     * Seconds as a double; SonyActivityEngineClient truncates it to whole seconds before
     * converting to milliseconds.
     */
    public double getTimestamp() {
        return mTimestamp;
    }
    public void setTimestamp(double time) {
        this.mTimestamp = time;
    }
    /**
     * This is a packed code; PhysicalActivityUtils reads only its low six bits.
     */
    public int getActivity() {
        return mActivity;
    }
    public void setActivity(int activity) {
        this.mActivity = activity;
    }
    public float getFreq() {
        return mFreq;
    }
    public void setFreq(float freq) {
        this.mFreq = freq;
    }
    public long getSteps() {
        return mSteps;
    }
    public void setSteps(long steps) {
        this.mSteps = steps;
    }
    public LCRcgType getType() {
        return mType;
    }
    public void setType(LCRcgType type) {
        this.mType = type;
    }
}
