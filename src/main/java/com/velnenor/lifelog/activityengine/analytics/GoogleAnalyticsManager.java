package com.velnenor.lifelog.activityengine.analytics;

import com.velnenor.lifelog.activityengine.engine.model.Session;

/**
 * This is where all Google Analytics call to client or logger accounts go from Activity Engine.
 * Events are reported.
 * <p/>
 * <p><b>Final reporting:</b></p>
 * <pre>
 * gaMgr.reportOrPersist();
 * </pre>
 * <p/>
 * For shared usage, {@link #consumeSharedUsageEvents()} and
 * {@link #produceSharedUsageEvent(UsageEvent)} are used.
 * <p/>
 * {@link #sendOrPersistSessionCount()} reports the number of sessions, accumulated since the last report, once per day.
 */
public interface GoogleAnalyticsManager {
    /**
     * Logs a screen being shown, similar to an Activity.
     *
     * @param screen a screen
     */
    void startTrackingScreen(Screen screen);

    /**
     * Logs a page being shown, named by the caller rather than by a Screen value.
     *
     * @param pageName the page's name
     */
    void pushAppView(String pageName);

    /**
     * Push an Event to GoogleAnalytics.
     *
     * @param event an event
     */
    void pushEvent(Event event);

    /**
     * Reports a usage event, or accumulates it for later reporting.
     *
     * @param usageEvent usageEvent to report
     */
    void reportUsageEvent(UsageEvent usageEvent);

    /**
     * Send any event not yet sent, or persist it.
     */
    void reportOrPersist();

    /**
     * Stores a shared usage event for later reporting.
     *
     * @param usageEvent the accumulated usage event.
     */
    void produceSharedUsageEvent(UsageEvent usageEvent);

    /**
     * reads and empties shared preferences storage events.
     */
    void consumeSharedUsageEvents();

    /**
     * Report duration and steps events of a session.
     *
     * @param session to report
     */
    void reportSession(Session session);

    /**
     * Report accumulation of steps since last report.
     *
     * @param steps Steps count
     */
    void reportSteps(int steps);

    /**
     * Send aggregated data
     */
    void sendOrPersistSessionCount();

    /**
     * Persist events in SharedPreferences.
     * Persist only if a delta time has passed since last persisting.
     */
    void tryPersistSharedUsageEvents();

    /**
     * Returns the variation chosen for an experiment
     *
     * @param experiment the experiment
     * @return the variation chosen, or {@link Experiment.VariationNone} on failure
     */
    Variation getVariation(Experiment experiment);

    /**
     * Returns the value of a collection key
     *
     * @param collectionKey the container key
     * @return the value of the container as an object, null if it doesn't exist
     */
    Object getCollectionValue(CollectionKey collectionKey);

    /**
     * waits for the google analytics manager to load all resources such as configurations
     * before doing any other calls. Blocking.
     *
     * @param timeout timeout time
     * @return true if the tagmanager is successful, otherwise false
     */
    boolean waitUntilLoaded(long timeout);
}
