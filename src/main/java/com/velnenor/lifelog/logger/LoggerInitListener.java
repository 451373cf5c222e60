package com.velnenor.lifelog.logger;

/**
 * Callback handlers for dispatching initializaton actions from loggers.
 */
public interface LoggerInitListener {
    /**
     * Called when a logger has been initialized and is ready for use
     * @param loggerInstance the logger instance
     */
    public void onInitSucceeded(Logger loggerInstance);

    /**
     * Called when the logger initialization process has failed.
     * @param loggerInstance the logger instance
     * @param errorCode the error code explaining why it failed
     */
    public void onInitFailed(Logger loggerInstance, int errorCode);
}
