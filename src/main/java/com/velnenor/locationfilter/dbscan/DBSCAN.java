/*
 * Groups locations into density clusters by plain Euclidean distance on latitude and longitude
 * degrees. buildClusters wraps each location in a LocationContainer, and the visited and added
 * flags on those containers are shared across the whole run. Each unvisited location with at least
 * minPoints neighbors within eps, itself included, seeds a new cluster, which expandCluster then
 * grows from a work list. Locations that never join a cluster are not returned.
 */
package com.velnenor.locationfilter.dbscan;

import com.velnenor.locationfilter.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Density based clustering algorithm.
 */
public class DBSCAN {

    /**
     * eps       Distance "unit"
     * minPoints Minimal number of points for the cluster
     */
    public static List<Cluster> buildClusters(final List<Location> locations, final double eps,
            final int minPoints) {
        final List<Cluster> clusterr = new ArrayList<Cluster>();
        final List<LocationContainer> containers = new ArrayList<LocationContainer>();
        for (final Location l : locations) {
            containers.add(new LocationContainer(l));
        }
        for (final LocationContainer pos : containers) {
            if (pos.isVisited()) {
                continue;
            }
            pos.setVisited(true);

            // all the surrounding positions (within the distance)
            final List<LocationContainer> neighbors = getNeighbors(pos, containers, eps);
            // The count includes the location itself, so a minPoints of 1 makes every unvisited
            // location a seed. A location below the threshold stays visited but can still join a
            // later cluster as someone's neighbor.
            if (neighbors.size() >= minPoints) {
                // if points which sounding this location are enough to fulfill a cluster =>
                // create new cluster and proceed:
                final Cluster cluster = new Cluster();
                clusterr.add(cluster);
                expandCluster(pos, containers, neighbors, cluster, eps, minPoints);
            }
        }
        return clusterr;
    }

    private static List<LocationContainer> getNeighbors(final LocationContainer container,
            final List<LocationContainer> all, final double epsilon) {
        final List<LocationContainer> result = new ArrayList<LocationContainer>();
        // all positions, the position itself included (distance 0):
        for (final LocationContainer l : all) {
            if (calcDistance(container, l) <= epsilon) {
                result.add(l);
            }
        }
        return result;
    }

    private static double calcDistance(final LocationContainer g1, final LocationContainer g2) {
        // Distance is in degrees, not meters, so eps must be given in degrees: points 0.003 apart
        // in latitude and 0.004 apart in longitude are 0.005 apart.
        return Math.hypot(g1.getLocation().getLatitude() - g2.getLocation().getLatitude(),
                g1.getLocation().getLongitude() - g2.getLocation().getLongitude());

    }

    // expand a cluster
    private static void expandCluster(final LocationContainer container,
            final List<LocationContainer> all, final List<LocationContainer> neighbors,
            final Cluster cluster, final double epsilon, final int minPoints) {
        cluster.addLocation(container.getLocation());
        container.setAdded(true);
        container.setCore(true);

        // neighbors is the list built in buildClusters, used here as a stack that grows while it
        // drains. This loop leaves it empty.
        while (!neighbors.isEmpty()) {
            final LocationContainer n = neighbors.get(neighbors.size() - 1);
            neighbors.remove(neighbors.size() - 1);

            if (!n.isVisited()) {
                n.setVisited(true);
                final List<LocationContainer> neighbors2 = getNeighbors(n, all, epsilon);
                if (neighbors2.size() >= minPoints) {
                    // n has enough neighbors, let's add his positions.
                    for (final LocationContainer n2 : neighbors2) {
                        // contains uses LocationContainer.equals, so a container with the same
                        // coordinates as one already queued is skipped.
                        if (!neighbors.contains(n2)) {
                            neighbors.add(n2);
                        }
                    }
                }
            }
            if (!n.isAdded()) {
                cluster.addLocation(n.getLocation());
                n.setAdded(true);
            }
        }
    }
}
