package com.velnenor.lifelog.logger.location;

import com.google.android.gms.location.LocationRequest;
import com.velnenor.lifelog.logger.location.api.AbstractLocationProviderConfig;

/**
 * This class defines configuration for a FusedLocationLogger.
 */
public class FusedLocationLoggerConfig extends AbstractLocationProviderConfig<LocationRequest> {

    /**
     * Create a configured FusedLocationLoggerConfig.
     *
     */
    public FusedLocationLoggerConfig(LocationRequest params) {
        // The LocationRequest is kept as given and later sent whole to FusedLocationManager.
        super(params);
    }

    @Override
    public String toString() {
        // Uses the LocationRequest text form, so logs show its settings.
        return mParams.toString();
    }
}
