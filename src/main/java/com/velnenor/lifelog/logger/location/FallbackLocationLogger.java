/*
 * Wraps two location clients, a GPS manager and an all-network manager, behind one provider, and
 * tracks in mGpsUsed which of them is the primary source. enable starts in GPS mode. setPowerLevel
 * moves to GPS mode for HIGH or MEDIUM and to network mode for any other level. The GPS manager's
 * suspend and restart callbacks add or drop network updates. Fixes from either client arrive in
 * onLocationChanged and are passed on through dispatchLocationChanged. Mode and enable state
 * change under the instance lock, while the flush flag has its own lock.
 */
package com.velnenor.lifelog.logger.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.engine.PowerManagerListener;
import com.velnenor.lifelog.logger.location.api.AbstractLocationProvider;
import com.velnenor.lifelog.logger.location.api.AbstractLocationProviderConfig;
import com.velnenor.lifelog.logger.location.api.LocationClientListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderType;
import com.velnenor.lifelog.logger.location.client.GpsLocationManager;
import com.velnenor.lifelog.logger.location.client.NetworkLocationManager;

/**
 * Implementation of the location logger based on the Google Play Services location APIs, that provides
 * the fallback between a GPS specific client and an all network location client.
 */
public class FallbackLocationLogger extends AbstractLocationProvider
                                    implements LocationClientListener,
                                               GpsLocationManager.RequestStatusListener {
    /**
     * Set only by enable and disable under the instance lock; it makes both calls idempotent and
     * gates flush, setPowerLevel and the GPS status callbacks.
     */
    private boolean mEnabled = false;

    private FallbackLocationLoggerConfig mConfig;

    // Using GPS (high accuracy) or not
    private boolean mGpsUsed = false;

    /**
     * Raised by flush and cleared by the next delivered fix, both under mFlushLock.
     */
    private boolean mFlushed = false;

    private final Object mFlushLock = new Object();

    /**
     * Built in a field initializer, which runs after the super constructor, so it receives
     * whatever mContext that constructor has set.
     */
    private GpsLocationManager mGpsLocationManager = new GpsLocationManager(mContext);

    private NetworkLocationManager mNetworkLocationManager;

    public FallbackLocationLogger(Context context, LocationProviderListener locListener) {
        super(context, locListener);

        // This object gets both the GPS fixes and the suspend and restart notifications; the
        // network manager below gets only a location listener.
        mGpsLocationManager.addLocationListener(this);
        mGpsLocationManager.addStatusListener(this);

        mNetworkLocationManager = new NetworkLocationManager(mContext);
        mNetworkLocationManager.addLocationListener(this);

        // Only mConfig is filled with builder defaults here; no Bundle reaches either manager
        // until setConfig is called.
        setDefaultConfig();
    }

    private void setDefaultConfig() {
        FallbackLocationLoggerParams params = new FallbackLocationLoggerParams.Builder().build();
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
        // Returns true whether or not it was already enabled, and a second call issues no further
        // request.
        synchronized (this) {
            if (!mEnabled) {
                // Try to connect to location services
                requestUpdates();

                mEnabled = true;
            }
            return true;
        }
    }

    /**
     * Always ends in GPS mode: after disable mGpsUsed is false, so a fresh enable first cancels
     * the network request and then starts GPS.
     */
    private void requestUpdates() {
        if (!mGpsUsed) { // Cancel previous request (if any)
            mNetworkLocationManager.cancelRequest();
        }
        mGpsLocationManager.requestUpdates();
        mGpsUsed = true;
    }

    @Override
    public void disable() {
        synchronized (this) {
            if (mEnabled) { // Disconnect the location client
                // Cancels both clients and clears mGpsUsed, so the next enable starts from GPS
                // again.
                cancelRequest();
                mEnabled = false;
            }
        }
    }

    private void cancelRequest() {
        mGpsLocationManager.cancelRequest();
        mNetworkLocationManager.cancelRequest();
        mGpsUsed = false;
    }

    @Override
    public boolean flush() {
        // Locks are taken in the order this, then mFlushLock; onLocationChanged takes only
        // mFlushLock, so the two paths cannot wait on each other.
        synchronized (this) {
            if (!mEnabled) {
                return false;
            }
            synchronized (mFlushLock) {
                mFlushed = true;
                // Runs while both locks are held; updateRequest re-enters the instance lock, which
                // Java allows for the thread that owns it.
                updateRequest();
            }
        }
        return true;
    }

    private void updateRequest() {
        synchronized (this) {
            // Only the client of the current mode is asked, so in GPS mode during a suspension the
            // added network request is not refreshed.
            if (mGpsUsed) {
                mGpsLocationManager.updateRequest();
            } else {
                mNetworkLocationManager.updateRequest();
            }
        }
    }

    @Override
    public boolean isEnabled() {
       // Derived from the managers' own started state rather than from mEnabled, and read without
       // the instance lock.
       return mGpsLocationManager.isStarted() || mNetworkLocationManager.isStarted();
    }

    @Override
    public void setConfig(AbstractLocationProviderConfig<?> locConfig) {
        // Throws ClassCastException for any other config type; the same Bundle, with keys from
        // FallbackLocationLoggerParams.toConfig, goes to both managers whether enabled or not.
        mConfig = (FallbackLocationLoggerConfig)locConfig;
        FallbackLocationLoggerParams config = mConfig.get();
        synchronized (this) {
            Bundle bundle = config.toConfig();
            mGpsLocationManager.setConfig(bundle);
            mNetworkLocationManager.setConfig(bundle);
        }
    }

    @Override
    public void setPowerLevel(PowerManagerListener.PowerLevel powerLevel) {
        synchronized (this) {
            Logger.d(LogcatCategory.LOCATION, "FallbackLocationLogger setPowerLevel "
                    + powerLevel);
            // Ignored while disabled, and a later enable still starts in GPS mode.
            if (mEnabled) {
                // Example: enabled in GPS mode, a level other than HIGH or MEDIUM cancels GPS,
                // requests network and clears mGpsUsed; a later HIGH cancels network and requests
                // GPS again. Repeating the current mode's level does nothing.
                switch (powerLevel) {
                case HIGH:
                case MEDIUM:
                    // Disconnect all-network client, re-connect GPS client
                    if (!mGpsUsed) {
                        mNetworkLocationManager.cancelRequest();
                        mGpsLocationManager.requestUpdates();
                        mGpsUsed = true;
                    }
                    break;
                default:
                    if (mGpsUsed) {
                        // Disconnect GPS client, re-connect all-network client
                        mGpsLocationManager.cancelRequest();
                        mNetworkLocationManager.requestUpdates();
                        mGpsUsed = false;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onGpsUpdatesSuspended() {
        synchronized (this) {
            // In GPS mode the GPS request stays and network updates are added beside it; in
            // network mode GPS is cancelled and network requested again. mGpsUsed is unchanged in
            // both cases.
            if (mEnabled) {
                // Switch to the all-network client
                if (mGpsUsed) {
                    // Start network updates
                    mNetworkLocationManager.requestUpdates();
                } else {
                    mGpsLocationManager.cancelRequest();
                    // Start network updates
                    mNetworkLocationManager.requestUpdates();
                }
            }
        }
    }

    @Override
    public void onGpsUpdatesRestarted() {
        synchronized (this) {
            if (mEnabled) {
                // In GPS mode the added network request is dropped, leaving GPS alone; in network
                // mode GPS is cancelled and network requested again, so a restart does not bring
                // GPS back while network mode holds.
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
        Logger.d(LogcatCategory.LOCATION, "FallbackLocationLogger onLocationChanged "
                + location);
        // Fixes from both clients end here, and dispatch runs outside the instance lock.
        dispatchLocationChanged(location);
        synchronized (mFlushLock) {
            if (mFlushed) {
                mFlushed = false;
            }
        }
    }

    @Override
    public void onClientEnabled() { }

    @Override
    public void onClientDisabled() { }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {
        // Connection changes are reported under the GOOGLE_FALLBACK type.
        dispatchLocationConnectionChanged(getType(), connectionResult);
    }
}
