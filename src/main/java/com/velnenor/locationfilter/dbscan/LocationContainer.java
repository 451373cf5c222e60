/*
 * Wraps one location with the flags DBSCAN reads and writes during a run. Visited means its
 * neighbors have been searched, added means it already belongs to a cluster, and core is set for
 * the location that seeds a cluster.
 */
package com.velnenor.locationfilter.dbscan;

import com.velnenor.locationfilter.Location;

/**
 * Container for the location
 */
public class LocationContainer {
    private boolean mIsCore;
    private final Location mLocation;
    private boolean mVisited;
    private boolean mAdded;

    public LocationContainer(final Location position) {
        this.mLocation = position;
    }

    public Location getLocation() {
        return mLocation;
    }

    public boolean isVisited() {
        return mVisited;
    }

    public void setVisited(final boolean visited) {
        mVisited = visited;
    }

    public boolean isAdded() {
        return mAdded;
    }

    public void setAdded(final boolean added) {
        this.mAdded = added;
    }

    public void setCore(final boolean core) {
        this.mIsCore = core;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean retValue = false;
        if (obj instanceof LocationContainer) {
            final LocationContainer c = (LocationContainer) obj;
            // Equality compares only latitude and longitude with exact ==, so readings at the same
            // point count as equal even if their time or accuracy differs.
            if (c.mLocation.getLatitude() == this.mLocation.getLatitude()
                    && c.mLocation.getLongitude() == this.mLocation.getLongitude()) {
                retValue = true;
            }
        }
        return retValue;
    }
}
