package com.velnenor.lifelog.controller;

/**
 * An {@link MapViewListener} receive callbacks when map visibility changes.
 */
public interface MapViewListener {

    /**
     * Invoked when the map apear or disapears on screen.
     *
     * @param isVisible the new visibility status
     */
    void onMapViewVisibilityChanged(boolean isVisible);
}
