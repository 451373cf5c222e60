package com.velnenor.locationfilter.accuracyfilter;

import com.velnenor.locationfilter.Location;

import java.util.ArrayList;
import java.util.List;

public class AccuracyFilter {

    /**
     * Filter out the locations that have accuracy larger than the lowAccuracyLimit.
     *
     * @param locationList List of locations
     * @param lowAccuracyLimit limit to filter
     * @return Returns the list of filtered value
     */
    public static List<Location> filterAccuracy(List<Location> locationList, int lowAccuracyLimit) {
        final List<Location> list = new ArrayList<Location>();
        for (Location location : locationList) {
            final float accuracy = location.getAccuracy();
            // The accuracy must be strictly below the limit. With a limit of 50, accuracy 49.9 is
            // kept and 50.0 is dropped.
            if (accuracy < lowAccuracyLimit) {
                list.add(location);
            }
        }
        return list;
    }

    /**
     * Filter out the locations that have non GPS values
     *
     * @param locationList List of locations
     * @return Returns the list of filtered value
     */
    public static List<Location> filterGPS(List<Location> locationList) {
        final List<Location> list = new ArrayList<Location>();
        for (Location location : locationList) {
            final float accuracy = location.getAccuracy();
            // Probably if the accuracy value is an integer, that indicates a GPS location.
            if ((accuracy - (int) accuracy) == 0) {
                list.add(location);
            }
        }
        return list;
    }
}
