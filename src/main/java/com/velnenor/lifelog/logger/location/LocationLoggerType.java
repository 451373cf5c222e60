package com.velnenor.lifelog.logger.location;

/**
 * Possible type values of Location logging.
 */
public enum LocationLoggerType {

    /**
     * Hybrid Location logging.
     */
    HYBRID_LOCATION,

    /**
     * Fused Location logging.
     */
    FUSED_LOCATION,

    /**
     * Fallback Location logging with GPS or Network.
     */
    FALLBACK_LOCATION,

    /**
     * Baidu Location logging.
     */
    BAIDU_LOCATION

}
