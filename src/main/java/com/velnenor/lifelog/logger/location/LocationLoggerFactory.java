/*
 * Creates the location logger callers use; createLogger always returns a GoogleLocationLogger
 * bound to the given context and listener.
 */
package com.velnenor.lifelog.logger.location;

import android.content.Context;

public class LocationLoggerFactory {

    /**
     * constructor.
     */
    private LocationLoggerFactory() {
        // no-op.
    }

    public static LocationLoggerDelegate createLogger(Context context,
            LocationLoggerListener listener) {
        return new GoogleLocationLogger(context, listener);
    }
}
