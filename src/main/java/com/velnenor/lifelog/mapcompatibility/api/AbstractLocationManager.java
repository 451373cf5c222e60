package com.velnenor.lifelog.mapcompatibility.api;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Location manager
 */
public abstract class AbstractLocationManager {
    /** {@link Context} instance */
    protected Context mContext;

    /** {@link AbstractLocationClient} instance */
    protected AbstractLocationClient mClient;

    /** Location manager thread */
    protected final HandlerThread mHandlerThread;

    /** Location manager configuration */
    protected Bundle mConfig;

    /** Client listeners */
    protected List<LocationClientListener> mListeners = new CopyOnWriteArrayList<LocationClientListener>();

    /**
     * Create LocationManager instance
     *
     * @param context {@link Context} to access system resources
     * @param threadName Thread name
     */
    protected AbstractLocationManager(Context context, String threadName) {
        mContext = context;

        // These abstract methods run from this constructor, before subclass field initializers and
        // before mHandlerThread is set, so overrides must not rely on either.
        mClient = createLocationClient(mContext);
        mConfig = createDefaultConfig(mContext);

        mHandlerThread = new HandlerThread(threadName);
        // The thread starts at construction and lives until destroy() quits it; it cannot be
        // restarted.
        mHandlerThread.start();
    }

    /**
     * @return true if it is started.
     */
    public abstract boolean isStarted();

    /**
     * Create a Bundle to be the default config used by LocationManager and AbstractLocationClient.
     *
     * @param context {@link Context} instance
     * @return default config in Bundle
     */
    protected abstract Bundle createDefaultConfig(Context context);

    /**
     * Create a suitable location client for the service.
     *
     * @param context {@link Context} instance
     * @return {@link AbstractLocationClient} instance
     */
    protected abstract AbstractLocationClient createLocationClient(Context context);

    /**
     * Start location manager for location reporting
     */
    public abstract void requestUpdates();

    /**
     * Update location request to be the new configuration.
     *
     * <p>
     * This method is used to update parameters of location client
     * when the location requests are already started.
     * </p>
     */
    public abstract void updateRequest();

    /**
     * Cancel location request to stop location reporting
     */
    public abstract void cancelRequest();

    /**
     * Destroy location manager
     */
    public void destroy() {
        // Requests are cancelled first, while the client and thread still exist, and the client is
        // destroyed last.
        cancelRequest();

        mHandlerThread.quitSafely();

        // After this, a late callback from the client reaches no listener.
        mListeners.clear();

        mClient.destroy();
    }

    /**
     * Add a location client listener to listen location updates.
     *
     * @param l a {@link LocationClientListener} to be called if location updates
     */
    public void addLocationListener(LocationClientListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        // A listener already present is not added again, so each is called once per event.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    /**
     * Remove a location client listener.
     *
     * @param l a {@link LocationClientListener} to be removed
     */
    public void removeLocationListener(LocationClientListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }
    }

    /**
     * Update config and update client's state.
     *
     * @param config configuration to be updated
     */
    public void setConfig(Bundle config) {
        // The Bundle is kept by reference and may be null; the same object goes to
        // onConfigurationChanged.
        mConfig = config;

        onConfigurationChanged(mConfig);
    }

    /**
     * @return current configuration
     */
    public Bundle getConfig() {
        return mConfig;
    }

    /**
     * Called when the configuration is updated to other parameters and need to
     * update to client's state.
     *
     * @param config new configuration
     */
    protected abstract void onConfigurationChanged(Bundle config);

    /**
     * Call all location client listener when LocationManager receives location updates.
     *
     * @param location {@link Location} instance
     */
    protected void dispatchLocationChanged(Location location) {
        // Iterates a snapshot of the CopyOnWriteArrayList, so listeners may add or remove
        // themselves during a callback.
        for (LocationClientListener l : mListeners) {
            l.onLocationChanged(location);
        }
    }

    /**
     * Dispatch client enabled indication to all listeners.
     */
    protected void dispatchClientEnabled() {
        for (LocationClientListener l : mListeners) {
            l.onClientEnabled();
        }
    }

    /**
     * Dispatch client disabled indication to all listeners.
     */
    protected void dispatchClientDisabled() {
        for (LocationClientListener l : mListeners) {
            l.onClientDisabled();
        }
    }

    /**
     * Dispatch connection changed indication to all listeners.
     *
     * @param connectionResult connection result
     */
    protected void dispatchConnectionChanged(ConnectionResult connectionResult) {
        for (LocationClientListener l : mListeners) {
            l.onConnectionChanged(connectionResult);
        }
    }
}
