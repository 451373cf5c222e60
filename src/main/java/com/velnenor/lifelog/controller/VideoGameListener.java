package com.velnenor.lifelog.controller;

/**
 * Listen for changes of time.
 */
public interface VideoGameListener {

    /**
     * Inform the service that a time movement has occurred.
     */
    void moveTo(long time);

}
