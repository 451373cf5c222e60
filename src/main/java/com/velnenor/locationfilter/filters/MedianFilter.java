package com.velnenor.locationfilter.filters;

import com.velnenor.locationfilter.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Median filter to smooth the location data
 */
public class MedianFilter {

    /**
     * Filter size selector.
     */
    public enum MediaFilterSize {
        FIVE,
        NINE,
        THIRTEEN
    }

    /**
     * Median filter with a selectable window size.
     *
     * The basic idea is to look at n-samples (5, 9 or 13) at a time, and to replace the
     * center value with the median in that window
     * You do this one value at the time by shifting the window.
     *
     * @param filterSize Median filter size.
     * @return Returns the list of filtered locations
     */
    public static List<Location> filterLocations(final List<Location> locations, final MediaFilterSize filterSize) {

        // Speeds are written onto the given Location objects, so the caller's locations are
        // changed.
        final int listSize = locations.size();
        // A list too short for the window's indices comes back unfiltered: five needs 4
        // locations, nine 6 and thirteen 8.
        if (listSize < 4 + 2 * filterSize.ordinal()) {
            return new ArrayList<>(locations);
        }
        float distance;
        long timeSpan;
        float speed;

        for (int i = 1; i < listSize; i++) {
            final Location locationT0 = locations.get(i - 1);
            final Location locationTn = locations.get(i);
            distance = locationT0.distanceTo(locationTn);
            // Elapsed realtime is preferred. A zero value falls back to wall-clock time, so 1500
            // ms becomes 1.5e9 ns.
            final long currentGetTimeNanos = locationTn.getElapsedRealtimeNanos() != 0
                    ? locationTn.getElapsedRealtimeNanos()
                    : TimeUnit.MILLISECONDS.toNanos(locationTn.getTimeMillis());
            final long previousGetTimeNanos = locationT0.getElapsedRealtimeNanos() != 0
                    ? locationT0.getElapsedRealtimeNanos()
                    : TimeUnit.MILLISECONDS.toNanos(locationT0.getTimeMillis());
            // The gap is in whole milliseconds, so speed is distance per millisecond: 30 over 1500
            // ms gives 0.02. A zero gap uses float division and yields Infinity or NaN, not an
            // exception.
            timeSpan = TimeUnit.NANOSECONDS.toMillis(currentGetTimeNanos - previousGetTimeNanos);
            speed = distance / timeSpan;
            locationTn.setSpeedFromLastLocation(speed);
        }
        // The first location does not have a speed, so let's copy the second one
        locations.get(0).setSpeedFromLastLocation(locations.get(1).getSpeedFromLastLocation());
        List<Location> filteredLocations;
        switch (filterSize) {
            case FIVE:
                filteredLocations = doFive(locations);
                break;
            case NINE:
                filteredLocations = doNine(locations);
                break;
            case THIRTEEN:
                filteredLocations = doThirteen(locations);
                break;
            // This branch is not reached for the current sizes. A null filterSize throws
            // NullPointerException at the length check.
            default:
                filteredLocations = doFive(locations);
        }
        return filteredLocations;
    }

    /**
     * Filter the locations with 5 size
     *
     * @param positions Locations to apply filter
     * @return Returns the list of filtered locations
     */
    private static List<Location> doFive(final List<Location> positions) {
        // Needs at least four positions; with fewer, pos_3 or pos_4 can point past the end of the
        // list.
        int pos_0, pos_1, pos_2, pos_3, pos_4;
        final List<Location> medianFilteredLocations = new ArrayList<>();
        final int listSize = positions.size();
        final Location windowList[] = new Location[5];
        // Each output entry is the input Location with the middle speed in its window. One
        // location can therefore appear several times and another not at all, while the output
        // keeps the input's length.
        for (int i = 0; i < listSize; i++) {

            // Indices of the window around the current position
            pos_0 = Math.max(0, i - 2);
            pos_1 = Math.max(0, i - 1);
            pos_2 = Math.min(i, Math.max(1, i));
            pos_3 = Math.min(i + 1, Math.max(2, Math.min(listSize - 1, i + 1)));
            pos_4 = Math.min(i + 2, Math.max(3, Math.min(listSize - 2, i + 2)));

            // Create a window of five values from our position
            windowList[0] = positions.get(pos_0);
            windowList[1] = positions.get(pos_1);
            windowList[2] = positions.get(pos_2);
            windowList[3] = positions.get(pos_3);
            windowList[4] = positions.get(pos_4);

            // Sort it based on speed
            Arrays.sort(windowList, new Comparator<Location>() {
                @Override
                public int compare(final Location location, final Location location2) {
                    // The sort key is the speed set by filterLocations, not the reported speed.
                    Float speed1 = new Float(location.getSpeedFromLastLocation());
                    Float speed2 = new Float(location2.getSpeedFromLastLocation());
                    return speed1.compareTo(speed2);
                }
            });

            // The value in position 2 is now the 'median' value - so use it:
            medianFilteredLocations.add(windowList[2]);
        }
        // sort the list, arrays should already be order, but just to make sure...
        final Location locations[] = medianFilteredLocations.toArray(new Location[0]);
        // Sorting by time puts repeated picks of the same location next to each other. Ties keep
        // their earlier order, since sorting objects with Arrays.sort is stable.
        Arrays.sort(locations, new Comparator<Location>() {
            @Override
            public int compare(final Location location, final Location location2) {
                final Long time1 = new Long(location.getTimeMillis());
                final Long time2 = new Long(location2.getTimeMillis());
                return time1.compareTo(time2);
            }
        });
        // A new ArrayList makes the result resizable, unlike the fixed-size Arrays.asList view.
        return new ArrayList<>(Arrays.asList(locations));

    }

    /**
     * Filter the locations with 9 size
     *
     * @param positions Locations to apply filter
     * @return Returns the list of filtered locations
     */
    private static List<Location> doNine(final List<Location> positions) {
        // Needs at least six positions; with fewer, the upper indices can pass the end of the
        // list.
        int pos_0, pos_1, pos_2, pos_3, pos_4, pos_5, pos_6, pos_7, pos_8;
        final List<Location> medianFilteredLocations = new ArrayList<>();
        final int listSize = positions.size();
        final Location windowList[] = new Location[9];
        for (int i = 0; i < listSize; i++) {

            // Indices of the window around the current position
            pos_0 = Math.max(0, i - 4);
            pos_1 = Math.max(0, i - 3);
            pos_2 = Math.max(0, i - 2);
            pos_3 = Math.max(0, i - 1);
            pos_4 = Math.min(i, Math.max(1, i));
            pos_5 = Math.min(i + 1, Math.max(2, Math.min(listSize - 1, i + 1)));
            pos_6 = Math.min(i + 2, Math.max(3, Math.min(listSize - 2, i + 2)));
            pos_7 = Math.min(i + 3, Math.max(4, Math.min(listSize - 3, i + 3)));
            pos_8 = Math.min(i + 4, Math.max(5, Math.min(listSize - 4, i + 4)));

            // Create a window of nine values from our position
            windowList[0] = positions.get(pos_0);
            windowList[1] = positions.get(pos_1);
            windowList[2] = positions.get(pos_2);
            windowList[3] = positions.get(pos_3);
            windowList[4] = positions.get(pos_4);
            windowList[5] = positions.get(pos_5);
            windowList[6] = positions.get(pos_6);
            windowList[7] = positions.get(pos_7);
            windowList[8] = positions.get(pos_8);

            // Sort it based on speed
            Arrays.sort(windowList, new Comparator<Location>() {
                @Override
                public int compare(final Location location, final Location location2) {
                    Float speed1 = new Float(location.getSpeedFromLastLocation());
                    Float speed2 = new Float(location2.getSpeedFromLastLocation());
                    return speed1.compareTo(speed2);
                }
            });

            // The value in position 4 is now the 'median' value - so use it:
            medianFilteredLocations.add(windowList[4]);
        }
        // sort the list, arrays should already be order, but just to make sure...
        final Location locations[] = medianFilteredLocations.toArray(new Location[0]);
        Arrays.sort(locations, new Comparator<Location>() {
            @Override
            public int compare(final Location location, final Location location2) {
                final Long time1 = new Long(location.getTimeMillis());
                final Long time2 = new Long(location2.getTimeMillis());
                return time1.compareTo(time2);
            }
        });
        return new ArrayList<>(Arrays.asList(locations));

    }

    /**
     * Filter the locations with 13 size
     *
     * @param positions Locations to apply filter
     * @return Returns the list of filtered locations
     */
    private static List<Location> doThirteen(final List<Location> positions) {
        // Needs at least eight positions; with fewer, the upper indices can pass the end of the
        // list.
        int pos_0, pos_1, pos_2, pos_3, pos_4, pos_5, pos_6, pos_7, pos_8, pos_9, pos_10, pos_11, pos_12;
        final List<Location> medianFilteredLocations = new ArrayList<>();
        final int listSize = positions.size();
        final Location windowList[] = new Location[13];
        for (int i = 0; i < listSize; i++) {

            // Indices of the window around the current position
            pos_0 = Math.max(0, i - 6);
            pos_1 = Math.max(0, i - 5);
            pos_2 = Math.max(0, i - 4);
            pos_3 = Math.max(0, i - 3);
            pos_4 = Math.max(0, i - 2);
            pos_5 = Math.max(0, i - 1);
            pos_6 = Math.min(i, Math.max(1, i));
            pos_7 = Math.min(i + 1, Math.max(2, Math.min(listSize - 1, i + 1)));
            pos_8 = Math.min(i + 2, Math.max(3, Math.min(listSize - 2, i + 2)));
            pos_9 = Math.min(i + 3, Math.max(4, Math.min(listSize - 3, i + 3)));
            pos_10 = Math.min(i + 4, Math.max(5, Math.min(listSize - 4, i + 4)));
            pos_11 = Math.min(i + 5, Math.max(6, Math.min(listSize - 5, i + 5)));
            pos_12 = Math.min(i + 6, Math.max(7, Math.min(listSize - 6, i + 6)));

            // Create a window of thirteen values from our position
            windowList[0] = positions.get(pos_0);
            windowList[1] = positions.get(pos_1);
            windowList[2] = positions.get(pos_2);
            windowList[3] = positions.get(pos_3);
            windowList[4] = positions.get(pos_4);
            windowList[5] = positions.get(pos_5);
            windowList[6] = positions.get(pos_6);
            windowList[7] = positions.get(pos_7);
            windowList[8] = positions.get(pos_8);
            windowList[9] = positions.get(pos_9);
            windowList[10] = positions.get(pos_10);
            windowList[11] = positions.get(pos_11);
            windowList[12] = positions.get(pos_12);

            // Sort it based on speed
            Arrays.sort(windowList, new Comparator<Location>() {
                @Override
                public int compare(final Location location, final Location location2) {
                    Float speed1 = new Float(location.getSpeedFromLastLocation());
                    Float speed2 = new Float(location2.getSpeedFromLastLocation());
                    return speed1.compareTo(speed2);
                }
            });

            // The value in position 6 is now the 'median' value - so use it:
            medianFilteredLocations.add(windowList[6]);
        }
        // sort the list, arrays should already be order, but just to make sure...
        final Location locations[] = medianFilteredLocations.toArray(new Location[0]);
        Arrays.sort(locations, new Comparator<Location>() {
            @Override
            public int compare(final Location location, final Location location2) {
                final Long time1 = new Long(location.getTimeMillis());
                final Long time2 = new Long(location2.getTimeMillis());
                return time1.compareTo(time2);
            }
        });
        return new ArrayList<>(Arrays.asList(locations));

    }
}
