package com.velnenor.lifelog.activityrecognition;

/**
 * This class describes the types of recognition priority
 */
public enum LCRcgType {
    //! The results will be output quickly. Sampling rate of sensor is recommended the rate less than 16 (Hz).
    LCRcg_Fast,
    //! The results will be output slowly. Sampling rate of sensor is recommended the rate over 16 (Hz).
    LCRcg_Precise,
    //! Invalid.
    LCRcg_N,

}
