package com.velnenor.lifelog.logger.location;

import com.velnenor.lifelog.logger.location.api.AbstractLocationProviderConfig;

/**
 * This class defines configuration for a FallbackLocationLogger.
 */

public class FallbackLocationLoggerConfig extends AbstractLocationProviderConfig<FallbackLocationLoggerParams> {

    /**
     * Create a configured FallbackLocationLoggerConfig.
     *
     */
    public FallbackLocationLoggerConfig(FallbackLocationLoggerParams params) {
        // Stores params in the superclass; the logger reads them back with get().
        super(params);
    }

    @Override
    public String toString() {
        // Logs show the parameter values, e.g. "interval=60000ms suspend=30000ms
        // restart=120000ms".
        return mParams.toString();
    }
}
