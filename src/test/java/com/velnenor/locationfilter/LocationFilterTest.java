/*
 * Tests LocationFilter_1 and LocationFilter_3 on fixes along one meridian. LocationFilter_1
 * returns the first fix as its update and the second as its prediction, then predicts from the
 * velocity those two give and corrects toward each new fix. A fix less than a second after the
 * last, or a second fix at the same time, leaves its state alone. LocationFilter_3 carries its
 * estimated speed into the next prediction.
 */
package com.velnenor.locationfilter;

import static com.velnenor.locationfilter.Fixes.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {

    @Test
    public void firstTwoFixesSeedThenFilterPredictsAndCorrects() {
        LocationFilter_1 filter = new LocationFilter_1();
        Location first = fix(10.0, 20.0, 0);
        // The very same object comes back, not a copy.
        assertSame(first, filter.filter(first).getUpdated());
        Location second = fix(10.0002, 20.0, 2);
        assertSame(second, filter.filter(second).getPredicted());

        // Seeded velocity 0.0001 deg/s: two seconds on, the prediction is 10.0004.
        Location third = fix(10.0010, 20.0, 4);
        FilterPair pair = filter.filter(third);
        assertEquals(10.0004, pair.getPredicted().getLatitude(), 1e-9);
        assertEquals(20.0, pair.getPredicted().getLongitude(), 1e-9);
        // The first covariance is large next to a 10 m fix, so the update follows the fix.
        assertEquals(10.0010, pair.getUpdated().getLatitude(), 1e-6);
        // The corrected fix keeps the new fix's time and accuracy.
        assertEquals(third.getTimeMillis(), pair.getUpdated().getTimeMillis());
        assertEquals(third.getAccuracy(), pair.getUpdated().getAccuracy(), 0f);
    }

    @Test
    public void fixUnderOneSecondAfterTheLastIsPassedThrough() {
        LocationFilter_1 filter = new LocationFilter_1();
        filter.filter(fix(10.0, 20.0, 0));
        filter.filter(fix(10.0002, 20.0, 2));
        // Half a second after the 2 s fix, so both halves of the pair are the raw fix.
        FilterPair pair = filter.filter(fix(10.0100, 20.0, 2.5));
        assertEquals(10.0100, pair.getPredicted().getLatitude(), 0);
        assertEquals(10.0100, pair.getUpdated().getLatitude(), 0);
        // The skipped fix left the state alone: the next prediction still runs from the second.
        assertEquals(10.0004, filter.filter(fix(10.0004, 20.0, 4)).getPredicted().getLatitude(), 1e-9);
    }

    @Test
    public void secondFixAtTheSameTimeDoesNotSeedTheFilter() {
        LocationFilter_1 filter = new LocationFilter_1();
        filter.filter(fix(10.0, 20.0, 0));
        // At the same time as the first, so no time has elapsed and nothing is seeded.
        filter.filter(fix(10.0, 20.0, 0));
        // The next fix seeds from the first one instead: 0.0001 deg/s, so 10.0004 at 4 s.
        filter.filter(fix(10.0002, 20.0, 2));
        assertEquals(10.0004, filter.filter(fix(10.0010, 20.0, 4)).getPredicted().getLatitude(), 1e-9);
    }

    @Test
    public void speedFilterCarriesTheMovementForward() {
        LocationFilter_3 filter = new LocationFilter_3();
        filter.filter(fix(10.0, 20.0, 0));
        // Gain 0.5 puts the first update halfway, 10.0005, and its speed at 0.0005 deg/s forward.
        filter.filter(fix(10.001, 20.0, 1));
        // So the prediction reaches 10.001 and a fix standing there is kept.
        assertEquals(10.001, filter.filter(fix(10.001, 20.0, 2)).getUpdated().getLatitude(), 1e-9);
    }
}
