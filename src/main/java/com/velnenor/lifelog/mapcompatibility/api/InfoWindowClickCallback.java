package com.velnenor.lifelog.mapcompatibility.api;

import android.content.Context;

import java.util.Map;

/**
 * This is a callback indicating that user has clicked on a info window.
 */
public interface InfoWindowClickCallback {

    /**
     * Starts the location type picker activity.
     *
     * @param context The context of the application.
     * @param markerToLocationType a map linking the marker id to a location
     *        type.
     * @param source The marker Id linked to the location type of the info
     *            window that was clicked.
     * @param title The title of the location.
     */
    public void startLocationTypePickerActivity(Context context,
            Map<String, MapLocationType> markerToLocationType,
            String source, String title);
}
