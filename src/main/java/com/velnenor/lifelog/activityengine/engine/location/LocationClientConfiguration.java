package com.velnenor.lifelog.activityengine.engine.location;

import java.util.concurrent.TimeUnit;

/**
 * Class for storing configuration parameters for the LocationClient. Gathered the parameters in one
 * place, so it is easy to understand the set up of the LocationClient.
 */
public class LocationClientConfiguration {

    private LocationClientConfiguration() {
        // Hide constructor, constant class
    }

    /**
     * All values are in milliseconds, for example LOW_PREFERRED_INTERVAL is 3600000.
     */
    public enum Time {

        /**
         * This will be the preferred interval that we get location updates with, although we might receive some
         * location updates before this time.
         */
        HIGH_PREFERRED_INTERVAL(TimeUnit.SECONDS.toMillis(10)),

        /**
         * The fastest interval at which location updates are delivered.
         */
        HIGH_FASTEST_INTERVAL(TimeUnit.SECONDS.toMillis(1)),

        /**
         * This will be the preferred interval that we get location updates with, although we might receive some
         * location updates before this time.
         */
        MEDIUM_PREFERRED_INTERVAL(TimeUnit.SECONDS.toMillis(30)),

        /**
         * The fastest interval at which location updates are delivered.
         */
        MEDIUM_FASTEST_INTERVAL(TimeUnit.SECONDS.toMillis(10)),

        /**
         * This will be the preferred interval that we get location updates with, although we might receive some
         * location updates before this time.
         */
        LOW_PREFERRED_INTERVAL(TimeUnit.HOURS.toMillis(1));

        private final long mTime;

        Time(final long time) {
            mTime = time;
        }

        /**
         * Returns this interval in milliseconds
         *
         * @return the time in milliseconds
         */
        public int toMillis() {
            // Narrowed to int. The largest value, 3600000, fits, but any interval longer than
            // about 24.8 days (Integer.MAX_VALUE ms) would overflow.
            return (int) mTime;
        }
    }

}
