/*
 * Builds Location values for the tests on a fixed base time: 2.5 s gives a time of base plus 2500
 * ms and an elapsed time of 2.5e9 ns.
 */
package com.velnenor.locationfilter;

/**
 * Makes location fixes for the tests: time in seconds from a base, elapsed time to match.
 */
public final class Fixes {
    private static final long BASE_MILLIS = 1500000000000L;

    private Fixes() {
    }

    public static Location fix(final double lat, final double lon, final float accuracy,
            final double seconds, final float speed) {
        return new Location("gps", lat, lon, 0, accuracy,
                BASE_MILLIS + (long) (seconds * 1000), (long) (seconds * 1e9), speed);
    }

    public static Location fix(final double lat, final double lon, final double seconds) {
        // Accuracy 10 m and speed 0.
        return fix(lat, lon, 10f, seconds, 0f);
    }
}
