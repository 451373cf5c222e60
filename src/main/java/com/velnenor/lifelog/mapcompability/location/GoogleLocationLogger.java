/*
 * Puts one of two loggers behind the location-provider delegate interface, chosen once in the
 * constructor by LocationUtils.isLocationClientAvailable: a fused logger configured with
 * LocationRequest objects, or a fallback logger with default params. Every public call branches on
 * that saved flag, so only the logger built in the constructor is ever touched and the other field
 * stays null. enable and disable are idempotent through mEnabled under the object's lock, and
 * flush answers false while disabled. A power-saving flag picks low-power or high-accuracy
 * settings: the fused path rebuilds its config from it, while the fallback path gets start and
 * stop calls.
 */
package com.velnenor.lifelog.mapcompability.location;

import android.content.Context;

import com.google.android.gms.location.LocationRequest;
import com.velnenor.lifelog.logger.location.util.LocationUtils;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderConfiguration;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderDelegate;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderListener;

public class GoogleLocationLogger implements LocationProviderDelegate {

    private FallbackLocationLogger mFallbackLocationLogger;
    private FusedLocationLogger mFusedLocationLogger;
    private boolean mEnabled = false;
    private boolean mGooglePlayServicesAvailable = false;
    private boolean mIsPowerSaving;

    public GoogleLocationLogger(Context context, LocationProviderListener listener) {
        mGooglePlayServicesAvailable = LocationUtils.isLocationClientAvailable(context);

        if (!mGooglePlayServicesAvailable) {
            // The fallback logger gets an empty builder's defaults here; power saving is applied
            // later, in enableLogger, rather than through this config.
            mFallbackLocationLogger = new FallbackLocationLogger(context, listener);

            // Set a default config.
            FallbackLocationLoggerParams params = new FallbackLocationLoggerParams.Builder()
                    .build();
            FallbackLocationLoggerConfig config = new FallbackLocationLoggerConfig(params);
            mFallbackLocationLogger.setConfig(config);

        } else {
            mFusedLocationLogger = new FusedLocationLogger(context, listener);

            // mIsPowerSaving is still false at this point, so the first fused config always uses
            // the high-accuracy settings.
            updateLocationLoggerConfig();
        }
    }

    /**
     * Builds a fresh request on each call. For example, with mIsPowerSaving true it gets
     * PRIORITY_LOW_POWER and the power-saving intervals, and otherwise PRIORITY_HIGH_ACCURACY with
     * the high-accuracy intervals. The smallest displacement is the same in both modes.
     */
    private LocationRequest getLocationRequest() {
        LocationRequest request = LocationRequest.create();

        if (mIsPowerSaving) {
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            request.setInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_POSITION_INTERVAL_POWER_SAVING_.toMillis());
            request.setFastestInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_POWER_SAVING.toMillis());
        } else {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY.toMillis());
            request.setFastestInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_HIGH_ACCURACY.toMillis());
        }

        request.setSmallestDisplacement(LocationProviderConfiguration.Distance.GOOGLE_FUSED_POSITION_INTERVAL_METERS.toMeters());

        return request;
    }

    @Override
    public void destroy() {
        // Goes to the same logger chosen in the constructor; mEnabled is left unchanged here.
        if (!mGooglePlayServicesAvailable) {
            mFallbackLocationLogger.destroy();
        } else {
            mFusedLocationLogger.destroy();
        }
    }

    @Override
    public void enable() {
        synchronized (this) {
            // enableLogger runs while the lock is held, so two concurrent enable calls start the
            // logger once.
            if (!mEnabled) {
                enableLogger();
                mEnabled = true;
            }
        }
    }

    private void enableLogger() {
        if (!mGooglePlayServicesAvailable) {
            mFallbackLocationLogger.enable();
            // The fallback logger is enabled first and only then switched to power saving, so a
            // flag set while disabled takes effect on this enable.
            if (mIsPowerSaving) {
                mFallbackLocationLogger.startPowerSaving();
            }
        } else {
            // The config is rebuilt before enabling so that a power-saving change made while
            // disabled is in the request that enable starts.
            updateLocationLoggerConfig();
            mFusedLocationLogger.enable();
        }
    }

    @Override
    public void disable() {
        synchronized (this) {
            if (mEnabled) {
                disableLogger();
                mEnabled = false;
            }
        }
    }

    private void disableLogger() {
        if (!mGooglePlayServicesAvailable) {
            mFallbackLocationLogger.disable();
        } else {
            mFusedLocationLogger.disable();
        }
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    private void updateLocationLoggerConfig() {
        LocationRequest locationRequest = getLocationRequest();
        FusedLocationLoggerConfig fusedLoggerConfig = new FusedLocationLoggerConfig(locationRequest);
        mFusedLocationLogger.setConfig(fusedLoggerConfig);
    }

    @Override
    public boolean flush() {
        synchronized (this) {
            // Only the enabled check holds the lock; the chosen logger's flush result is returned
            // as is.
            if (!mEnabled) {
                return false;
            }
        }
        return !mGooglePlayServicesAvailable ? mFallbackLocationLogger.flush()
                : mFusedLocationLogger.flush();
    }

    @Override
    public void startPowerSaving() {
        // The flag is recorded even while disabled. The fused config is rebuilt from it on the
        // next enable, or on the next start or stop call made while enabled.
        mIsPowerSaving = true;

        // don't bother about updating the configuration if we are not enabled
        synchronized (this) {
            if (!mEnabled) {
                return;
            }
        }

        // While enabled, the fallback logger is told to start power saving, whereas the fused
        // logger gets a new config whose request now carries low-power priority and intervals.
        if (!mGooglePlayServicesAvailable) {
            mFallbackLocationLogger.startPowerSaving();
        } else {
            updateLocationLoggerConfig();
        }
    }

    @Override
    public void stopPowerSaving() {
        mIsPowerSaving = false;

        // don't bother about updating the configuration if we are not enabled
        synchronized (this) {
            if (!mEnabled) {
                return;
            }
        }

        // Mirrors startPowerSaving: the fallback logger gets a stop call, and the fused logger
        // gets a config rebuilt with the high-accuracy settings.
        if (!mGooglePlayServicesAvailable) {
            mFallbackLocationLogger.stopPowerSaving();
        } else {
            updateLocationLoggerConfig();
        }
    }
}
