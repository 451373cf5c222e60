package com.velnenor.lifelog.activityrecognition;

/**
 * Class Definition of the LCParam.
 */
public class LCParam {
    //! Parameter information for activity analysis.
    private LCAnalysisInfo[] mInfo = new LCAnalysisInfo[2];

    /**
     * The array starts with two null slots. Both accessors copy only the array, so elements stay
     * shared, and null passes through.
     */
    public LCAnalysisInfo[] getInfo() {
        return mInfo != null ? mInfo.clone() : null;
    }

    public void setInfo(LCAnalysisInfo[] info) {
        if (info != null) {
            this.mInfo = info.clone();
        } else {
            this.mInfo = null;
        }
    }
}
