package com.velnenor.lifelog.activityengine.engine.location;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.locationfilter.FilterResult;
import com.velnenor.locationfilter.FilterType;
import com.velnenor.locationfilter.Location;
import com.velnenor.locationfilter.LocationReliabilityScore;
import com.velnenor.locationfilter.accuracyfilter.AccuracyFilter;
import com.velnenor.locationfilter.dbscan.Cluster;
import com.velnenor.locationfilter.dbscan.DBSCAN;
import com.velnenor.locationfilter.filters.MedianFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Include code for filtering a list of {@link LocationContent}. Filters can s.a. be;
 * DBSCAN for clustering, median filter...
 */
public class LocationFiltering {

    /**
     * The max distance for values to be regarded as the same location. A location that
     * have an error less than this value will be clustered into one. (radius)
     */
    private static final double EPS = 0.0001;

    /**
     * The minimum points required to create a cluster
     */
    private static final int MIN_PTS = 3;

    /**
     * How many locations that is reasonable to require for running the
     * median filter on the locations.
     */
    private static final int NBR_OF_REQUIRED_LOCATIONS_FOR_FIVE = 10;

    /**
     * The number of GPS locations that must be exceeded to use only the GPS locations.
     */
    private static final int MIN_LOCATIONS_TO_SKIP_NETWORK_PROVIDER = 9;

    /**
     * This is the relevant part of how many locations from GPS that needs to be
     * reasonably good for us not to handle network locations.
     */
    private static final int FACTOR_TO_SKIP_LOW_ACCURACY = 2;

    /**
     * Accuracy limit above which locations are filtered out.
     */
    private static final int LOW_ACCURACY_LIMIT = 500;

    private static final int MEDIAN_FILTER_RATION = 2;

    /**
     * Clean a list of locations and return the result.
     *
     * @param locationContentList list of {@link LocationContent} to filter
     * @return the filter result containing the filtered locations and the applied filters.
     */
    public static FilterResult applyLocationFilters(final List<LocationContent> locationContentList) {
        List<Location> locations;
        FilterResult.Builder builder = new FilterResult.Builder();
        FilterResult result;
        // An empty input yields a result with no list, filter types or reliability score set.
        if (!locationContentList.isEmpty()) {
            Logger.d(LogcatCategory.LOCATION, "Filter locations, size: " + locationContentList.size());
            locations = getLocationsFromSessionContent(locationContentList);
            // Drops fixes whose accuracy is worse than 500, in the units of Location.getAccuracy
            // (metres), before the GPS share is measured.
            locations = AccuracyFilter.filterAccuracy(locations, LOW_ACCURACY_LIMIT);
            List<Location> goodLocations = AccuracyFilter.filterGPS(locations);
            Logger.d(LogcatCategory.LOCATION, "Size of accuracy-filtered locations: " + goodLocations.size());
            // GPS-only needs more than 9 GPS fixes making up over half of the remaining fixes. 10
            // of 19 passes (20 > 19); 10 of 20 fails (20 > 20 is false).
            if (goodLocations.size() > MIN_LOCATIONS_TO_SKIP_NETWORK_PROVIDER
                    && goodLocations.size() * FACTOR_TO_SKIP_LOW_ACCURACY > locations.size()) {
                builder.addFilterType(FilterType.PROVIDER_GPS);
                locations = goodLocations;
                // If the gps locations are good enough then run the clustering now
                locations = applyClustering(locations, EPS, MIN_PTS);
                builder.addFilterType(FilterType.CLUSTER);
                Logger.d(LogcatCategory.LOCATION, "Size of clustered good locations: "
                        + locations.size());
                builder.setLocationReliabilityScore(LocationReliabilityScore.HIGH);
            } else {
                // Clusters the whole accuracy-filtered list, network fixes included.
                locations = applyClustering(locations, EPS, MIN_PTS);
                Logger.d(LogcatCategory.LOCATION, "Size of clustered bad locations: "
                        + locations.size() + " running median filter");
                // If gps locations are not good enough, run clustering after filtering out low accuracy
                builder.addFilterType(FilterType.CLUSTER);
                // A size-five median needs at least 10 clustered points. With fewer, the list
                // stays unsmoothed and scores LOW.
                if (locations.size() >= NBR_OF_REQUIRED_LOCATIONS_FOR_FIVE) {
                    builder.addFilterType(FilterType.MEDIAN);
                    locations = MedianFilter.filterLocations(locations,
                            MedianFilter.MediaFilterSize.FIVE);
                    builder.setLocationReliabilityScore(LocationReliabilityScore.MEDIUM);
                } else {
                    Logger.d(LogcatCategory.LOCATION, "Too few locations for the Median filter");
                    builder.setLocationReliabilityScore(LocationReliabilityScore.LOW);
                }
            }
            // Edits the list in place, so it runs on the final list just before building.
            removeDuplicates(locations);
            builder.setLocationList(locations);
            result = builder.build();
        } else {
            Logger.d(LogcatCategory.LOCATION, "Location list was empty, returning empty list");
            result = builder.build();
        }

        return result;
    }

    /**
     * Remove any potential duplicates (by timestamp.) from the input list.
     *
     * @param locationList the input list
     */
    private static void removeDuplicates(final List<Location> locationList) {
        // Iterates a copy, because removing from the list being iterated would throw
        // ConcurrentModificationException. The first fix for each timestamp is kept; the contains
        // lookup makes this O(n²).
        final List<Location> tmpList = new ArrayList<>(locationList);
        final List<Long> existingTimestamps = new ArrayList<>();

        for (final Location location : tmpList) {
            long timestamp = location.getTimeMillis();
            if (existingTimestamps.contains(timestamp)) {
                locationList.remove(location);
            } else {
                existingTimestamps.add(timestamp);
            }
        }
    }

    /**
     * Get a list of {@link com.velnenor.locationfilter.Location} objects from a list that
     * consists of {@link LocationContent} which represent references to instances of the
     * Location class.
     *
     * @param locationContentList the list to get the locations from
     * @return return a list that contains only Location objects
     */
    private static List<com.velnenor.locationfilter.Location> getLocationsFromSessionContent(
            final List<LocationContent> locationContentList) {
        List<com.velnenor.locationfilter.Location> locations = new ArrayList<>();
        for (final LocationContent locationContent : locationContentList) {
            android.location.Location location = locationContent.getLocation();
            // Bearing and extras are not carried over; the argument order is provider, latitude,
            // longitude, altitude, accuracy, time, elapsed nanos, speed.
            locations.add(new com.velnenor.locationfilter.Location(location.getProvider(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    location.getAccuracy(),
                    location.getTime(),
                    location.getElapsedRealtimeNanos(),
                    location.getSpeed()));
        }
        return locations;
    }

    /**
     * Get a list of {@link LocationContent} from a list of
     * {@link com.velnenor.locationfilter.Location} objects.
     *
     * @param locations the list to get the {@link com.velnenor.locationfilter.Location} objects from
     * @return list that is containing a new {@link LocationContent} from all
     *          objects inside the previous list
     */
    public static List<LocationContent> getSessionContentFromLocations(
            final List<com.velnenor.locationfilter.Location> locations) {
        List<LocationContent> locationContentList = new ArrayList<>();
        for (final com.velnenor.locationfilter.Location filteredLocation : locations) {
            // Bearing and extras are lost. Each new LocationContent takes the current time-zone
            // offset, not the original one.
            final android.location.Location location = new android.location.Location(filteredLocation.getProvider());
            location.setLatitude(filteredLocation.getLatitude());
            location.setLongitude(filteredLocation.getLongitude());
            location.setAltitude(filteredLocation.getAltitude());
            location.setSpeed(filteredLocation.getSpeed());
            location.setAccuracy(filteredLocation.getAccuracy());
            location.setTime(filteredLocation.getTimeMillis());
            location.setElapsedRealtimeNanos(filteredLocation.getElapsedRealtimeNanos());
            LocationContent locationContent = new LocationContent(location);
            locationContentList.add(locationContent);
        }
        return locationContentList;
    }

    /**
     * Apply a clustering algorithm on the list of supplied {@link com.velnenor.locationfilter.Location}.
     * This method uses the DBSCAN algorithm to cluster locations.
     *
     * @param locations list of {@link com.velnenor.locationfilter.Location} objects to reduce
     * @return a new list, sorted by time, with every cluster replaced by its core location
     */
    private static List<com.velnenor.locationfilter.Location> applyClustering(
            final List<com.velnenor.locationfilter.Location> locations,
            final double eps, final int minPts) {
        // Each cluster collapses to its core location; points outside any cluster pass through
        // unchanged.
        List<Cluster> clusters = DBSCAN.buildClusters(locations, eps, minPts);
        List<com.velnenor.locationfilter.Location> clusterCenters = new ArrayList<>();
        List<com.velnenor.locationfilter.Location> locationsInClusters = new ArrayList<>();
        for (Cluster cluster : clusters) {
            clusterCenters.add(cluster.getCoreLocation());
            locationsInClusters.addAll(cluster.getLocations());
        }
        List<com.velnenor.locationfilter.Location> remainingLocations = new ArrayList<>(locations);
        for (com.velnenor.locationfilter.Location clusteredLocation : locationsInClusters) {
            remainingLocations.remove(clusteredLocation);
        }
        remainingLocations.addAll(clusterCenters);
        // Sorted by time ascending; a cluster's position comes from its core location's time.
        Collections.sort(remainingLocations, new Comparator<com.velnenor.locationfilter.Location>() {
            @Override
            public int compare(final com.velnenor.locationfilter.Location lhs,
                               final com.velnenor.locationfilter.Location rhs) {
                return Long.compare(lhs.getTimeMillis(), rhs.getTimeMillis());
            }
        });
        return remainingLocations;
    }
}
