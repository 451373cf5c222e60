/*
 * Binds the Android network provider to fixed request parameters: one update every 60000 ms and a
 * distance of zero.
 */
package com.velnenor.lifelog.mapcompability.location.client;

import android.content.Context;
import android.location.LocationManager;

/**
 * {@link AndroidLocationClient} configured for the network based location.
 */
public class NetworkLocationClient extends AndroidLocationClient {

    /**
     * getInterval returns this constant and ignores any configuration Bundle.
     */
    private static final long DEFAULT_INTERVAL = 60000L;
    /**
     * getDistance returns this constant.
     */
    private static final float DEFAULT_DISTANCE = 0f;

    /**
     * Constructor.
     *
     * @param context the context.
     */
    public NetworkLocationClient(Context context) {
        super(context, LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected long getInterval() {
        return DEFAULT_INTERVAL;
    }

    @Override
    protected float getDistance() {
        return DEFAULT_DISTANCE;
    }
}
