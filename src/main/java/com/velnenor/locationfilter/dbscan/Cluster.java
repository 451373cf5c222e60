/*
 * Collects locations in the order they are added, for one cluster. DBSCAN.expandCluster adds the
 * seed location first, so getCoreLocation returns that seed, or null while the cluster is still
 * empty.
 */
package com.velnenor.locationfilter.dbscan;

import com.velnenor.locationfilter.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for a cluster of locations
 */
public class Cluster {

    private final List<Location> mLocations = new ArrayList<Location>();

    @Override
    public String toString() {
        String poss = "";
        for (final Location pos : mLocations) {
            poss += " " + pos.getLatitude() + "," + pos.getLongitude() + " ";
        }
        return "Cluster: " + hashCode() + "size: " + mLocations.size() + " positions: " + poss;
    }

    public void addLocation(final Location position) {
        mLocations.add(position);
    }

    public List<Location> getLocations() {
        // Returns a new list, so a caller that changes it does not change this cluster.
        return new ArrayList<Location>(mLocations);
    }

    public Location getCoreLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(0);
    }
}
