package com.velnenor.lifelog.logger.location.api;

/**
 * Location providers, i.e. enable / disable if Google FLP is not available
 */
public enum LocationProviderType {
    /**
     * Tags connection changes so listeners know which provider reported them.
     */
    GOOGLE_FUSED, GOOGLE_FALLBACK
}
