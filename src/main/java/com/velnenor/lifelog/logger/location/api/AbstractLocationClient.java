/*
 * Base for clients that wrap a platform location service: subclasses start delivery to one
 * listener on a given looper, stop it with removeUpdates, and release their resources in destroy.
 */
package com.velnenor.lifelog.logger.location.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * Location client, i.e. abstraction of location services like FusedLocationApi, LocationManager
 */
public abstract class AbstractLocationClient {

    protected Context mContext;

    protected AbstractLocationClient(Context context) {
        mContext = context;
    }

    public abstract void destroy();

    public abstract String getName();

    /**
     * The looper decides which thread the client's callbacks to the listener run on.
     */
    public abstract void requestUpdates(Bundle config, @NonNull LocationClientListener listener,
        @NonNull Looper looper);

    public abstract void removeUpdates();
}
