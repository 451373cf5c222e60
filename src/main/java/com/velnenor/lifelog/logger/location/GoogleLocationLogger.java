package com.velnenor.lifelog.logger.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velnenor.lifelog.activityengine.engine.PowerManagerListener;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that implements the Google Location logger functionality.
 */
public class GoogleLocationLogger {

    /**
     * This stays null when Play Services is unavailable at construction. Every method checks it,
     * so the logger then does nothing.
     */
    private LocationEngine mGoogleLocationEngine;
    /**
     * This tracks the requested state independently of the engine. isEnabled can report true even
     * when no engine exists.
     */
    private AtomicBoolean mIsEnabled = new AtomicBoolean(false);

    /**
     * Default constructor.
     *
     * @param context  the context used to check Google Play Services version.
     * @param listener listens to location data.
     */
    public GoogleLocationLogger(Context context,
                                LocationProviderListener listener) {
        if (isGooglePlayServicesAvailable(context)) {
            mGoogleLocationEngine = new LocationClient(context, listener);
        } else {
            // The listener is notified synchronously from the constructor, before the caller holds
            // the new instance.
            listener.onProviderConnectionChanged(new ConnectionResult(ConnectionResult.SERVICE_MISSING,
                    null));
        }
    }

    /**
     * Destroy logger and stop listening to location events.
     */
    public void destroy() {
        if (mGoogleLocationEngine != null) {
            // destroy stops the engine but leaves mIsEnabled unchanged. A later enable() therefore
            // does nothing until disable() has been called.
            mGoogleLocationEngine.stop();
        }
    }

    /**
     * Enables Google Location Logger.
     */
    public void enable() {
        // compareAndSet makes repeated enable calls no-ops. Only the first one starts the engine,
        // in passive NONE mode.
        if (mIsEnabled.compareAndSet(false, true)) {
            if (mGoogleLocationEngine != null) {
                mGoogleLocationEngine.start(LocationEngine.Frequency.NONE);
            }
        }
    }

    /**
     * Disable Google Location Logger.
     */
    public void disable() {
        if (mIsEnabled.compareAndSet(true, false)) {
            if (mGoogleLocationEngine != null) {
                mGoogleLocationEngine.stop();
            }
        }
    }

    /**
     * Returns the state of the Logger.
     *
     * @return true if the logger is enabled, false otherwise.
     */
    public boolean isEnabled() {
        return mIsEnabled.get();
    }

    /**
     * Flush logger.
     * This requests a single location, returning the last known location if available.
     *
     * @return true if the logger was enabled, false otherwise.
     */
    public boolean flush() {
        if (mIsEnabled.get()) {
            if (mGoogleLocationEngine != null) {
                // ONE is a single-fix request. LocationClient delivers the last known location
                // when one is available and then drops back to NONE.
                mGoogleLocationEngine.start(LocationEngine.Frequency.ONE);
                // true means a request was issued, not that a location was delivered. Any fix
                // arrives later through the listener.
                return true;
            }
        }
        return false;
    }

    /**
     * Set power level mode for location polling.
     *
     * @param powerLevel power level config.
     */
    public void setPowerLevel(PowerManagerListener.PowerLevel powerLevel) {
        // This is logged before the enabled check, so ignored calls still show up in the LOCATION
        // log.
        Logger.d(LogcatCategory.LOCATION, "set power level : " + powerLevel + " and is enabled ?" + mIsEnabled.get());
        if (mIsEnabled.get()) {
            if (mGoogleLocationEngine != null) {
                // Power levels map to engine modes: HIGH to HIGH, MEDIUM to NORMAL. Any level not
                // listed falls back to NONE.
                switch (powerLevel) {
                    case HIGH:
                        mGoogleLocationEngine.start(LocationEngine.Frequency.HIGH);
                        break;
                    case MEDIUM:
                        mGoogleLocationEngine.start(LocationEngine.Frequency.NORMAL);
                        break;
                    case LOW:
                        //in order to save power we set the mode to NONE after we return the current location
                        mGoogleLocationEngine.start(LocationEngine.Frequency.ONE);
                        mGoogleLocationEngine.start(LocationEngine.Frequency.NONE);
                        break;
                    default:
                        mGoogleLocationEngine.start(LocationEngine.Frequency.NONE);
                }
            }
        }
    }

    /**
     * Check if Google Play Services are available on the device.
     *
     * @param context the context used to check Google Play services.
     * @return true if the service is available, false otherwise.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        int gmsAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // User-resolvable errors also count as available. An engine is then created, and any
        // connection problem is reported later through the listener.
        return gmsAvailable == ConnectionResult.SUCCESS
                || GoogleApiAvailability.getInstance().isUserResolvableError(gmsAvailable);
    }
}
