package com.velnenor.lifelog.ui.map;

import android.location.Location;
import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * A delegation interface to handle map via Google API
 *
 */
public interface MapDelegate {
    /**
     * MapFactory.getMapFragment finds an existing map fragment by this tag. A map fragment added
     * under any other tag is not found, and a new MapFragment is created instead. Implementations
     * may ignore calls made before onMapLoaded, and addLocationMarker may then return null or ""
     * rather than a name.
     */
    String MAP_FRAGMENT_TAG = "MapFragment";

    /**
     * Clear map layer
     */
    void clear();

    /**
     * Add poly line to the map
     * @param polyLine location list for the points
     * @param width width of the lines
     * @param color color of the lines
     */
    void addPolyLine(List<String> polyLine, int width, int color);

    /**
     * Setup map click listener
     * @param locationTypes Map of all available location types
     * @param clickCallback The callback when a marker's info window is clicked
     */
    void setUpClickListener(Map<String, MapLocationType> locationTypes,
            InfoWindowClickCallback clickCallback);

    /**
     * Init camera for the map
     * @param handler A message handler
     * @param currentLocation Current location
     * @param zoomPitch Zoom pitch of the map
     */
    void initCamera(Handler handler, Location currentLocation, float zoomPitch);

    /**
     * Update viewpoint of the map
     * @param handler A message handler
     * @param currentLocation Current location
     * @param zoomPitch Zoom pitch of the map
     * @param cameraAnimationDuration Duration of animation in millisecond
     */
    void updateViewPoint(Handler handler, String currentLocation, float zoomPitch,
            final int cameraAnimationDuration);

    /**
     * Set enable all gestures
     * @param enabled enable or disable
     */
    void setAllGesturesEnabled(boolean enabled);

    /**
     * Add a custom markers to the map view
     * @param locationType Location type of the marker
     * @param isDefault Marker type is default or selected
     * @param anchor Anchor type of the marker
     * @return Location name
     */
    String addLocationMarker(MapLocationType locationType, boolean isDefault, float anchor);

    /**
     * Add a default marker to the map view
     * @param location Current location
     * @param title Fixed location name
     */
    void addDefaultMarker(String location, String title);

    /**
     * Set device screen size
     * @param width screen width
     * @param height screen height
     */
    void setScreenSize(int width, int height);
}
