/*
 * Step counter contract: sessions open and close by UUID, sessionEnd yields Steps, and a callback
 * receives updates.
 */
package com.velnenor.lifelog.wear.stepdetector;

import java.util.UUID;

public interface StepCounter {
    void sessionStart(UUID sessionID);

    Steps sessionEnd(UUID sessionID);

    void setListener(StepCounterCallback callback);

    void stop();

    void start();
}
