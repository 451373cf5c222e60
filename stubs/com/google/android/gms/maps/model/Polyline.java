// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline: a line on a map,
// holding a copy of the options it was added with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String mId;
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final boolean mClickable;
    private final List<Polyline> mOwner;

    /** Made by the map, which lists it in owner until it is removed. */
    public Polyline(String id, PolylineOptions options, List<Polyline> owner) {
        mId = id;
        mPoints = new ArrayList<>(options.getPoints());
        mWidth = options.getWidth();
        mColor = options.getColor();
        mClickable = options.isClickable();
        mOwner = owner;
    }

    public String getId() {
        return mId;
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
