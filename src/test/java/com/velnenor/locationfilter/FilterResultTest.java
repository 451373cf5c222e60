/*
 * Checks FilterResult.Builder: built from unsorted fixes, it orders them by time, lists UNFILTERED
 * unless a filter type is added, and keeps the five highest reported and calculated speeds, though
 * five fixes give none at all.
 */
package com.velnenor.locationfilter;

import static com.velnenor.locationfilter.Fixes.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterResultTest {

    @Test
    public void buildSortsByTimeAndTakesTopFiveSpeeds() {
        List<Location> fixes = new ArrayList<>();
        // Seven fixes at 0 to 6 s, reporting speeds 1 to 7.
        for (int i = 0; i < 7; i++) {
            // About 11 m further each second, i+1 m/s reported.
            fixes.add(fix(10.0 + i * 0.0001, 20.0, 10f, i, i + 1));
        }
        // The last fix also jumps 0.001 deg east.
        fixes.get(6).setLongitude(20.001);
        // Reversed, so the build has to sort.
        Collections.reverse(fixes);
        FilterResult result = new FilterResult.Builder().setLocationList(fixes).build();

        assertEquals(Arrays.asList(FilterType.UNFILTERED), result.getFilters());
        for (int i = 1; i < 7; i++) {
            assertTrue(result.getLocations().get(i - 1).getTimeMillis()
                    < result.getLocations().get(i).getTimeMillis());
        }
        assertEquals(Arrays.asList(7f, 6f, 5f, 4f, 3f), result.getTopLocationSpeeds());
        List<Float> calculated = result.getTopCalculatedSpeeds();
        assertEquals(5, calculated.size());
        // The last step also moves about 109 m east, so it is the fastest.
        assertEquals(109.8f, calculated.get(0), 1f);
        // The fifth-highest is one of the plain 0.0001-degree steps, about 11.06 m in one second.
        assertEquals(11.06f, calculated.get(4), 0.1f);
    }

    @Test
    public void fiveOrFewerSpeedsGiveNoTopSpeeds() {
        List<Location> fixes = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            fixes.add(fix(10.0 + i * 0.0001, 20.0, 10f, i, i + 1));
        }
        FilterResult result = new FilterResult.Builder().addFilterType(FilterType.MEDIAN)
                .setLocationList(fixes).build();
        assertEquals(Arrays.asList(FilterType.MEDIAN), result.getFilters());
        // Five fixes give five reported speeds and four calculated ones, and both top lists stay
        // empty.
        assertTrue(result.getTopLocationSpeeds().isEmpty());
        assertTrue(result.getTopCalculatedSpeeds().isEmpty());
    }
}
