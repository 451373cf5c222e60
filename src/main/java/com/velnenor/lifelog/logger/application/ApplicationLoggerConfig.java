package com.velnenor.lifelog.logger.application;

import com.velnenor.lifelog.logger.LoggerConfig;

/**
 * Holds the configuration parameters for the application logger. These parameters
 * may be adjusted between sessions.
 */
public class ApplicationLoggerConfig extends LoggerConfig<ApplicationLoggerParams> {

    /**
     * Creates an instance.
     *
     * @param params Parameters for the logger.
     */
    public ApplicationLoggerConfig(ApplicationLoggerParams params) {
        super(params);
    }

    /**
     * Delegates to the parameters, e.g. "interval=5000".
     */
    @Override
    public String toString() {
        return mParams.toString();
    }

}
