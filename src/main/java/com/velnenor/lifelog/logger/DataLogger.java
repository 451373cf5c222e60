package com.velnenor.lifelog.logger;

/**
 * A data source whose start and stop may be called repeatedly. Destroy ends it.
 */
public interface DataLogger {
    /**
     * Call this method to release the logger, this should only be called once.
     */
    void destroy();

    /**
     * Enable the logger.
     */
    void start();

    /**
     * Disable the logger.
     */
    void stop();

    /**
     * Flushes any remaining data as a complete segment to the storage.
     *
     * @return true if the data was logged.
     */
    boolean flush();
}
