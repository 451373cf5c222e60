package com.velnenor.locationfilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Container for the filter results
 */
public class FilterResult {
    /**
     * The getters hand out the builder's own lists, not copies, so every caller sees the same list
     * objects.
     */
    private final Builder mBuilder;

    private FilterResult(final Builder builder) {
        this.mBuilder = builder;
    }

    /**
     * @return The list of performed filters
     */
    public List<FilterType> getFilters() {
        return mBuilder.mFilterTypeList;
    }

    /**
     * @return The list of locations that remained after the filtering
     */
    public List<Location> getLocations() {
        return mBuilder.mLocations;
    }

    /**
     * The five highest speeds based on the calculated speed.
     *
     * @return The five largest speed values
     */
    public List<Float> getTopCalculatedSpeeds() {
        return mBuilder.mTopCalculatedSpeeds;
    }

    /**
     * The five highest speeds based on the reported speed.
     *
     * @return The five largest speed values
     */
    public List<Float> getTopLocationSpeeds() {
        return mBuilder.mTopLocationSpeeds;
    }

    /**
     * @return Score for the location reliability.
     */
    public LocationReliabilityScore getLocationReliabilityScore() {
        return mBuilder.mScore;
    }

    public static class Builder {
        private final List<FilterType> mFilterTypeList = new ArrayList<>();
        private List<Location> mLocations;
        private List<Float> mTopLocationSpeeds = new ArrayList<>();
        private List<Float> mTopCalculatedSpeeds = new ArrayList<>();
        private LocationReliabilityScore mScore = LocationReliabilityScore.NO;

        /**
         * Add a type of filter that has been performed.
         *
         * @param filterType The filter type
         */
        public Builder addFilterType(final FilterType filterType) {
            this.mFilterTypeList.add(filterType);
            return this;
        }

        /**
         * Set the list of locations that remains after filtering
         */
        public Builder setLocationList(final List<Location> locations) {
            this.mLocations = locations;
            return this;
        }

        /**
         * Set the location reliability score
         *
         * @param score The score
         */
        public Builder setLocationReliabilityScore(final LocationReliabilityScore score) {
            mScore = score;
            return this;
        }

        /**
         * build sorts the list given to setLocationList in place, so the caller's list is
         * reordered by time as well.
         */
        public FilterResult build() {
            // If filterTypeList is empty, that meens we have not applied any filter.
            if (mFilterTypeList.isEmpty()){
                // This guarantees getFilters never returns an empty list.
                mFilterTypeList.add(FilterType.UNFILTERED);
            }
            if (mLocations == null) {
                // With no locations, both top-speed lists stay empty.
                mLocations = new ArrayList<Location>();
            }
            // sort the list of location
            Collections.sort(mLocations, new Comparator<Location>() {
                @Override
                public int compare(final Location location, final Location location2) {
                    final Long time1 = new Long(location.getTimeMillis());
                    final Long time2 = new Long(location2.getTimeMillis());
                    return time1.compareTo(time2);
                }
            });
            // Speeds are taken after the sort because the calculated speeds pair each location
            // with the one before it in time.
            mTopLocationSpeeds = getTopLocationsSpeeds(mLocations);
            mTopCalculatedSpeeds = getTopCalculatedSpeeds(mLocations);
            return new FilterResult(this);
        }

        private List<Float> getTopLocationsSpeeds(final List<Location> locationList) {
            final List<Float> speedList = new ArrayList<>();
            final List<Float> topFiveSpeeds = new ArrayList<>();

            for (final Location location : locationList) {
                if (location.hasSpeed()){
                   speedList.add(location.getSpeed());
                }
            }
            if (!speedList.isEmpty()) {
                Collections.sort(speedList);
                final  int listSize = speedList.size();
                // Five values are taken only when more than five speeds exist, so five or fewer
                // give an empty list. With speeds 1 to 7 the result is [7, 6, 5, 4, 3], largest
                // first.
                if (listSize > 5) {
                    for(int n = 1; n <= 5; n++) {
                        topFiveSpeeds.add(speedList.get(listSize - n));
                    }
                }
            }
            return topFiveSpeeds;
        }

        private List<Float> getTopCalculatedSpeeds(final List<Location> locationList) {
            final List<Float> speedList = new ArrayList<>();
            final int listSize  = locationList.size();
            final List<Float> topFiveSpeeds = new ArrayList<>();
            float distance;
            float speed;
            long timeSpan;
            // Fewer than five locations give no calculated speeds.
            if (listSize >= 5) {
                for (int i = 1; i < listSize; i++) {

                    // Calculate speeds from the filtered list
                    final Location locationT0 = locationList.get(i - 1);
                    final Location locationTn = locationList.get(i);

                    distance = locationT0.distanceTo(locationTn);
                    // Elapsed nanoseconds are truncated to whole seconds, so a 2.9e9 ns gap
                    // becomes 2 s and a distance of 300 gives 150. Pairs less than a second apart
                    // give 0 and are skipped, which also keeps the division away from zero.
                    timeSpan = TimeUnit.NANOSECONDS.toSeconds(
                            locationTn.getElapsedRealtimeNanos()
                                   - locationT0.getElapsedRealtimeNanos());
                    if (timeSpan > 0) {
                        speed = distance / timeSpan;
                        speedList.add(speed);
                    }
                }
                if (!speedList.isEmpty()) {
                    Collections.sort(speedList);
                    final  int speedListSize = speedList.size();
                    if (speedListSize > 5) {
                        for(int n = 1; n <= 5; n++) {
                            topFiveSpeeds.add(speedList.get(speedListSize - n));
                        }
                    }
                }
            }
            return topFiveSpeeds;
        }
    }
}
