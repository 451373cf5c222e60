package com.velnenor.lifelog.logger.location;

/**
 * Generic holder of the parameters of a LocationLogger.
 */
public abstract class LocationLoggerConfig<T> {

    /** Location logger parameters. */
    protected T mParams;

    /**
     * Constructor.
     *
     * @param params the parameters.
     */
    public LocationLoggerConfig(T params) {
        // Params are held by reference; the subclass toString expects them to be non-null.
        mParams = params;
    }

    /**
     * @return the parameters.
     */
    public T get() {
        return mParams;
    }
}
