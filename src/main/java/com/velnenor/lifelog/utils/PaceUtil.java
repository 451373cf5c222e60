/*
 * Computes pace in seconds per meter, returning 0 unless both time and distance are positive.
 */
package com.velnenor.lifelog.utils;

public class PaceUtil {

    public static float calculatePace(float elapsedSeconds, float distanceMeters) {
        if (distanceMeters > 0 && elapsedSeconds > 0) {
            // For example, 300 seconds over 1000 meters gives 0.3.
            return elapsedSeconds / distanceMeters;
        }
        return 0;
    }

}
