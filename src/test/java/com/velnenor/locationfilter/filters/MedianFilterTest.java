package com.velnenor.locationfilter.filters;

import static com.velnenor.locationfilter.Fixes.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnenor.locationfilter.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MedianFilterTest {

    /** A walk north, one fix a second, with fixes at the given indices thrown 0.01 degrees east. */
    private static List<Location> walk(final int count, final int... jumps) {
        List<Location> walk = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double lon = 20.0;
            for (int j : jumps) {
                lon = j == i ? 20.01 : lon;
            }
            walk.add(fix(10.0 + i * 0.00001, lon, i));
        }
        return walk;
    }

    private static void assertSmoothed(final List<Location> in, final List<Location> out,
            final int... jumps) {
        assertEquals(in.size(), out.size());
        for (int j : jumps) {
            assertFalse(out.contains(in.get(j)));
        }
        for (int i = 1; i < out.size(); i++) {
            assertTrue(out.get(i - 1).getTimeMillis() <= out.get(i).getTimeMillis());
        }
    }

    @Test
    public void fiveWindowDropsASingleJump() {
        List<Location> in = walk(12, 5);
        List<Location> out = MedianFilter.filterLocations(in, MedianFilter.MediaFilterSize.FIVE);
        assertSmoothed(in, out, 5);
        // The first fix takes the second fix's speed.
        assertEquals(in.get(1).getSpeedFromLastLocation(), in.get(0).getSpeedFromLastLocation(), 0f);
    }

    @Test
    public void widerWindowsDropRepeatedJumps() {
        // Each jump and its return are fast, so four and six fast fixes sit close together.
        List<Location> in = walk(16, 6, 8);
        assertSmoothed(in, MedianFilter.filterLocations(in, MedianFilter.MediaFilterSize.NINE), 6, 8);
        in = walk(20, 8, 10, 12);
        assertSmoothed(in,
                MedianFilter.filterLocations(in, MedianFilter.MediaFilterSize.THIRTEEN), 8, 10, 12);
    }

    @Test
    public void listsTooShortForTheWindowComeBackUnchanged() {
        for (int count : new int[] {0, 1, 3}) {
            List<Location> in = walk(count);
            assertEquals(in, MedianFilter.filterLocations(in, MedianFilter.MediaFilterSize.FIVE));
        }
        List<Location> in = walk(7);
        assertEquals(in, MedianFilter.filterLocations(in, MedianFilter.MediaFilterSize.THIRTEEN));
    }
}
