/*
 * Holds an array of LCAnalysisInfo that starts as two null slots.
 */
package com.velnenor.lifelog.logger.physical.core;

public class LCParam
{
    private LCAnalysisInfo mInfo[];

    public LCParam() {
        mInfo = new LCAnalysisInfo[2]; // array size is A_NUM

    }

    public LCAnalysisInfo[] getInfo() {
        return mInfo != null ? mInfo.clone() : null;
    }
    public void setInfo(LCAnalysisInfo[] info) {
        if (info != null) {
            // Only the array is copied, so the caller and this object still share the
            // LCAnalysisInfo elements.
            mInfo = info.clone();
        } else {
            mInfo = null;
        }
    }
}
