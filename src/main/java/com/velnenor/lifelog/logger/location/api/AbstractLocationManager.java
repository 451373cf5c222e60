/*
 * Owns one location client and fans its events out to any number of listeners. The constructor
 * asks the subclass for the client and the default config, then starts a handler thread whose
 * looper subclasses hand to the client so that callbacks run there. Subclasses forward client
 * events to the dispatch methods, which notify each registered listener in turn. setConfig stores
 * a new config and lets the subclass decide whether to restart the request.
 */
package com.velnenor.lifelog.logger.location.api;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Location client manager, i.e. manages a single location client
 */
public abstract class AbstractLocationManager {
    protected final HandlerThread mHandlerThread;
    protected AbstractLocationClient mClient;
    protected Context mContext;
    protected Bundle mConfig;
    /**
     * Copy-on-write, so the dispatch loops iterate a snapshot, and listeners may be added or
     * removed from other threads, even from inside a callback, without a
     * ConcurrentModificationException.
     */
    protected List<LocationClientListener> mListeners = new CopyOnWriteArrayList<>();

    protected AbstractLocationManager(Context context, String threadName) {
        mContext = context;
        // These two abstract calls run inside this constructor, before subclass field
        // initializers, so a subclass field with an initializer would overwrite what they set; the
        // handler thread does not exist yet either.
        mClient = createLocationClient(mContext);
        mConfig = createDefaultConfig(mContext);

        // Create handler thread for all callbacks for all clients
        mHandlerThread = new HandlerThread(threadName);
        mHandlerThread.start();
    }

    public void destroy() {
        // Cancels the request first, while the looper still runs; quitSafely then lets messages
        // that are already due finish before the thread ends.
        cancelRequest();
        mHandlerThread.quitSafely();
        mListeners.clear();
        mClient.destroy();
    }

    public void addLocationListener(@NonNull LocationClientListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeLocationListener(@NonNull LocationClientListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public void setConfig(Bundle config) {
        mConfig = config;
        onConfigurationChanged(mConfig);
    }

    public Bundle getConfig() {
        return mConfig;
    }

    protected abstract AbstractLocationClient createLocationClient(Context context);

    protected abstract Bundle createDefaultConfig(Context context);

    protected abstract void onConfigurationChanged(Bundle config);

    public abstract void requestUpdates();

    public abstract void cancelRequest();

    public abstract void updateRequest();

    public abstract boolean isStarted();

    protected void dispatchLocationChanged(Location location) {
        for (LocationClientListener listener : mListeners) {
            listener.onLocationChanged(location);
        }
    }

    protected void dispatchClientEnabled() {
        for (LocationClientListener listener : mListeners) {
            listener.onClientEnabled();
        }
    }

    protected void dispatchClientDisabled() {
        for (LocationClientListener listener : mListeners) {
            listener.onClientDisabled();
        }
    }

    protected void dispatchConnectionChanged(ConnectionResult connectionResult) {
        for (LocationClientListener listener : mListeners) {
            listener.onConnectionChanged(connectionResult);
        }
    }

}
