/*
 * GPS-based Android location client whose defaults are one update per 60000 ms with no minimum
 * distance; the base class lets a config Bundle override both.
 */
package com.velnenor.lifelog.logger.location.client;

import android.content.Context;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

/**
 * Android location client using the GPS provider
 */
public class GpsLocationClient extends AndroidLocationClient {

    private static final long DEFAULT_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    /**
     * Zero means updates are not filtered by distance moved.
     */
    private static final float DEFAULT_DISTANCE = 0;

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
