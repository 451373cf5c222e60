// Stand-in for Google Play services' com.google.android.gms.location.LocationAvailability.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + mAvailable + "]";
    }
}
