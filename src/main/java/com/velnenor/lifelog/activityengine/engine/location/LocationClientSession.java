package com.velnenor.lifelog.activityengine.engine.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class contain the client and keep a set of sessions as long as one of them need the location
 * client
 */
public class LocationClientSession {

    /**
     * One per process, created lazily under the class lock in getInstance.
     */
    private static LocationClientSession sInstance = null;

    private final LocationEngine mLocationEngine;

    // Sessions key = hash code of the session uuid, value engine name
    private final Map<Integer, String> mSessions = new ConcurrentHashMap<>();

    private LocationClientSession(final Context context) {
        // Stays null when Play Services is unavailable; every public method then does nothing.
        LocationEngine locationEngine = null;
        if (isGooglePlayServicesAvailable(context)) {
            locationEngine = new LocationClient(context);
        }
        mLocationEngine = locationEngine;
    }

    public static LocationClientSession getInstance(final Context context) {
        synchronized (LocationClientSession.class) {
            if (sInstance == null) {
                // Only the first caller's context is used; contexts passed later are ignored.
                sInstance = new LocationClientSession(context);
            }
            return sInstance;
        }
    }

    /**
     * Set a listener to trigger when the connection state changes or when the location change
     *
     * @param clientListener
     *         the listener to trigger
     */
    public void setLocationClientListener(final LocationClientListener clientListener) {
        if (mLocationEngine != null) {
            mLocationEngine.setLocationClientListener(clientListener);
        }
    }

    /**
     * Register a session with the location client. This will make sure that the location client is active as long as
     * one engine keeps the session active.
     *
     * @param sessionId
     *         the id of the session to add
     * @param engineId
     *         the id of the engine that require it's own location session
     */
    public synchronized void startTrackingSession(UUID sessionId, final String engineId) {
        if (mLocationEngine != null) {
            // Every new session asks for HIGH, even when the engine is already running; start then
            // re-applies the frequency.
            mLocationEngine.start(LocationEngine.Frequency.HIGH);
            // Keyed by the UUID's hashCode. Registering the same id twice keeps a single entry, so
            // one stop removes it.
            mSessions.put(sessionId.hashCode(), engineId);
        }
    }

    /**
     * Stop a location session, if this was the session that required the location client we will
     * also stop tracking
     *
     * @param sessionId
     *         the id of the session to stop
     */
    public synchronized void stopTrackingSession(UUID sessionId) {
        // Stopping an unknown id still stops the engine if no sessions remain.
        mSessions.remove(sessionId.hashCode());
        if (mSessions.keySet().isEmpty() && mLocationEngine != null) {
            mLocationEngine.stop();
        }
    }

    public void stopAllSessions() {
        // Drops every session regardless of owner and stops the engine even if it was never
        // started.
        mSessions.clear();
        if (mLocationEngine != null) {
            mLocationEngine.stop();
        }
    }

    /**
     * Check and return if the device has google location services available for the application to use.
     * Returns true when Google Play Services are available, or when the reported error is one
     * that the user can resolve.
     *
     * @return true to denote that the device supports the usage of Google Location Services, otherwise false.
     */
    private static boolean isGooglePlayServicesAvailable(final Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS
                || GoogleApiAvailability.getInstance().isUserResolvableError(result);
    }
}
