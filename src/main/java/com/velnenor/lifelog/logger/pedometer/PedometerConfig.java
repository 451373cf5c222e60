/*
 * Wraps a PedometerParams as the pedometer's logger config; its toString shows only the params'
 * text.
 */
package com.velnenor.lifelog.logger.pedometer;

import com.velnenor.lifelog.logger.LoggerConfig;

/**
 * Pedometer config class contains {@link PedometerParams}.
 */
public class PedometerConfig extends LoggerConfig<PedometerParams> {

    public PedometerConfig(PedometerParams params) {
        super(params);
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
