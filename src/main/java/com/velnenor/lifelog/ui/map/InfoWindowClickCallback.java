package com.velnenor.lifelog.ui.map;

import android.content.Context;

import java.util.Map;

/**
 * Callback to open locationTypePicker activity
 *
 */
public interface InfoWindowClickCallback {

    /**
     * Start locationTypePickerActivity
     * @param context Context to start the activity from
     * @param locationTypes available location types
     * @param currentLocation current location received from maps
     * @param locationName name of location
     */
    void startLocationTypePickerActivity(Context context,
            Map<String, MapLocationType> locationTypes, String currentLocation,
            String locationName);
}
