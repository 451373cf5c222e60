/*
 * Delivers locations from either GPS or the network provider, switching between them for power
 * saving and on the GPS manager's suspend and restart callbacks. enable() starts GPS, disable()
 * stops both managers, and both managers report into onLocationChanged, which forwards each fix to
 * the provider listeners. mEnabled and mGpsUsed, guarded by this object's monitor, decide which
 * manager is requested. mFlushed, guarded by mFlushLock, marks that the next fix also answers a
 * flush.
 */
package com.velnenor.lifelog.mapcompability.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.mapcompability.location.client.GpsLocationManager;
import com.velnenor.lifelog.mapcompability.location.client.NetworkLocationManager;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationProvider;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationProviderConfig;
import com.velnenor.lifelog.mapcompatibility.api.LocationClientListener;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderListener;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderType;

/**
 * Implements fallback logic for location request.
 *
 */
public class FallbackLocationLogger extends AbstractLocationProvider
        implements LocationClientListener, GpsLocationManager.RequestStatusListener {

    private GpsLocationManager mGpsLocationManager;

    private NetworkLocationManager mNetworkLocationManager;

    private FallbackLocationLoggerConfig mConfig;

    private boolean mEnabled = false;

    /**
     * True while GPS is the requested source, false while the network provider is, and false after
     * disable.
     */
    private boolean mGpsUsed = false;

    private boolean mFlushed = false;

    /* lock for mFlushed */
    private final Object mFlushLock = new Object();

    public FallbackLocationLogger(Context context, LocationProviderListener listener) {
        super(context, listener);
        mGpsLocationManager = new GpsLocationManager(mContext);
        mGpsLocationManager.addLocationListener(this);
        mGpsLocationManager.addStatusListener(this);

        mNetworkLocationManager = new NetworkLocationManager(mContext);
        mNetworkLocationManager.addLocationListener(this);

        setDefaultConfig();
    }

    private void setDefaultConfig() {
        FallbackLocationLoggerParams params = new FallbackLocationLoggerParams.Builder()
                .build();
        mConfig = new FallbackLocationLoggerConfig(params);
    }

    @Override
    public void destroy() {
        disable();
        mGpsLocationManager.destroy();
        mNetworkLocationManager.destroy();
    }

    @Override
    public LocationProviderType getType() {
        return LocationProviderType.GOOGLE_FALLBACK;
    }

    @Override
    public boolean enable() {
        synchronized (this) {
            if (!mEnabled) {
                requestUpdates();
                mEnabled = true;
            }
            return true;
        }
    }

    private void requestUpdates() {
        DebugLog.time("");
        // Reached only from enable while disabled; the network request is cancelled before GPS is
        // requested.
        if (!mGpsUsed) {
            mNetworkLocationManager.cancelRequest();
        }
        mGpsLocationManager.requestUpdates();
        mGpsUsed = true;
    }

    @Override
    public void disable() {
        synchronized (this) {
            if (mEnabled) {
                cancelRequest();
                mEnabled = false;
            }
        }
    }

    private void cancelRequest() {
        DebugLog.time("");
        mGpsLocationManager.cancelRequest();
        mNetworkLocationManager.cancelRequest();
        mGpsUsed = false;
    }

    @Override
    public synchronized boolean flush() {
        synchronized (this) {
            DebugLog.time("");
            if (!mEnabled) {
                return false;
            }
        }
        synchronized (mFlushLock) {
            // Signals the flush first, then marks that the next fix answers it, then calls
            // updateRequest on whichever manager is in use.
            dispatchFlushLocation();
            mFlushed = true;
            updateRequest();
        }
        return true;
    }

    private void updateRequest() {
        DebugLog.time("");
        synchronized (this) {
            if (mGpsUsed) {
                mGpsLocationManager.updateRequest();
            } else {
                mNetworkLocationManager.updateRequest();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // Reads the managers' started state rather than mEnabled.
        return mGpsLocationManager.isStarted() || mNetworkLocationManager.isStarted();
    }

    @Override
    public void setConfig(AbstractLocationProviderConfig<?> config) {
        DebugLog.time("");
        // Throws ClassCastException for any other config type; one Bundle built from the params
        // goes to both managers.
        mConfig = (FallbackLocationLoggerConfig) config;
        FallbackLocationLoggerParams params = mConfig.get();
        synchronized (this) {
            Bundle managerConfig = params.toConfig();
            mGpsLocationManager.setConfig(managerConfig);
            mNetworkLocationManager.setConfig(managerConfig);
        }
    }

    @Override
    public void stopPowerSaving() {
        DebugLog.time("");
        synchronized (this) {
            // Leaving power saving switches a network request to GPS; nothing happens when
            // disabled or when GPS is already in use.
            if (mEnabled && !mGpsUsed) {
                mNetworkLocationManager.cancelRequest();
                mGpsLocationManager.requestUpdates();
                mGpsUsed = true;
            }
        }
    }

    @Override
    public void startPowerSaving() {
        DebugLog.time("");
        synchronized (this) {
            // Entering power saving does the reverse, from GPS to network.
            if (mEnabled && mGpsUsed) {
                mGpsLocationManager.cancelRequest();
                mNetworkLocationManager.requestUpdates();
                mGpsUsed = false;
            }
        }
    }

    @Override
    public void onGpsUpdatesSuspended() {
        synchronized (this) {
            // In GPS mode network updates are added while mGpsUsed stays true; in network mode GPS
            // is cancelled and network re-requested. Neither branch changes mGpsUsed.
            if (mEnabled) {
                if (mGpsUsed) {
                    mNetworkLocationManager.requestUpdates();
                } else {
                    mGpsLocationManager.cancelRequest();
                    mNetworkLocationManager.requestUpdates();
                }
            }
        }
    }

    @Override
    public void onGpsUpdatesRestarted() {
        synchronized (this) {
            if (mEnabled) {
                // In GPS mode the extra network request is dropped; in network mode the same step
                // as on suspend runs.
                if (mGpsUsed) {
                    mNetworkLocationManager.cancelRequest();
                } else {
                    mGpsLocationManager.cancelRequest();
                    mNetworkLocationManager.requestUpdates();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        DebugLog.d("LOCATION CHANGED=" + location);

        // Each fix is forwarded first. Only the first fix after one or more flushes is also sent
        // as flushed, since the flag is cleared here.
        dispatchLocationChanged(location);

        synchronized (mFlushLock) {
            if (mFlushed) {
                dispatchLocationFlushed(location);
                mFlushed = false;
            }
        }
    }

    @Override
    public void onClientEnabled() {
    }

    @Override
    public void onClientDisabled() {
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        dispatchLocationConnectionChanged(getType(), result);
    }
}
