package com.velnenor.lifelog.logger.physical.core;

/**
 * Configuration passed to SetConfig. The type stays null until setType is called, and all flags
 * start false.
 */
public class LCConfig
{
    /**
     * Chooses whether analysis is triggered by sensor framework events (LCRcg_Fast) or by a timer
     * (LCRcg_Precise).
     */
    private LCRcgType   mType;                ///< analysis type.
    private boolean     mAnalysisSteps;       ///< enable flag for analysys_step. false  is magnitude analysis, true is average peak to peak of hill and bottom (walking and running analysis)
    private boolean     mAnalysisFreq;        ///< enable flag for analysys_freq. false  is cross count analysis, true is fft based (fast fourier transform) analysis (walking and running analysis)
    private boolean     mUseAccel;            ///< enable flag for accelerometer. below bits are required. (LP_ACCEL, LP_GRAVITY, GP_GYROSCOPE) or (LP_ACCEL_UNCALIBRATED)
    private boolean     mUseGyro;             ///< enable flag for gyro. below bits are required. (LP_ACCEL, LP_GRAVITY, GP_GYROSCOPE) or (LP_ACCEL_UNCALIBRATED)
    private boolean     mUseAtom;             ///< enable flag for atmosphere. below bit are required. (LP_PRESSURE)

    public LCRcgType getType() {
        return mType;
    }
    public void setType(LCRcgType type) {
        mType = type;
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
    public boolean isUseAccel() {
        return mUseAccel;
    }
    public void setUseAccel(boolean useAccel) {
        mUseAccel = useAccel;
    }
    public boolean isUseGyro() {
        return mUseGyro;
    }
    public void setUseGyro(boolean useGyro) {
        mUseGyro = useGyro;
    }
    public boolean isUseAtmo() {
        return mUseAtom;
    }
    public void setUseAtmo(boolean useAtom) {
        mUseAtom = useAtom;
    }
}
