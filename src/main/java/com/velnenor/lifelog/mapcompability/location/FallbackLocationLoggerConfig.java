/*
 * Wraps FallbackLocationLoggerParams as the config type FallbackLocationLogger.setConfig casts to;
 * toString shows the params' interval, suspend and restart values.
 */
package com.velnenor.lifelog.mapcompability.location;

import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationProviderConfig;

/**
 * FallbackLocationLoggerConfig holds location request configuration.
 *
 */
public class FallbackLocationLoggerConfig
        extends AbstractLocationProviderConfig<FallbackLocationLoggerParams> {
    public FallbackLocationLoggerConfig(FallbackLocationLoggerParams params) {
        super(params);
    }

    @Override
    public String toString() {
        return mParams.toString();
    }

}
