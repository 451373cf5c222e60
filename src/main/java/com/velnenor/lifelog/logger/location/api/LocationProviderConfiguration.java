package com.velnenor.lifelog.logger.location.api;

import java.util.concurrent.TimeUnit;

/**
 * Common location settings (primarily for GoogleFLP)
 */
public class LocationProviderConfiguration {

    /**
     * Constants only; the private constructor blocks instantiation.
     */
    private LocationProviderConfiguration() {}

    public enum Time {

        // GOOGLE FLP High accuracy/power
        GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY(TimeUnit.SECONDS.toMillis(10)),
        // GOOGLE FLP Medium accuracy/power
        // retrieve power optimal positions every 1 minute and re-arrange every 30 sec at most
        GOOGLE_FUSED_POSITION_INTERVAL_MEDIUM_ACCURACY(TimeUnit.MINUTES.toMillis(1)),
        // GOOGLE FLP Low accuracy/power
        GOOGLE_FUSED_POSITION_INTERVAL_POWER_SAVING_(TimeUnit.DAYS.toMillis(1)),
        GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_MEDIUM_ACCURACY(TimeUnit.SECONDS.toMillis(30)),
        GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_HIGH_ACCURACY(TimeUnit.SECONDS.toMillis(1)),
        GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_POWER_SAVING(TimeUnit.DAYS.toMillis(1)),

        // GOOGLE Fallback GPS
        GOOGLE_FALLBACK_GPS_POSITION_INTERVAL(TimeUnit.SECONDS.toMillis(30)),
        GOOGLE_FALLBACK_GPS_TIMEOUT(TimeUnit.MINUTES.toMillis(1)),
        GOOGLE_FALLBACK_GPS_RESTART(TimeUnit.MINUTES.toMillis(2));

        private final long mTime;

        Time(long time) {
            mTime = time;
        }

        /**
         * Narrowing cast. The largest value, one day, is 86,400,000 ms and fits in an int;
         * anything over about 24.8 days would wrap.
         */
        public int toMillis() {
            return (int) mTime;
        }
    }
}
