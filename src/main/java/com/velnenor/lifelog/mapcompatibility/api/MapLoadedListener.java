package com.velnenor.lifelog.mapcompatibility.api;

/**
 * Listener that will be called when the map fragment has finished loading and
 * is ready for user interaction.
 */
public interface MapLoadedListener {

    /**
     * This will be called when the map fragment has finished loading and is
     * ready for user interaction.
     */
    public void onMapLoaded();
}
