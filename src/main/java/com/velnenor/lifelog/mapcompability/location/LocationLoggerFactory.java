package com.velnenor.lifelog.mapcompability.location;

import android.content.Context;

import com.velnenor.lifelog.mapcompatibility.api.LocationProviderDelegate;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderListener;

/**
 * Only static methods, and the private constructor blocks instances.
 */
public class LocationLoggerFactory {

    private LocationLoggerFactory() {
    }

    /**
     * Create an instance of {@link com.velnenor.lifelog.mapcompatibility.api.LocationProviderDelegate}.
     *
     * @param context the application context.
     * @param listener the {@link com.velnenor.lifelog.mapcompatibility.api.LocationProviderListener} listener.
     */
    public static LocationProviderDelegate createLogger(Context context,
                                                        LocationProviderListener listener) {
        // Always builds a GoogleLocationLogger, which picks the fused or fallback backend itself.
        return new GoogleLocationLogger(context, listener);
    }
}
