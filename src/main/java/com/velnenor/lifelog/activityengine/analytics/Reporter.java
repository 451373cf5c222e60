package com.velnenor.lifelog.activityengine.analytics;

/**
 * Methods used to report analytics data for the app.
 */
interface Reporter {
    void reportEvent(Event event);
    void reportScreen(Screen screen);
    void reportEvents();
    /**
     * Takes the whole heartbeat wrapper, keeping its type and time with the event.
     */
    void reportHeartbeatEvent(HeartbeatEvent heartbeatEvent);
}
