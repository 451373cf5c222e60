/*
 * Wraps one location client behind a listener list and a named handler thread, leaving the start,
 * update and cancel logic to subclasses. The constructor builds the client and the default config
 * through two abstract factory methods, then starts the thread; destroy takes these down again.
 * Location, status and enable or disable events go out through the protected dispatch methods,
 * which pass each event to every registered listener in turn. setConfig stores the new Bundle and
 * then hands it to the subclass hook.
 */
package com.velnenor.lifelog.logger.location.client;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.location.util.DebugLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractLocationManager {

    /**
     * Repeats the client's status codes so listeners can compare the int given to onStatusChanged
     * without using the client class.
     */
    public static final int STATUS_OUT_OF_SERVICE = AbstractLocationClient.STATUS_OUT_OF_SERVICE;
    public static final int STATUS_TEMPORARILY_UNAVAILABLE =
            AbstractLocationClient.STATUS_TEMPORARILY_UNAVAILABLE;
    public static final int STATUS_AVAILABLE = AbstractLocationClient.STATUS_AVAILABLE;

    public interface LocationListener {
        public void onLocationChanged(Location location);
        public void onClientEnabled();
        public void onClientDisabled();
        public void onStatusChanged(int status);
    }

    public AbstractLocationManager(Context context, String name) {
        DebugLog.d("");
        mContext = context;

        // Both factory methods are abstract and run inside the base constructor, before any
        // subclass field initializers have run, so implementations must not rely on subclass
        // fields.
        mClient = createLocationClient(mContext);
        mConfig = createDefaultConfig(mContext);

        mHandlerThread = new HandlerThread(name);
        // Starting the thread here means its looper exists as soon as construction ends.
        mHandlerThread.start();
    }

    public void destroy() {
        // Requests are cancelled before the thread quits and before the client is destroyed; the
        // client's own contract asks that updates be removed before destroy.
        cancelRequest();

        // quitSafely lets messages already due on the thread run before the looper stops.
        mHandlerThread.quitSafely();

        mListeners.clear();

        mClient.destroy();
    }

    public void addLocationListener(LocationListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        // The contains check keeps a listener from being added twice, so it cannot get each
        // dispatched event two times.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void removeLocationListener(LocationListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }
    }

    /**
     * Sets the configuration of AbstractLocationManager.
     * @param config A Bundle containing the parsed location parameter.
     */
    public void setConfig(Bundle config) {
        mConfig = config;
        onConfigurationChanged(mConfig);
    }

    protected void dispatchLocationChanged(Location location) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener may add or remove
        // listeners from inside its callback without a ConcurrentModificationException.
        for (LocationListener l : mListeners) {
            l.onLocationChanged(location);
        }
    }

    protected void dispatchClientEnabled() {
        for (LocationListener l : mListeners) {
            l.onClientEnabled();
        }
    }

    protected void dispatchClientDisabled() {
        for (LocationListener l : mListeners) {
            l.onClientDisabled();
        }
    }

    protected void dispatchStatusChanged(int status) {
        for (LocationListener l : mListeners) {
            l.onStatusChanged(status);
        }
    }

    /**
     * Gets the client configuration.
     * @return A {@code Bundle} containing the parsed location parameter.
     */
    public Bundle getConfig() {
        return mConfig;
    }

    protected abstract Bundle createDefaultConfig(Context context);

    protected abstract AbstractLocationClient createLocationClient(Context context);

    public abstract void requestUpdates();
    public abstract void updateRequest();
    public abstract void cancelRequest();

    protected abstract void onConfigurationChanged(Bundle config);

    public abstract boolean isStarted();

    protected Context mContext;
    protected final HandlerThread mHandlerThread;
    protected AbstractLocationClient mClient;

    /** Configuration parameter object. */
    protected Bundle mConfig;

    protected List<LocationListener> mListeners = new CopyOnWriteArrayList<LocationListener>();
}
