package com.velnenor.lifelog.mapcompability.location.client;

import android.content.Context;
import android.location.LocationManager;

/**
 * {@link AndroidLocationClient} for GPS provider
 */
public class GpsLocationClient extends AndroidLocationClient {
    // The default minimum time interval between location updates
    private static final long DEFAULT_INTERVAL = 1000 * 60;
    // The default minimum distance between location updates
    private static final float DEFAULT_DISTANCE = 0f;

    /**
     * Platform GPS provider. The default interval is 1000 * 60 = 60000 ms and the distance is 0,
     * so only time limits updates.
     */
    public GpsLocationClient(Context context) {
        super(context, LocationManager.GPS_PROVIDER);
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
