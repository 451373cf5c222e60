package com.velnenor.lifelog.logger.location.api;

/**
 * Common interface for all types of location configuration
 */
public abstract class AbstractLocationProviderConfig <T> {

    protected T mParams;

    protected AbstractLocationProviderConfig(T params) {
        mParams = params;
    }

    /**
     * Returns the stored params reference itself, not a copy.
     */
    public T get() {
        return mParams;
    }

}
