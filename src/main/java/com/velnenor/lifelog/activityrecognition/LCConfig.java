package com.velnenor.lifelog.activityrecognition;

/**
 * This class contains the configuration information for activity analysis.
 */
public class LCConfig {
    //! Flag of analysis priority.
    private LCRcgType mType;
    //! True: Steps analysis enabled.
    private boolean mAnalysisSteps;
    //! False: Frequency analysis enabled.
    private boolean mAnalysisFreq;
    //! True: Accelerometer is connected to engine.
    private boolean mUseAccel;
    //! True: Gyroscope is connected to engine.
    private boolean mUseGyro;
    //! True: Atmospheric pressure sensor is connected to engine.
    private boolean mUseAtom;

    /**
     * The type is null until setType is called; LCRcg_N is the enum's invalid marker.
     */
    public LCRcgType getType() {
        return mType;
    }

    public void setType(LCRcgType type) {
        this.mType = type;
    }

    /**
     * All flags default to false, so a new config enables no analysis and connects no sensor.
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

    public boolean isUseAccel() {
        return mUseAccel;
    }

    public void setUseAccel(boolean useAccel) {
        this.mUseAccel = useAccel;
    }

    public boolean isUseGyro() {
        return mUseGyro;
    }

    public void setUseGyro(boolean useGyro) {
        this.mUseGyro = useGyro;
    }

    /**
     * The accessors say Atmo while the field is named mUseAtom; both refer to the atmospheric
     * pressure sensor flag.
     */
    public boolean isUseAtmo() {
        return mUseAtom;
    }

    public void setUseAtmo(boolean useAtmo) {
        this.mUseAtom = useAtmo;
    }

}
