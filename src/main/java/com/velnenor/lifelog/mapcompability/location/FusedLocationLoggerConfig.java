/*
 * Wraps a fused LocationRequest as a provider config through the generic base class; toString
 * shows the wrapped request's own text.
 */
package com.velnenor.lifelog.mapcompability.location;

import com.google.android.gms.location.LocationRequest;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationProviderConfig;

public class FusedLocationLoggerConfig extends AbstractLocationProviderConfig<LocationRequest> {

    public FusedLocationLoggerConfig(final LocationRequest params) {
        super(params);
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
