package com.velnenor.lifelog.mapcompatibility.api;

import android.location.Location;
import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * Interface which map providers such as Google Map and Baidu Map should implement.
 */
public interface MapDelegate {

    /**
     * The tag that map fragment uses.
     */
    public static final String MAP_FRAGMENT_TAG = "MapFragment";

    /**
     * Initialize a map used by this delegate. This should be run mainly in a UI
     * thread, since it contains animations.
     *
     * @param hanlder A handler which is used to run a color effect on a marker.
     * @param lastKnownLocation The last known location including the country
     *            and the locale.
     * @param initialZoom The initial zoom factor to set to the map.
     */
    public void initCamera(Handler hanlder,
            Location lastKnownLocation, float initialZoom);

    /**
     * Sets the screen size for this delegate.
     *
     * @param width The width of the screen.
     * @param height The height of the screen.
     */
    public void setScreenSize(int width, int height);

    /**
     * Add a default marker for the location.
     *
     * @param source The source of the location. This will have a format of
     *            "latitude,longitude".
     * @param title The title of the location.
     */
    public void addDefaultMarker(String source, String title);

    /**
     * Add a location marker for location. This will also set a TAG for the
     * marker, which should be the location string. The marker shall have a pre
     * defined icon on it. If the user later wishes to change to a new icon,
     * this can be done by calling addLocationMarker method with same locationType.
     *
     * @param locationType Contains information about the location
     * @param isDefault Marker type is default or selected
     * @param anchor Anchor type of the marker
     *
     * @return The id of the inserted location marker.
     */
    String addLocationMarker(MapLocationType locationType, boolean isDefault, float anchor);

    /**
     * Sets a click listener to be run for the markers linked to the
     * markerToLocationType.
     *
     * @param markerToLocationType A map linking each marker to its location
     *            type.
     * @param infoWindowCallback The callback to call after having clicked on an
     *            info window.
     */
    void setUpClickListener(Map<String, MapLocationType> markerToLocationType,
            InfoWindowClickCallback infoWindowCallback);

    /**
     * Removes all markers from the map view.
     */
    void clear();

    /**
     * Updates the view point to initial settings.
     *
     * @param hanlder A handler which is used to run a color effect on a marker.
     * @param markerId The markerId of the marker to animate.
     * @param initialZoom The initialZoom to set to the map.
     * @param duration The duration of the animation, this is an upper bound.
     */
    void updateViewPoint(Handler hanlder, String markerId, float initialZoom, int duration);

    /**
     * Sets if all gestures should be enabled or not.
     *
     * @param enable True to enable all gestures, false to disable them all.
     */
    void setAllGesturesEnabled(boolean enable);

    /**
     * Add a polyline to the map view.
     *
     * @param polylines The coordinates to draw the polyline on.
     * @param width The width of the polyline.
     * @param color The color of the polyline.
     */
    void addPolyLine(List<String> polylines, int width, int color);
}
