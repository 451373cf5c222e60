/*
 * Runs hand-built lists of fixes through LocationFiltering.applyLocationFilters and checks three
 * things: which filters it chose, the reliability score it gave, and the times of the locations it
 * kept. Each test fills mFixes through fix() and reads the kept times back through times(). The
 * cases differ by the mix of fixes. Mostly good GPS fixes get the GPS provider filter and
 * clustering, scored HIGH. A few network fixes get clustering alone, scored LOW. Network fixes
 * spread over a long span get clustering and then the median filter, scored MEDIUM.
 */
package com.velnenor.lifelog.activityengine.rules;

import static org.junit.Assert.assertEquals;

import android.location.LocationManager;

import com.velnenor.lifelog.activityengine.engine.location.LocationContent;
import com.velnenor.lifelog.activityengine.engine.location.LocationFiltering;
import com.velnenor.locationfilter.FilterResult;
import com.velnenor.locationfilter.FilterType;
import com.velnenor.locationfilter.Location;
import com.velnenor.locationfilter.LocationReliabilityScore;
import com.velnenor.locationfilter.filters.MedianFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The filters a session's fixes go through, chosen by how many of them are good GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocationFilteringTest {

    /**
     * Base time that every fix time is offset from, so the expected times can be written as
     * offsets.
     */
    private static final long T = 1_500_000_000_000L;
    /**
     * A whole-number accuracy, so by the rule on NETWORK below these fixes do not count as network
     * fixes.
     */
    private static final float GPS = 8f;
    // A fractional accuracy marks a network fix.
    private static final float NETWORK = 20.5f;

    /**
     * Filled by fix() and handed whole to applyLocationFilters; JUnit makes a new instance for
     * each test, so every test starts with an empty list.
     */
    private final List<LocationContent> mFixes = new ArrayList<>();

    /**
     * The provider and longitude are always the same, so a fix differs only by latitude, accuracy
     * and time; the accuracy alone sets which kind of fix it is meant to be.
     */
    private void fix(double lat, float accuracy, long time) {
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(13.0);
        l.setAccuracy(accuracy);
        l.setTime(time);
        mFixes.add(new LocationContent(l));
    }

    /**
     * Turns the kept locations into their times, so one equality check covers both which fixes
     * survived and their order.
     */
    private static List<Long> times(FilterResult result) {
        List<Long> times = new ArrayList<>();
        for (Location l : result.getLocations()) {
            times.add(l.getTimeMillis());
        }
        return times;
    }

    @Test
    public void mostlyGoodGpsFixesAreKeptAloneAndTheirClustersCollapsed() {
        // Ten good GPS fixes, 0.01° of latitude (about 1.1 km) and 10 s apart, at T to T+90 000.
        for (int i = 0; i < 10; i++) {
            fix(55.0 + i * 0.01, GPS, T + i * 10_000L);
        }
        // Three more fixes at the first spot: with it, one cluster, kept as its first fix.
        for (int i = 1; i <= 3; i++) {
            // About 2 m apart from the first spot, timed at T+100 001 to T+100 003, so they come
            // after every other fix in time but still join its cluster.
            fix(55.0 + i * 0.00002, GPS, T + 100_000L + i);
        }
        // Two network fixes and one 800 m fix, interleaved in time with the GPS fixes; 13 of the
        // 16 fixes are good GPS ones, and none of these three is expected in the result.
        fix(55.5, NETWORK, T + 5_000L);
        fix(55.6, NETWORK, T + 15_000L);
        fix(56.0, 800f, T + 25_000L);

        FilterResult result = LocationFiltering.applyLocationFilters(mFixes);

        // The filters are listed in the order they ran: the provider filter first, then
        // clustering.
        assertEquals(Arrays.asList(FilterType.PROVIDER_GPS, FilterType.CLUSTER),
                result.getFilters());
        assertEquals(LocationReliabilityScore.HIGH, result.getLocationReliabilityScore());
        List<Long> expected = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            expected.add(T + i * 10_000L);
        }
        // Only the ten spread fixes remain: the three non-GPS ones are gone and the three near
        // duplicates collapsed into the fix at T.
        assertEquals(expected, times(result));
    }

    @Test
    public void fewNetworkFixesAreOnlyClusteredAndOneFixIsKeptPerTime() {
        for (int i = 0; i < 5; i++) {
            // For i from 0 to 3 the offsets are 0, 1, 2 and 3 minutes, and i = 4 reuses 3 minutes,
            // so latitudes 55.03 and 55.04 share the time T+180 000.
            fix(55.0 + i * 0.01, NETWORK, T + (i == 4 ? 3 : i) * 60_000L);
        }

        FilterResult result = LocationFiltering.applyLocationFilters(mFixes);

        assertEquals(Arrays.asList(FilterType.CLUSTER), result.getFilters());
        assertEquals(LocationReliabilityScore.LOW, result.getLocationReliabilityScore());
        // The shared time appears once, so only one fix is kept per time.
        assertEquals(Arrays.asList(T, T + 60_000L, T + 120_000L, T + 180_000L), times(result));
        // The kept fix at the shared time is the earlier one in the list (55.03), not 55.04.
        assertEquals(55.03, result.getLocations().get(3).getLatitude(), 1e-9);
    }

    @Test
    public void networkFixesOverMoreThanTwentyFourDaysAreSmoothedInTimeOrder() {
        // Three fixes at the start spot (one cluster, kept as its first fix and sorted back in
        // from the end of the list), then a fix every three days for 27 days.
        long threeDays = 3 * 24 * 3_600_000L;
        // The same fixes in the order the median filter should see them, with the start cluster
        // reduced to its first fix at T; latitude, longitude, accuracy and time match what fix()
        // stores.
        List<Location> inOrder = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Times T, T+1 and T+2, within 0.00004° of each other, so they form one cluster.
            fix(55.0 + i * 0.00002, NETWORK, T + i);
        }
        inOrder.add(new Location("gps", 55.0, 13.0, 0, NETWORK, T, 0, 0));
        // threeDays is 259 200 000 ms, so the last fix lies 30 days after T, beyond twenty-four
        // days.
        for (int i = 1; i <= 10; i++) {
            fix(55.0 + i * 0.01, NETWORK, T + i * threeDays);
            inOrder.add(new Location("gps", 55.0 + i * 0.01, 13.0, 0, NETWORK,
                    T + i * threeDays, 0, 0));
        }
        // The median filter's picks over the fixes in time order, one per time.
        List<Long> expected = new ArrayList<>();
        // The expected times come from running MedianFilter itself with size FIVE and dropping
        // repeated times, so the test checks the order and the choice of fixes rather than fixed
        // numbers.
        for (Location l : MedianFilter.filterLocations(inOrder, MedianFilter.MediaFilterSize.FIVE)) {
            if (!expected.contains(l.getTimeMillis())) {
                expected.add(l.getTimeMillis());
            }
        }

        FilterResult result = LocationFiltering.applyLocationFilters(mFixes);

        // Clustering runs before the median filter.
        assertEquals(Arrays.asList(FilterType.CLUSTER, FilterType.MEDIAN), result.getFilters());
        assertEquals(LocationReliabilityScore.MEDIUM, result.getLocationReliabilityScore());
        assertEquals(expected, times(result));
    }
}
