/*
 * Declares the map operations each map implementation offers: markers, default markers and
 * polylines from String positions, camera setup and view-point updates through a Handler, gesture
 * toggling and clearing. Click handling takes a type lookup map and an InfoWindowClickCallback.
 */
package com.velnenor.lifelog.mapcompability;

import android.location.Location;
import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * Map operations shared by the map implementations.
 */
public interface MapDelegate {
    public static final String MAP_FRAGMENT_TAG = "MapFragment";

    void setScreenSize(int width, int height);

    String addLocationMarker(MapLocationType type, boolean animate, float hue);

    void updateViewPoint(final Handler aHandler, final String cameraPosition,
                         final float range, final int mapHeight);

    void initCamera(Handler handler, Location center, float boundAreaSize);

    void setAllGesturesEnabled(final boolean enabled);

    /**
     * The String-keyed MapLocationType map has the same type as the one the callback's picker
     * method takes.
     */
    void setUpClickListener(final Map<String, MapLocationType> typeHash,
                            final InfoWindowClickCallback callback);

    void addDefaultMarker(String position, String title);

    void addPolyLine(List<String> position, int color, int width);

    void clear();
}
