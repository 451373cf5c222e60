/*
 * Groups the update intervals for the fused location provider as an enum. Each constant carries a
 * millisecond value built with TimeUnit and stored as a long, and toMillis hands it out as an int.
 * Each accuracy level has a regular interval and a fastest interval.
 */
package com.velnenor.lifelog.logger.location;

import java.util.concurrent.TimeUnit;

/**
 * Configuration of the providers and their default values.
 */
public class LocationProviderConfiguration {

    /**
     * The private constructor means the class cannot be instantiated; only the nested enum is
     * used.
     */
    private LocationProviderConfiguration() { }

    public static enum Time {
        /**
         * Update interval for high accuracy.
         */
        GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY(TimeUnit.SECONDS.toMillis(10)),
        /**
         * Update interval for medium accuracy.
         */
        GOOGLE_FUSED_POSITION_INTERVAL_MEDIUM_ACCURACY(TimeUnit.MINUTES.toMillis(1)),
        /**
         * Update about once per day to keep location.
         */
        GOOGLE_FUSED_POSITION_INTERVAL_POWER_SAVING_(TimeUnit.DAYS.toMillis(1)),
        /**
         * Fastest we may get positions from the google provider.
         */
        GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_MEDIUM_ACCURACY(TimeUnit.SECONDS.toMillis(30)),
        /**
         * Fastest we may get positions from the google provider.
         */
        GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_HIGH_ACCURACY(TimeUnit.SECONDS.toMillis(1)),
        /**
         * Fastest we may get positions from the google provider.
         */
        GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_POWER_SAVING(TimeUnit.DAYS.toMillis(1));

        private final long mTime;

        private Time(long time) {
            mTime = time;
        }

        /**
         * @return This time expressed in milliseconds.
         */
        public int toMillis() {
            // The narrowing cast is exact for every constant here. The largest, one day, is
            // 86400000 ms, well under Integer.MAX_VALUE (2147483647). Longer intervals added later
            // would have to stay under that limit.
            return (int)mTime;
        }
    }
}
