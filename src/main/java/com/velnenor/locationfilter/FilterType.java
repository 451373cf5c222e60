package com.velnenor.locationfilter;

/**
 * Filter selection enum.
 */
public enum FilterType {
    /**
     * No filter. Just send the locations as they arrived.
     */
    UNFILTERED,

    /**
     * Median filter.
     */
    MEDIAN,

    /**
     * Cluster algorithm
     */
    CLUSTER,

    /**
     * Kalman Filter.
     */
    KALMAN,

    /**
     * Only GPS locations
     */
    PROVIDER_GPS,
}
