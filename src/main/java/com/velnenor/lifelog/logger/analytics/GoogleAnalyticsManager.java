package com.velnenor.lifelog.logger.analytics;

import com.velnenor.lifelog.activityengine.engine.model.Session;

/**
 * Just a simple interface to only provide us with certain
 * methods to call in the log book
 */
public interface GoogleAnalyticsManager {
    void pushEvent(Event e);

    void reportUsageEvent(UsageEvent storedEvent);

    void reportOrPersist();

    void produceSharedUsageEvent(UsageEvent event);

    void consumeSharedUsageEvents();

    void startTrackingScreen(Screen view);

    void tryPersistSharedUsageEvents();

    void reportSession(Session session);

    void reportSteps(int stepCount);

    void sendOrPersistSessionCount();

    Variation getVariation(Experiment experiment);

    /**
     * The no-op manager returns null here, so callers must handle null. Its waitUntilLoaded
     * returns true immediately.
     */
    Object getCollectionValue(CollectionKey key);

    boolean waitUntilLoaded(long timeout);
}
