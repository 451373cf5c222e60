/*
 * Tests AccuracyFilter's static list filters: filterAccuracy drops any fix whose accuracy reaches
 * the limit, and filterGPS keeps only fixes whose accuracy is a whole number.
 */
package com.velnenor.locationfilter.accuracyfilter;

import static com.velnenor.locationfilter.Fixes.fix;
import static org.junit.Assert.assertEquals;

import com.velnenor.locationfilter.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccuracyFilterTest {

    @Test
    public void keepsOnlyFixesStrictlyBelowTheLimit() {
        Location good = fix(0, 0, 49.9f, 0, 0);
        // Exactly 50 is dropped, as is 800.
        Location atLimit = fix(0, 0, 50f, 1, 0);
        Location bad = fix(0, 0, 800f, 2, 0);
        assertEquals(Arrays.asList(good),
                AccuracyFilter.filterAccuracy(Arrays.asList(good, atLimit, bad), 50));
    }

    @Test
    public void gpsFilterKeepsWholeNumberAccuracies() {
        Location gps = fix(0, 0, 12f, 0, 0);
        // 25.5 has a fraction, so this fix is dropped.
        Location network = fix(0, 0, 25.5f, 1, 0);
        List<Location> kept = AccuracyFilter.filterGPS(Arrays.asList(gps, network));
        assertEquals(Arrays.asList(gps), kept);
    }
}
