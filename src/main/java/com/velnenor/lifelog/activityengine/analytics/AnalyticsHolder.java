package com.velnenor.lifelog.activityengine.analytics;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.lifelog.activityengine.analytics.google.CollectionKey;
import com.velnenor.lifelog.activityengine.analytics.google.Experiment;
import com.velnenor.lifelog.activityengine.analytics.Variation;

/**
 * One service target for reporting plus container access. Holders without a Google manager return
 * defaults for the container calls: VariationNone, null, and true for the load checks.
 */
public interface AnalyticsHolder {
    /**
     * Report an event that has happened in the system.
     * @param event
     */
    void reportUserEvent(Event event);

    /**
     * Report an event that has happened automatically or system wide.
     * @param heartbeatEvent
     */
    void reportHeartbeatEvent(HeartbeatEvent heartbeatEvent);

    /**
     * Dispatches buffered data.
     */
    void upload();

    /**
     * Track the active screen of an application
     * @param screen the screen currently shown
     */
    void startTrackingScreen(Screen screen);

    /**
     * Will return the variation from a given {@code Experiment} that the user is currently under.
     *
     * @param experiment for which variation is requested.
     * @return the {@link Variation} assigned to the user for the given {@code experiment} when the
     * container was loaded.
     */
    Variation getVariation(Experiment experiment);

    /**
     * Get the ContainerHolder
     * @return Container holder for Google Analytics, null for Sony Analytics
     */
    ContainerHolder getContainerHolder();

    /**
     * Get collection data by key
     *
     * @param key for which we need the data
     * @return Data for collection Key
     */
    Object getCollectionValue(CollectionKey key);

    /**
     * Will block current thread until the container has successfully loaded all content
     *
     * @param timeout
     * @return true if the container is loaded
     */
    boolean waitUntilLoaded(long timeout);

    /**
     * @return true if container is successfully loaded
     */
    boolean isLoaded();
}
