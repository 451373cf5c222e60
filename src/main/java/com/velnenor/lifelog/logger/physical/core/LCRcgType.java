package com.velnenor.lifelog.logger.physical.core;

public enum LCRcgType {
    LCRcg_Fast,         ///< using sensor framework event as triggers.
    LCRcg_Precise,       ///< using LC_ACC_ANALYSIS timer as trigger
    /**
     * LCRcg_N has ordinal 2, the number of types declared before it.
     */
    LCRcg_N
}
