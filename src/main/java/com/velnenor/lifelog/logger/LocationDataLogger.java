/*
 * Wraps GoogleLocationLogger in the DataLogger lifecycle and gates it on runtime location
 * permission and on the Play services connection result. mIsEnabled records whether the underlying
 * logger is enabled and decides whether location updates are forwarded, whether flush works and
 * whether a current location is returned. start registers a permission observer so that a later
 * grant of fine or coarse location calls start again. It also starts the package observer once,
 * and any package change is treated as a successful reconnection. A failed connection disables
 * logging and, when resolvable, notifies the user. start, stop and destroy are synchronized, while
 * callbacks only read the atomic flag.
 */
package com.velnenor.lifelog.logger;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationListener;
import com.velnenor.lifelog.activityengine.engine.PowerManagerListener;
import com.velnenor.lifelog.activityengine.engine.location.GoogleLocationLogger;
import com.velnenor.lifelog.activityengine.engine.location.GoogleLocationPackageObserver;
import com.velnenor.lifelog.activityengine.engine.location.LocationClientListener;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.observer.PermissionGrantedObserver;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;

import java.util.concurrent.atomic.AtomicBoolean;

class LocationDataLogger implements GoogleLocationPackageObserver.PackageListener,
        LocationClientListener, DataLogger, PermissionGrantedObserver.PermissionGrantedListener {

    private final LocationListener mLocationChangedListener;

    private final Context mContext;

    /**
     * The flag is atomic because onLocationChanged, flush and getCurrentLocation read it outside
     * the synchronized lifecycle methods, and onConnectionChanged writes it outside them too.
     */
    private final AtomicBoolean mIsEnabled = new AtomicBoolean(false);

    private final GoogleLocationPackageObserver mGmsPackageObserver;
    private boolean mIsPackageObserverStarted;
    private final PermissionGrantedObserver mPermissionGrantedObserver;

    private final GoogleLocationLogger mLocationLogger;

    LocationDataLogger(Context context, LocationListener locationChangedListener) {
        mContext = context;
        // READ_EXTERNAL_STORAGE is observed as well, but onPermissionGranted ignores grants of it.
        mPermissionGrantedObserver = new PermissionGrantedObserver(context, this,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        mLocationChangedListener = locationChangedListener;
        mLocationLogger = new GoogleLocationLogger(context, this);
        mGmsPackageObserver = new GoogleLocationPackageObserver(mContext, this);
    }

    @Override
    public synchronized void destroy() {
        Logger.d(LogcatCategory.LOCATION, "destroy");
        // stop runs first, so the permission and package observers are stopped and the logger is
        // disabled before the logger is destroyed.
        stop();
        mLocationLogger.destroy();
    }

    @Override
    public synchronized void start() {
        Logger.d(LogcatCategory.LOCATION, " enable called");
        mPermissionGrantedObserver.start();
        // When already enabled or when location permission is missing, start only registers the
        // permission observer. A later grant then re-enters here.
        if (!mIsEnabled.get() && RuntimePermissionsUtils.isLocationAccessGranted(mContext)) {
            mLocationLogger.enable();
            if (!mIsPackageObserverStarted) {
                mGmsPackageObserver.start();
                mIsPackageObserverStarted = true;
            }
            mIsEnabled.set(true);
            Logger.d(LogcatCategory.LOCATION, " enabled");
        }
    }

    @Override
    public synchronized void stop() {
        Logger.d(LogcatCategory.LOCATION, " disable called");
        mPermissionGrantedObserver.stop();
        // compareAndSet makes sure the logger is stopped only once per enable. The package
        // observer is stopped whenever it was started, even after a failed connection.
        if (mIsEnabled.compareAndSet(true, false)) {
            mLocationLogger.disable();
            Logger.d(LogcatCategory.LOCATION, " disabled");
        }
        if (mIsPackageObserverStarted) {
            mGmsPackageObserver.stop();
            mIsPackageObserverStarted = false;
        }
    }

    Location getCurrentLocation() {
        if (mIsEnabled.get()) {
            // Returns null whenever the logger is disabled, including after a failed connection.
            return mLocationLogger.getCurrentLocation();
        }
        return null;
    }

    @Override
    public boolean flush() {
        if (mIsEnabled.get()) {
            // Reports false without touching the underlying logger while disabled.
            return mLocationLogger.flush();
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mIsEnabled.get()) {
            mLocationChangedListener.onLocationChanged(location);
        }
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        Logger.d(LogcatCategory.LOCATION, " onConnectionChanged : " + result);
        // A successful result without location permission falls into the else branch and disables
        // logging.
        if (result.isSuccess() && RuntimePermissionsUtils.isLocationAccessGranted(mContext)) {
            mLocationLogger.enable();
            mIsEnabled.set(true);
        } else {
            mLocationLogger.disable();
            mIsEnabled.set(false);
            // Only errors that Play services can resolve produce a notification and toast; other
            // failures disable logging silently.
            if (result.hasResolution()) {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                apiAvailability.showErrorNotification(mContext, result);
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
                Logger.d(LogcatCategory.LOCATION, " onPermissionGranted : " + permission);
                // start is synchronized and returns early when already enabled, so repeated grant
                // callbacks do not enable the logger twice.
                start();
                break;
            default:
                break;
        }
    }

    void setPowerLevel(PowerManagerListener.PowerLevel powerLevel) {
        Logger.d(LogcatCategory.LOCATION, " setPowerLevel : " + powerLevel);
        mLocationLogger.setPowerLevel(powerLevel);
    }

    @Override
    public void onPackageChanged() {
        // Any package change is reported as a successful connection, so logging is re-enabled when
        // permission is still granted and disabled otherwise.
        onConnectionChanged(new ConnectionResult(ConnectionResult.SUCCESS));
    }
}
