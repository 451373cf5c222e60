package com.velnenor.lifelog.mapcompatibility.api;

/**
 * Location Provider Configuration holding changeable parameters.
 */
public abstract class AbstractLocationProviderConfig<T> {
    /** Changeable params */
    protected T mParams;

    /**
     * Create AbstractLocationProviderConfig
     *
     * @param params Config params
     */
    protected AbstractLocationProviderConfig(T params) {
        // Kept by reference; get() returns the same object, so changes made to it through get()
        // affect this config.
        mParams = params;
    }

    /**
     * Get current config params.
     *
     * @return current config params.
     */
    public T get() {
        return mParams;
    }
}
