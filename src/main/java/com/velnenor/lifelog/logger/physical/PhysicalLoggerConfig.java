package com.velnenor.lifelog.logger.physical;

import com.velnenor.lifelog.logger.LoggerConfig;

/**
 * A configuration for a physical activity logger.
 * Physical activity logger requires sampling-rate parameter which is specified using
 * {@link android.hardware.SensorManager}'s DELAY_** constants.
 */
public class PhysicalLoggerConfig extends LoggerConfig<Integer> {

    /**
     * Constructs physical activity logger's configuration with parameters.
     *
     * @param rate - the delay between sensor events
     */
    public PhysicalLoggerConfig(Integer rate) {
        // The rate is unboxed and passed to SoftwarePhysicalActivityLogger.setRate by
        // PhysicalLogger.setConfig, so it must not be null.
        super(rate);
    }

    @Override
    public String toString() {
        return " rate=" + mParams.toString();
    }
}
