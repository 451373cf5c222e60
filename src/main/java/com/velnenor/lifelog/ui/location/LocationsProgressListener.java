package com.velnenor.lifelog.ui.location;

import com.velnenor.lifelog.model.LocationType;

import java.util.List;

/**
 * Listener to be notified when data is loaded/started to load
 */
public interface LocationsProgressListener {

    /**
     * Called before the background work starts.
     */
    public void onTaskStarted();

    /**
     * Lists may be empty when loading was skipped; resetFocus is passed through unchanged.
     */
    public void onTaskCompleted(List<Session> sessions, List<LocationType> locationTypes, boolean resetFocus);
}
