package com.velnenor.lifelog.mapcompatibility.api;

import java.util.concurrent.TimeUnit;

/**
 * Configuration for location providers.
 *
 * <p>
 * The attributes below will affect power of location providers.
 * </p>
 */
public class LocationProviderConfiguration {

    private LocationProviderConfiguration() {
    }

    /**
     * Specifies whether the request should start with power saving mode or high
     * accuracy mode.
     */
    public enum BaiduMode {
        /** High accuracy mode */
        HIGH_ACCURACY(1),
        /** Power saving mode */
        HIGH_ACCURACY_POWER_SAVING(2),
        /** Balanced power/accuracy mode. */
        BALANCED_POWER_ACCURACY(16);

        /**
         * Returned unchanged by toInt(); the numbers are the codes given to the Baidu request.
         */
        private final int mMode;

        private BaiduMode(int mode) {
            mMode = mode;
        }

        /**
         * @return power mode in integer value.
         */
        public int toInt() {
            return mMode;
        }
    }

    /**
     * Smallest distance interval for location updates.
     */
    public enum Distance {
        /** Distance interval in meter. */
        GOOGLE_FUSED_POSITION_INTERVAL_METERS(5.0f);

        /**
         * Used as the smallest displacement, in meters, between fused location updates.
         */
        private final float mMeters;

        private Distance(float meters) {
            mMeters = meters;
        }

        /**
         * @return distance interval in meter.
         */
        public float toMeters() {
            return mMeters;
        }
    }

    /**
     * Specifies time gaps between location updates in milliseconds.
     */
    public enum Time {
        /** Desired interval for active location updates, in milliseconds. */
        GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY(TimeUnit.MINUTES.toMillis(1)),

        /**
         * Desired interval for active location updates in power saving mode, in
         * milliseconds.
         */
        GOOGLE_FUSED_POSITION_INTERVAL_POWER_SAVING_(TimeUnit.DAYS.toMillis(1)),

        /**
         * Explicitly set the fastest interval for location updates, in
         * milliseconds.
         */
        GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_HIGH_ACCURACY(TimeUnit.SECONDS
                .toMillis(30)),

        /**
         * Explicitly set the fastest interval for location updates in power
         * saving mode, in milliseconds.
         */
        GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_POWER_SAVING(TimeUnit.DAYS
                .toMillis(1)),

        /**
         * Interval time of fallback GPS request updates.
         */
        GOOGLE_FALLBACK_GPS_POSITION_INTERVAL(TimeUnit.SECONDS.toMillis(30)),

        /**
         * Timeout of fallback GPS use.
         */
        GOOGLE_FALLBACK_GPS_TIMEOUT(TimeUnit.MINUTES.toMillis(1)),

        /**
         * Interval of fallback GPS restart.
         */
        GOOGLE_FALLBACK_GPS_RESTART(TimeUnit.MINUTES.toMillis(2)),

        /**
         * Scan interval of Baidu location.
         */
        BAIDU_SCAN_INTERVAL(TimeUnit.MINUTES.toMillis(1)),

        /**
         * Timeout for suspending Baidu location.
         */
        BAIDU_SUSPEND_TIMEOUT(TimeUnit.MINUTES.toMillis(2)),

        /**
         * Interval of Baidu location restart.
         */
        BAIDU_RESTART(TimeUnit.MINUTES.toMillis(2));

        /**
         * The longest entry is one day, 86,400,000 ms, which fits in an int.
         */
        private final long mTime;

        private Time(long time) {
            mTime = time;
        }

        /**
         * @return time in milliseconds in integer.
         */
        public int toMillis() {
            // Narrows to int; it stays exact only up to Integer.MAX_VALUE ms, about 24.8 days, so
            // longer entries would overflow.
            return (int) mTime;
        }
    }
}
