package com.velnenor.locationfilter;

/**
 * Available location reliability scores
 */
public enum LocationReliabilityScore {
    /**
     * No locations
     * Used primarily for unfiltered locations when there are no good locations
     */
    NO,

    /**
     * Low, the location is probably a cell location
     */
    LOW,

    /**
     * Medium location reliability.
     * Could be a network or wifi location
     * May be cell if GPS hasn't been used yet for the session
     */
    MEDIUM,

    /**
     * The location is likely from a GPS
     */
    HIGH
}
