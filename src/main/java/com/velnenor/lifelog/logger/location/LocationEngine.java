/*
 * Contract for components that log location: nothing is logged until start is called with a
 * Frequency, and stop ends logging.
 */
package com.velnenor.lifelog.logger.location;

/**
 * Interface for services logging location.
 */
public interface LocationEngine {

    enum Frequency {
        ONE, NORMAL, HIGH, NONE
    }

    /**
     * Start logging location. This method must be called or the engine will not try to log anything.
     */
    void start(Frequency frequency);

    /**
     * Stop logging.
     */
    void stop();

}
