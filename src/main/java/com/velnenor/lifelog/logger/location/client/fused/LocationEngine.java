/*
 * Contract for a location source started at a chosen update frequency, and stopped.
 */
package com.velnenor.lifelog.logger.location.client.fused;

public interface LocationEngine {
    enum Frequency {
        ONE, NORMAL, HIGH, NONE
    }

    void start(Frequency frequency);

    void stop();
}
