// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion: the part of
// the earth the map shows.
package com.google.android.gms.maps.model;

/**
 * Only the bounds are held, while the public class also has four corner points.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
