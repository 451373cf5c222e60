package com.velnenor.lifelog.mapcompability;

/**
 * Notified when the map has finished loading.
 */
public interface MapLoadedListener {
    /**
     * Takes no arguments, so the listener must already hold whatever map it needs.
     */
    void onMapLoaded();
}
