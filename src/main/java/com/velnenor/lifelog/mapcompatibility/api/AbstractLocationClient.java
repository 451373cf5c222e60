package com.velnenor.lifelog.mapcompatibility.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

/**
 * <p>Delegate which manage location clients for location providers including
 * google fused location api, google fallback gps location api and Baidu
 * location sdk</p>
 */
public abstract class AbstractLocationClient {
    /** {@link Context} instance */
    protected Context mContext;


    /**
     * Create AbstractLocationClient instance
     *
     * @param context {@link Context} to access system resources
     */
    protected AbstractLocationClient(Context context) {
        // Stored as given; subclasses read mContext for system services. requestUpdates,
        // removeUpdates and destroy are left to subclasses, which decide how the given Looper and
        // listener are used.
        mContext = context;
    }

    /**
     * Get client implementation name
     *
     * @return client name
     */
    public abstract String getName();

    /**
     * Request location updates after connected
     *
     * @param config {@link Bundle} holds necessary parameter getter to config
     *        location client
     * @param listener {@link LocationClientListener} to monitor connection with
     *        location client
     * @param looper {@link Looper} where callbacks of location client go
     */
    public abstract void requestUpdates(Bundle config,
            LocationClientListener listener, Looper looper);

    /**
     * Remove location updates
     */
    public abstract void removeUpdates();

    /**
     * Bypass destroy signal to location client
     */
    public abstract void destroy();
}
