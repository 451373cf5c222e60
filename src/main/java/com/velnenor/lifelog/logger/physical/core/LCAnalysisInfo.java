package com.velnenor.lifelog.logger.physical.core;

/**
 * Per-analysis settings. LCParam holds an array of these. Until set, the flags are false and the
 * latency is 0.
 */
public class LCAnalysisInfo
{
    private boolean     mEnable;             ///< enable flag for analysys.
    private boolean     mAnalysisSteps;      ///< enable flag for analysys_step. false  is magnitude analysis, true is average peak to peak of hill and bottom (walking and running analysis)
    private boolean     mAnalysisFreq;       ///< enable flag for analysys_freq. false  is cross count analysis, true is fft based (fast fourier transform) analysis (walking and running analysis)
    /**
     * Latency is in seconds.
     */
    private float       mLatency;            ///< latency time in seconds when LCSensorEvent should be notified.
    /**
     * The getter and setter names differ from the field name, as in isUsingAtmo for mUsingAtom.
     * Callers use the accessor names.
     */
    private boolean     mUsingAccel;         ///< enable flag for accelerometer. below bits are required. (LP_ACCEL, LP_GRAVITY, GP_GYROSCOPE) or (LP_ACCEL_UNCALIBRATED)
    private boolean     mUsingGyro;          ///< enable flag for gyro. below bits are required. (LP_ACCEL, LP_GRAVITY, GP_GYROSCOPE) or (LP_ACCEL_UNCALIBRATED)
    private boolean     mUsingAtom;          ///< enable flag for atmosphere. below bit are required. (LP_PRESSURE)


    public boolean isEnable() {
        return mEnable;
    }
    public void setEnable(boolean enable) {
        mEnable = enable;
    }
    public boolean isAnalysis_Steps() {
        return mAnalysisSteps;
    }
    public void setAnalysis_Steps(boolean analysisSteps) {
        mAnalysisSteps = analysisSteps;
    }
    public boolean isAnalysis_Freq() {
        return mAnalysisFreq;
    }
    public void setAnalysis_Freq(boolean analysisFreq) {
        mAnalysisFreq = analysisFreq;
    }
    public float getLatency() {
        return mLatency;
    }
    public void setLatency(float latency) {
        mLatency = latency;
    }
    public boolean isUsingAccel() {
        return mUsingAccel;
    }
    public void setUsingAccel(boolean usingAccel) {
        mUsingAccel = usingAccel;
    }
    public boolean isUsingGyro() {
        return mUsingGyro;
    }
    public void setUsingGyro(boolean usingGyro) {
        mUsingGyro = usingGyro;
    }
    public boolean isUsingAtmo() {
        return mUsingAtom;
    }
    public void setUsingAtmo(boolean usingAtom) {
        mUsingAtom = usingAtom;
    }
}
