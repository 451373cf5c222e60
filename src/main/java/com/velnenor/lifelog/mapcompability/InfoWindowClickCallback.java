package com.velnenor.lifelog.mapcompability;

import android.content.Context;

import java.util.Map;

/**
 * Used to start picker activity when clicking info window associated with a marker.
 */
public interface InfoWindowClickCallback {
    /**
     * Called with the location type map and the alias and name of the clicked location.
     */
    void startLocationTypePickerActivity(Context context, Map<String, MapLocationType> typeHash,
                                         String aliasId, String locationName);
}
