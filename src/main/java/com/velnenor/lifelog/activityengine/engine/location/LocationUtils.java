package com.velnenor.lifelog.activityengine.engine.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for methods that perform operations on locations
 */
public class LocationUtils {

    /**
     * Return the total distance between the given locations.
     * The result will be summed up from the distances
     * between the locations in the given list.
     *
     * @param locations the locations to summarize.
     * @return total distance between the given locations.
     */
    public static float getTotalDistance(final List<LocationContent> locations) {

        // Null input or fewer than two locations returns 0.
        float totalDistance = 0;
        List<Location> locationList = new ArrayList<>();
        if (locations != null) {
            for (LocationContent location : locations) {
                locationList.add(location.getLocation());
            }
            // distanceBetween writes metres into distance[0], which is reused for each pair. Legs
            // are summed in list order: A→B 100 m and B→C 50 m give 150 m, not the straight A→C
            // distance.
            float[] distance = new float[1];
            for (int i = 0; i < locationList.size() - 1; i++) {
                Location firstLocation = locationList.get(i);
                Location secondLocation = locationList.get(i + 1);
                Location.distanceBetween(firstLocation.getLatitude(), firstLocation.getLongitude(),
                        secondLocation.getLatitude(), secondLocation.getLongitude(), distance);
                totalDistance += distance[0];
            }
        }
        return totalDistance;
    }

}
