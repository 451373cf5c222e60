package com.velnenor.lifelog.logger;

/**
 * Base class for loggers configuration
 */
public abstract class LoggerConfig<T> {

    protected T mParams;

    /**
     * Base constructor
     *
     * @param params the config parameters
     */
    public LoggerConfig(final T params) {
        // Params are stored as given, may be null, and get returns the same reference.
        mParams = params;
    }

    /**
     * get the logger config
     *
     * @return the config parameters
     */
    public T get() {
        return mParams;
    }

}
