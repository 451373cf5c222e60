/*
 * Mutable holder for one set of analysis settings: an enable flag, switches for step and frequency
 * analysis, a latency, and which sensors are used. There is no validation, and fields start at
 * Java's false and zero.
 */
package com.velnenor.lifelog.activityrecognition;

/**
 * Class Definition of the LCAnalysisInfo.
 */
public class LCAnalysisInfo {
    //! Valid/Invalid of analysis of calculation parameter.
    private boolean mEnable;
    //! True: Steps analysis enabled.
    private boolean mAnalysisSteps;
    //! False: Frequency analysis enabled.
    private boolean mAnalysisFreq;
    //! Latency of analysis to preserve data of accelerometer (0: Default).
    private float mLatency;
    private boolean mUsingAccel;
    private boolean mUsingGyro;
    /**
     * Backs isUsingAtmo and setUsingAtmo despite the different spelling.
     */
    private boolean mUsingAtom;


    /**
     * Returns false until setEnable(true) is called.
     */
    public boolean isEnable() {
        return mEnable;
    }
    public void setEnable(boolean enable) {
        this.mEnable = enable;
    }
    /**
     * The underscore accessor names match those in LCConfig.
     */
    public boolean isAnalysis_Steps() {
        return mAnalysisSteps;
    }
    public void setAnalysis_Steps(boolean analysis_Steps) {
        this.mAnalysisSteps = analysis_Steps;
    }
    public boolean isAnalysis_Freq() {
        return mAnalysisFreq;
    }
    public void setAnalysis_Freq(boolean analysis_Freq) {
        this.mAnalysisFreq = analysis_Freq;
    }
    public float getLatency() {
        return mLatency;
    }
    /**
     * Stored as given, with no range check.
     */
    public void setLatency(float latency) {
        this.mLatency = latency;
    }
    public boolean isUsingAccel() {
        return mUsingAccel;
    }
    public void setUsingAccel(boolean usingAccel) {
        this.mUsingAccel = usingAccel;
    }
    public boolean isUsingGyro() {
        return mUsingGyro;
    }
    public void setUsingGyro(boolean usingGyro) {
        this.mUsingGyro = usingGyro;
    }
    public boolean isUsingAtmo() {
        return mUsingAtom;
    }
    public void setUsingAtmo(boolean usingAtmo) {
        this.mUsingAtom = usingAtmo;
    }
}
