package com.velnenor.lifelog.logger;

/**
 * Interface for different loggers
 */
public interface Logger {

    /**
     * Get the state of the logger
     * @return true if enabled
     */
    public boolean isEnabled();

    /**
     * To enable the logger.
     * @return the result of enabling, as given by the implementation.
     */
    public boolean enable();

    /**
     * To disable the logger
     */
    public void disable();

    /**
     * To suspend the logger
     */
    public void suspend();

    /**
     * To restart the logger.
     */
    public void restart();

    /**
     * To flush the log file, to transform it to a file with rows
     * ready to be synced to the cloud.
     * @return true if successful else false.
     */
    public boolean flush();

    /**
     * To destroy the logger
     */
    public void destroy();

    /**
     * Get the type of the logger
     * @return The type of the logger
     */
    public LoggerType getType();

    /**
     * set a config to the logger
     *
     * @param config the config
     */
    public void setConfig(LoggerConfig<?> config);

    /**
     * get the config of the logger
     *
     * @return the config
     */
    public LoggerConfig<?> getConfig();

}
