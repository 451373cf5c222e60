// Stand-in for Google Play services' com.google.android.gms.maps.Projection: the part of the earth
// the map shows with its current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap mMap;

    Projection(GoogleMap map) {
        mMap = map;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(mMap.visibleBounds());
    }
}
