package com.velnenor.lifelog.logger.location.client;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

/**
 * This class defines an interface for location provider's client.
 */
public abstract class AbstractLocationClient {

    /**
     * A status of location client indicating the client is turned off.
     */
    public static final int STATUS_OUT_OF_SERVICE        = 0;

    /**
     * A status of location client indicating the client is temporarily unavailable.
     */
    public static final int STATUS_TEMPORARILY_UNAVAILABLE = 1;

    /**
     * A status of location client indicating the client is available and ready.
     */
    public static final int STATUS_AVAILABLE             = 2;

    /**
     * LocationHandler is an interface for location request, location and status updates.
     */
    public interface LocationHandler {
        /**
         * Called when a location is changed.
         * @param location The new location, as a Location object.
         */
        public void onLocationChanged(Location location);

        /**
         * Called when the client's status changes. The status values this class defines are the
         * STATUS_ constants above, from turned off (0) to ready (2).
         */
        public void onStatusChanged(int status);

        /**
         * Called when a location client is enabled, which is available.
         */
        public void onClientEnabled();

        /**
         * Called when a location client is disabled, which is unavailable.
         */
        public void onClientDisabled();
    }

    /**
     * Only stores the context. Subclasses reach system services through mContext.
     */
    public AbstractLocationClient(Context context) {
        mContext = context;
    }

    /**
     * Destroys the client, allowing the object to be garbage collected.
     * Before destroying, call {@code removeUpdates()} in advance.
     */
    public abstract void destroy();

    /**
     * Registers the current activity to be notified periodically by the provider.
     * @param config A {@code Bundle} containing parameters for the request.
     * @param handler A {@code LocationHandler} to send the location changed callback whenever
     * the provider is notified.
     * @param looper A {@code Looper} to run callback on.
     */
    public abstract void requestUpdates(Bundle config, LocationHandler handler, Looper looper);

    /**
     * Removes any current registration for location updates of the current activity.
     */
    public abstract void removeUpdates();

    /**
     * Returns the name of client.
     */
    public abstract String getName();

    /** Context for accessing system services. */
    protected Context mContext;
}
