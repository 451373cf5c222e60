package com.velnenor.lifelog.logger.service;

/**
 * Interface for observing traffic of a http connection.
 */
public interface TrafficObserver {

    /**
     * Called when a data portion has been sent.
     * @param numOfBytes
     */
    void onTrafficOccurred(int numOfBytes);

}
