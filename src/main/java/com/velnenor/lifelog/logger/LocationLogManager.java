/*
 * Wraps a GoogleLocationLogger, passes its location updates to one LocationChangedListener, and
 * starts or stops it according to location permissions, the Play services connection result and
 * explicit enable and disable calls. mEnabled tracks whether the logger is running. mBlocked
 * records that enable() was refused for lack of permission, so a later permission grant can retry.
 * A package observer runs while the manager is enabled. Both flags are changed only inside
 * synchronized(this) blocks.
 */
package com.velnenor.lifelog.logger;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velnenor.lifelog.activityengine.engine.PowerManagerListener;
import com.velnenor.lifelog.activityengine.engine.location.GoogleLocationLogger;
import com.velnenor.lifelog.activityengine.engine.location.GoogleLocationPackageObserver;
import com.velnenor.lifelog.activityengine.engine.location.LocationClientListener;
import com.velnenor.lifelog.logger.observer.PermissionGrantedObserver;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;

/**
 * Manager for dealing location's logging.
 */
public class LocationLogManager implements LocationClientListener,
        PermissionGrantedObserver.PermissionGrantedListener {
    private final Context mContext;
    private final LocationChangedListener mLocationChangedListener;
    private final GoogleLocationLogger mLocationLogger;
    /**
     * True from a successful mLocationLogger.enable() until the next disable, whether that disable
     * comes from disable() or from a failed connection.
     */
    private boolean mEnabled = false;
    /**
     * Set when enable() lacks a location permission. It is cleared by a successful enable() or by
     * disable(). It stops onConnectionChanged from enabling the logger and lets
     * onPermissionGranted retry.
     */
    private boolean mBlocked = false;
    private final GoogleLocationPackageObserver mGmsPackageObserver;

    /**
     * Constructor for LocationLogManager.
     *
     * @param context - The provided context to be used
     * @param locationChangedListener -
     *            The provided location changed listener to be used
     */
    public LocationLogManager(Context context, LocationChangedListener locationChangedListener) {
        mContext = context;
        mLocationChangedListener = locationChangedListener;
        mLocationLogger = new GoogleLocationLogger(context, this);

        GoogleLocationPackageObserver.PackageListener googlePlayServiceUpdateListener =
                new GooglePlayServicePackageListener(mContext);
        // The observer is created here but started only from enable(). Its listener can turn
        // location logging back on once the settings flag asks for it.
        mGmsPackageObserver = new GoogleLocationPackageObserver(mContext, googlePlayServiceUpdateListener);
    }

    /**
     * Destroys the logger.
     */
    public void destroy() {
        // destroy() tears down the logger and the observer but leaves both flags as they were.
        mLocationLogger.destroy();
        mGmsPackageObserver.stop();
    }

    /**
     * @return - True if enabled, otherwise false
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Enables the logger.
     */
    public void enable() {
        // Both coarse and fine location must be granted. If either one is missing, only mBlocked
        // is set and a logger that is already running stays running. On success the observer is
        // started on every call: a first call enables the logger, and a second call only starts
        // the observer again.
        synchronized (this) {
            if (RuntimePermissionsUtils.isAllPermissionsGranted(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                mBlocked = false;
                if (!mEnabled) {
                    mLocationLogger.enable();
                    mEnabled = true;
                }
                mGmsPackageObserver.start();
            } else {
                mBlocked = true;
            }
        }
    }

    /**
     * Disables the logger.
     */
    public void disable() {
        synchronized (this) {
            if (mEnabled) {
                mLocationLogger.disable();
                mEnabled = false;
            }
            // The observer is stopped and mBlocked is cleared even when the manager was not
            // enabled, so a permission grant that arrives later no longer re-enables it.
            mGmsPackageObserver.stop();
            mBlocked = false;
        }
    }

    /**
     * Returns the current location.
     *
     * @return Current in logger location or null
     */
    @Nullable
    public Location getCurrentLocation() {
        return mLocationLogger.getCurrentLocation();
    }

    /**
     * Flushes the data from logger.
     *
     * @return True if succeeded
     */
    public boolean flush() {
        return mLocationLogger.flush();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocationChangedListener.onLocationChanged(location);
    }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {
        SettingsManager settings = SettingsManager.getInstance(mContext);
        // On success, the logger is enabled only when the manager is not blocked, not already
        // enabled, and the settings say enabling is needed. For example, a failed connection that
        // set the flag followed by a successful one turns logging back on and clears the flag.
        if (connectionResult.isSuccess()) {
            synchronized (this) {
                if (!mBlocked && !mEnabled && settings.isLocationEnablingNeeded()) {
                    mLocationLogger.enable();
                    mEnabled = true;
                    settings.setLocationEnabled(true, false);
                    settings.setNeedsLocationEnabling(false);
                }
            }
        } else {
            synchronized (this) {
                if (mEnabled) {
                    mLocationLogger.disable();
                    mEnabled = false;
                }
            }
            // If the setting was on, it is switched off and marked as needing enabling, which lets
            // a later successful connection or package change restore it. This settings update
            // runs outside the lock.
            if (settings.isLocationEnabled()) {
                settings.setLocationEnabled(false, false);
                settings.setNeedsLocationEnabling(true);
            }
            int errorCode = connectionResult.getErrorCode();
            // Only the version-update error raises the Play services notification and the toast;
            // other errors only disable logging.
            if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                GoogleApiAvailability.getInstance()
                        .showErrorNotification(mContext, errorCode);
                Toast.makeText(mContext, R.string.google_play_service_update_required,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                // enable() is called while this lock is already held, which works because Java
                // monitors are reentrant. The logger is re-enabled only if an earlier enable() was
                // blocked.
                if (RuntimePermissionsUtils.isAllPermissionsGranted(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    synchronized (this) {
                        if (mBlocked) {
                            enable();
                        }
                    }
                }
                // Other permissions fall through the switch and change nothing.
                break;
        }
    }

    /**
     * Sets the power level.
     *
     * @param powerLevel - The provided power level.
     */
    public void setPowerLevel(PowerManagerListener.PowerLevel powerLevel) {
        mLocationLogger.setPowerLevel(powerLevel);
    }

    /**
     * Listener on changing location.
     */
    public interface LocationChangedListener {
        /**
         * Will be called when location is changed.
         *
         * @param newLocation
         *            New location
         */
        void onLocationChanged(Location newLocation);
    }
}
