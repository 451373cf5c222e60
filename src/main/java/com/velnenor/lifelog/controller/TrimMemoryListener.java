package com.velnenor.lifelog.controller;

/**
 * Listen for signal to trim memory.
 */
public interface TrimMemoryListener {

    /**
     * Signal that memory usage should be reduced or lower.
     */
    void onMemoryTrim();
}
