/*
 * Checks DBSCAN.buildClusters with EPS and a minimum of 3 on small sets of fixes: a dense group
 * with a far outlier, a pair too small to cluster, and a chain joined only through its middle.
 */
package com.velnenor.locationfilter.dbscan;

import static com.velnenor.locationfilter.Fixes.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velnenor.locationfilter.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBSCANTest {
    /**
     * Radius for every call; the fixes below sit 0.00005 or 0.00008 apart, inside it, or 0.01
     * apart, a hundred times outside it.
     */
    private static final double EPS = 0.0001;

    @Test
    public void denseFixesFormOneClusterAndFarFixIsNoise() {
        Location a = fix(10.0, 20.0, 0);
        Location b = fix(10.00005, 20.0, 1);
        Location far = fix(10.01, 20.0, 2);
        Location c = fix(10.0, 20.00005, 3);
        List<Cluster> clusters = DBSCAN.buildClusters(Arrays.asList(a, b, far, c), EPS, 3);
        assertEquals(1, clusters.size());
        // a comes first in input order and has both b and c within EPS.
        assertSame(a, clusters.get(0).getCoreLocation());
        List<Location> members = clusters.get(0).getLocations();
        assertEquals(3, members.size());
        assertTrue(members.containsAll(Arrays.asList(a, b, c)));
        assertFalse(members.contains(far));
    }

    @Test
    public void fewerNeighborsThanMinPointsMakeNoCluster() {
        List<Cluster> clusters = DBSCAN.buildClusters(
                Arrays.asList(fix(10.0, 20.0, 0), fix(10.00005, 20.0, 1)), EPS, 3);
        assertTrue(clusters.isEmpty());
    }

    @Test
    public void clusterGrowsThroughDensityReachableFixes() {
        // Each fix is within EPS of the next only, so the ends join through the middle.
        List<Location> chain = Arrays.asList(fix(10.0, 20.0, 0), fix(10.00008, 20.0, 1),
                fix(10.00016, 20.0, 2), fix(10.00024, 20.0, 3), fix(10.00032, 20.0, 4));
        // Steps of 0.00008 are within EPS but two steps, 0.00016, are not, so each end reaches
        // only its one neighbour.
        List<Cluster> clusters = DBSCAN.buildClusters(chain, EPS, 3);
        assertEquals(1, clusters.size());
        assertTrue(clusters.get(0).getLocations().containsAll(chain));
        assertEquals(chain.size(), clusters.get(0).getLocations().size());
    }
}
