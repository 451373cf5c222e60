package com.velnenor.lifelog.logger;

/**
 * Interface for Log Manager, each log manager
 * handles one of the loggers available
 */
public interface LogManager {
    /**
     * Get the state of the logger
     *
     * @return true if enabled
     */
    public boolean isEnabled();

    /**
     * To enable the logger
     */
    public void enable();

    /**
     * To disable the logger
     */
    public void disable();

    /**
     * To flush the log file, to transform it to a file with rows
     * ready to be synced to the cloud.
     *
     * @return true if successful else false.
     */
    public boolean flush();

    /**
     * To destroy the logger
     */
    public void destroy();
}
