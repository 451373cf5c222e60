package com.velnenor.lifelog.logger.application.extension;

/**
 * Interface describing methods for the ExtensionManager implementations.
 */
public interface ExtensionManager {

    /**
     * Enables the feature
     */
    void enable();

    /**
     * Disables the feature
     */
    void disable();
}
