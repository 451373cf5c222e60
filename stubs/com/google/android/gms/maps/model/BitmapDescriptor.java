// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: the image
// of a marker, here the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** The drawable resource of the image. */
    public int getResourceId() {
        // The public BitmapDescriptor exposes no getter for its image.
        return mResourceId;
    }
}
