/*
 * Location client bound to the platform network provider, reporting a constant interval of 60000
 * and a distance of 0 through the two hooks its superclass asks for.
 */
package com.velnenor.lifelog.logger.location.client;

import android.content.Context;
import android.location.LocationManager;

public class NetworkLocationClient extends AndroidLocationClient {

    private static final long DEFAULT_INTERVAL = 60000;

    private static final float DEFAULT_DISTANCE = 0;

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
