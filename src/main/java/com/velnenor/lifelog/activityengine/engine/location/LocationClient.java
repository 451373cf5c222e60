/*
 * Wraps the fused location provider of Google Play Services behind the LocationEngine interface.
 * It turns a requested Frequency into one of five shared LocationRequest settings and forwards
 * fixes and connection changes to a single LocationClientListener. start() sets up a background
 * HandlerThread on first use, records the wanted frequency, and either applies it at once or
 * connects and applies it from onConnected(). manageLocationFrequency() registers this object as
 * the update listener with the chosen request, and onLocationChanged() uses mFrequency and
 * mHasOneRequest to decide which fixes reach the listener. stop() removes the registration,
 * disconnects and ends the thread, so a later start() builds a new one.
 */
package com.velnenor.lifelog.activityengine.engine.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location engine backed by the fused location API of Google Play Services. It supports a
 * one-time location request as well as repeated location updates delivered to a
 * {@link LocationClientListener}.
 */
public class LocationClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationEngine {

    private static final String TAG = LocationClient.class.getSimpleName();

    /**
     * <pre>
     * Priority <b>HIGH_ACCURACY</b>
     * Interval: {@link LocationClientConfiguration.Time#HIGH_PREFERRED_INTERVAL}
     * Fastest interval: {@link LocationClientConfiguration.Time#HIGH_FASTEST_INTERVAL}
     * </pre>
     */
    private final static LocationRequest LOCATION_REQUEST_HIGH = LocationRequest.create();

    /**
     * <pre>
     * Priority <b>HIGH_ACCURACY</b>
     * Interval: {@link LocationClientConfiguration.Time#MEDIUM_PREFERRED_INTERVAL}
     * Fastest interval: {@link LocationClientConfiguration.Time#MEDIUM_FASTEST_INTERVAL}
     * </pre>
     */
    private final static LocationRequest LOCATION_REQUEST_NORMAL = LocationRequest.create();

    /**
     * <pre>
     * Priority <b>HIGH_ACCURACY</b>
     * Interval: {@link LocationClientConfiguration.Time#LOW_PREFERRED_INTERVAL}
     * Fastest interval: {@link LocationClientConfiguration.Time#MEDIUM_FASTEST_INTERVAL}
     * </pre>
     */
    private final static LocationRequest LOCATION_REQUEST_LOW = LocationRequest.create();

    /**
     * <pre>
     * Priority <b>HIGH_ACCURACY</b>
     * Interval: {@link LocationClientConfiguration.Time#HIGH_PREFERRED_INTERVAL}
     * </pre>
     */
    private final static LocationRequest LOCATION_REQUEST_ONE = LocationRequest.create();

    /**
     * <pre>
     * Priority <b>NO_POWER</b>
     * Interval: {@link LocationClientConfiguration.Time#HIGH_PREFERRED_INTERVAL}
     * Fastest interval: {@link LocationClientConfiguration.Time#MEDIUM_FASTEST_INTERVAL}
     * </pre>
     */
    private final static LocationRequest LOCATION_REQUEST_NONE = LocationRequest.create();

    /**
     * The GoogleApiClient.
     */
    private final GoogleApiClient mGoogleApiClient;

    /**
     * The application context.
     */
    private final Context mContext;

    /**
     * Receives fixes and connection changes. It may be null, in which case every callback to it is
     * skipped.
     */
    private LocationClientListener mLocationClientListener;

    /**
     * Frequency currently applied, or wanted once a pending connection completes. onConnected()
     * reads it and onLocationChanged() filters fixes by it. The constructor and stop() set it to
     * NONE.
     */
    private Frequency mFrequency;

    /**
     * Thread whose looper receives every fused location callback, so fixes are handled off the
     * caller's thread. start() creates it and stop() quits it, and manageLocationFrequency() needs
     * the handler that start() builds from it.
     */
    private HandlerThread mLocationEventHandlerThread;
    private Handler mLocationEventHandler;

    /**
     * compareAndSet lets only the first start() build the thread and only the first stop() after
     * it tear it down. Repeated start() calls reuse the thread and repeated stop() calls do
     * nothing.
     */
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);

    /**
     * True while a one-time request waits for its first fix. It is cleared when a cached location
     * satisfies ONE at once, or when onLocationChanged() forwards that first fix, so the fix is
     * passed on only once.
     */
    private final AtomicBoolean mHasOneRequest = new AtomicBoolean(false);

    /**
     * Maximum age of the last known location returned by {@link #getCurrentLocation()}.
     */
    private static final long MAX_ACCEPTED_TIME_FROM_LAST_LOCATION = TimeUnit.MINUTES.toMillis(30);

    /**
     * Constructor for the Location Service.
     *
     * @param context The application context.
     */
    public LocationClient(final Context context) {
        mContext = context;
        mFrequency = Frequency.NONE;
        // Registers this object for connection callbacks at build time. start() registers them
        // again because stop() unregisters them.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        // Repeated location updates
        LOCATION_REQUEST_HIGH.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The requests are static, so each constructor call writes the same settings into objects
        // shared by every instance. Intervals come from LocationClientConfiguration as int
        // milliseconds. For example, HIGH asks for a fix about every 10000 ms but accepts one as
        // often as every 1000 ms.
        LOCATION_REQUEST_HIGH.setInterval(LocationClientConfiguration.Time.HIGH_PREFERRED_INTERVAL.toMillis());
        LOCATION_REQUEST_HIGH.setFastestInterval(LocationClientConfiguration.Time.HIGH_FASTEST_INTERVAL.toMillis());

        LOCATION_REQUEST_NORMAL.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LOCATION_REQUEST_NORMAL.setInterval(LocationClientConfiguration.Time.MEDIUM_PREFERRED_INTERVAL.toMillis());
        LOCATION_REQUEST_NORMAL.setFastestInterval(LocationClientConfiguration.Time.MEDIUM_FASTEST_INTERVAL.toMillis());

        LOCATION_REQUEST_LOW.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LOCATION_REQUEST_LOW.setInterval(LocationClientConfiguration.Time.LOW_PREFERRED_INTERVAL.toMillis());
        // LOW asks for one fix per hour (3600000 ms) but still accepts fixes as often as every
        // 10000 ms.
        LOCATION_REQUEST_LOW.setFastestInterval(LocationClientConfiguration.Time.MEDIUM_FASTEST_INTERVAL.toMillis());

        // One-time request
        LOCATION_REQUEST_ONE.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Only the first fix this request yields is forwarded; see onLocationChanged().
        LOCATION_REQUEST_ONE.setInterval(LocationClientConfiguration.Time.HIGH_PREFERRED_INTERVAL.toMillis());

        // PRIORITY_NO_POWER yields only fixes that other requests on the device produce. It keeps
        // this object registered while onLocationChanged() drops those fixes in the NONE state.
        LOCATION_REQUEST_NONE.setPriority(LocationRequest.PRIORITY_NO_POWER);
        LOCATION_REQUEST_NONE.setInterval(LocationClientConfiguration.Time.HIGH_PREFERRED_INTERVAL.toMillis());
        LOCATION_REQUEST_NONE.setFastestInterval(LocationClientConfiguration.Time.MEDIUM_FASTEST_INTERVAL.toMillis());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Location getCurrentLocation() {
        Location location = null;
        // Null is returned unless the client is connected and the provider reports location as
        // available.
        if (mGoogleApiClient.isConnected()) {
            LocationAvailability locationAvailability = LocationServices.FusedLocationApi
                    .getLocationAvailability(mGoogleApiClient);
            if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                // The last fix must lie within 1800000 ms of now in either direction, because of
                // Math.abs. A fix taken 45 minutes ago gives null, and so would one stamped 40
                // minutes in the future.
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                // Check if this last location is not too old.
                if (lastLocation != null && Math.abs(System.currentTimeMillis() - lastLocation.getTime())
                        <= MAX_ACCEPTED_TIME_FROM_LAST_LOCATION) {
                    location = lastLocation;
                }
            }
        }
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(final Frequency frequency) {
        Logger.d(LogcatCategory.LOCATION, " start with frequency " + frequency);
        // User-resolvable errors count as available here, so connect() may still be attempted and
        // end in onConnectionFailed().
        if (isGoogleLocationAvailable(mContext)) {
            // Only the first start() after construction or after stop() builds the thread. Later
            // calls only change the frequency.
            if (mIsStarted.compareAndSet(false, true)) {
                mLocationEventHandlerThread = new HandlerThread("LocationEventThread");
                mLocationEventHandlerThread.start();
                mLocationEventHandler = new Handler(mLocationEventHandlerThread.getLooper());
                // Registers again because stop() unregisters both callbacks. The checks keep this
                // object from being added twice.
                if (!mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.registerConnectionCallbacks(this);
                }
                if (!mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
                    mGoogleApiClient.registerConnectionFailedListener(this);
                }
            }
            // When connected, the frequency is applied now. When connecting, it is stored so
            // onConnected() applies it. Otherwise it is stored and a connection is begun;
            // start(HIGH) on a fresh client stores HIGH, and onConnected() later requests
            // LOCATION_REQUEST_HIGH.
            if (mGoogleApiClient.isConnected()) {
                manageLocationFrequency(frequency);
            } else if (mGoogleApiClient.isConnecting()) {
                mFrequency = frequency;
            } else {
                mFrequency = frequency;
                mGoogleApiClient.connect();
            }
        } else {
            Log.e(TAG, "No service available");
        }
    }

    /**
     * Each branch calls requestLocationUpdates with this same listener, which in the fused
     * location API replaces the earlier request, so switching frequency needs no explicit removal.
     * The log shows the previous mFrequency, because each branch updates it only after the
     * request.
     */
    private void manageLocationFrequency(final Frequency frequency) {
        Logger.d(LogcatCategory.LOCATION, " manageLocationFrequency " + mFrequency + "  --> " + frequency);
        switch (frequency) {

            case HIGH:
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, LOCATION_REQUEST_HIGH,
                                this, mLocationEventHandler.getLooper());
                mFrequency = Frequency.HIGH;
                break;

            case NORMAL:
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, LOCATION_REQUEST_NORMAL,
                                this, mLocationEventHandler.getLooper());
                mFrequency = Frequency.NORMAL;
                break;

            case LOW:
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, LOCATION_REQUEST_LOW,
                                this, mLocationEventHandler.getLooper());
                mFrequency = Frequency.LOW;
                break;

            // NONE still registers a passive request instead of removing updates, so the client
            // stays subscribed while onLocationChanged() ignores what arrives.
            case NONE:
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, LOCATION_REQUEST_NONE,
                                this, mLocationEventHandler.getLooper());
                mFrequency = Frequency.NONE;
                break;

            // ONE first tries the cached fix, with no age limit, unlike getCurrentLocation(). If a
            // fix is present, it goes straight to the listener on the thread that called this
            // method and the client drops to NONE. Otherwise a real request is made and the flag
            // records that its first fix is still owed.
            case ONE:
                final LocationAvailability locationAvailability = LocationServices.FusedLocationApi
                        .getLocationAvailability(mGoogleApiClient);
                if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                    final Location lastLocation = LocationServices.FusedLocationApi
                            .getLastLocation(mGoogleApiClient);
                    if (lastLocation != null) {
                        // the location is valid, return to the caller
                        if (mLocationClientListener != null) {
                            mLocationClientListener.onLocationChanged(lastLocation);
                        }
                        LocationServices.FusedLocationApi
                                .requestLocationUpdates(mGoogleApiClient, LOCATION_REQUEST_NONE,
                                        this, mLocationEventHandler.getLooper());
                        mFrequency = Frequency.NONE;
                        mHasOneRequest.set(false);
                        break;
                    }
                }
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, LOCATION_REQUEST_ONE,
                        this, mLocationEventHandler.getLooper());
                mHasOneRequest.set(true);
                mFrequency = Frequency.ONE;
                break;

            // If none of them were selected, just set it to NONE.
            default:
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, LOCATION_REQUEST_NONE,
                                this, mLocationEventHandler.getLooper());
                mFrequency = Frequency.NONE;
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        Logger.d(LogcatCategory.LOCATION, " stop");
        // A second stop(), or one before any start(), does nothing.
        if (mIsStarted.compareAndSet(true, false)) {
            mFrequency = Frequency.NONE;
            // Updates are removed and the client disconnected only while it is connected. The
            // callbacks are unregistered so a late connection event cannot apply a frequency after
            // stop().
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                if (mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                }
                if (mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionFailedListener(this);
                }
                mGoogleApiClient.disconnect();
            }
            // Queued callbacks are dropped before quitSafely(). A quit thread cannot run again, so
            // start() creates a new one.
            mLocationEventHandler.removeCallbacksAndMessages(null);
            mLocationEventHandlerThread.quitSafely();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocationClientListener(final LocationClientListener locationClientListener) {
        // Also used for the cached fix that a ONE request delivers at once, so it must be set
        // before start(ONE) for that fix to reach a listener.
        mLocationClientListener = locationClientListener;
    }

    /**
     * Check if Google Services are available on this device.
     * Returns true when Google Play Services are available, or when the reported error is one
     * that the user can resolve.
     *
     * @param context The application context.
     * @return true to denote that the device supports the usage of Google Location Services, otherwise false.
     */
    private boolean isGoogleLocationAvailable(final Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // SUCCESS or any error the user can resolve counts as available. Other results make
        // start() only log an error.
        return result == ConnectionResult.SUCCESS
                || GoogleApiAvailability.getInstance().isUserResolvableError(result);
    }

    // GoogleApiClient::ConnectionCallbacks methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onConnected(final Bundle bundle) {
        Logger.d(LogcatCategory.LOCATION, " onConnected " + bundle);
        // Applies whatever frequency start() stored while connecting, then reports SUCCESS. For a
        // ONE request with a cached fix, the listener therefore gets the fix before the connection
        // result.
        manageLocationFrequency(mFrequency);
        if (mLocationClientListener != null) {
            mLocationClientListener.onConnectionChanged(new ConnectionResult(ConnectionResult.SUCCESS, null));
        }
    }

    @Override
    public void onConnectionSuspended(final int i) {
        Logger.d(LogcatCategory.LOCATION, " onConnectionSuspended " + i);
        // Reported as INTERRUPTED. The suspension cause in i is only logged.
        if (mLocationClientListener != null) {
            mLocationClientListener.onConnectionChanged(
                    new ConnectionResult(ConnectionResult.INTERRUPTED, null));
        }
    }

    // GoogleApiClient::OnConnectionFailedListener methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        Logger.d(LogcatCategory.LOCATION, " onConnectionFailed " + connectionResult);
        // Every failure is reported as SERVICE_MISSING, whatever its code. The received code is
        // only logged.
        if (mLocationClientListener != null) {
            mLocationClientListener.onConnectionChanged(
                    new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        }
    }

    // LocationListener methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onLocationChanged(final Location location) {
        Logger.d(LogcatCategory.LOCATION, " onLocationChanged " + location);
        // HIGH, NORMAL and LOW forward every fix; ONE forwards a single fix. Fixes in any other
        // state are dropped.
        switch (mFrequency) {

            // The continuous modes forward each fix as it arrives on the background looper.
            case HIGH:
            case NORMAL:
            case LOW:
                if (mLocationClientListener != null) {
                    mLocationClientListener.onLocationChanged(location);
                }
                break;
            case ONE:
                // Deliver only the first location of a one-time request, then fall back to NONE.
                if (mHasOneRequest.compareAndSet(true, false)) {
                    LocationServices.FusedLocationApi
                            .requestLocationUpdates(mGoogleApiClient, LOCATION_REQUEST_NONE,
                                    this, mLocationEventHandler.getLooper());
                    mFrequency = Frequency.NONE;
                    if (mLocationClientListener != null) {
                        mLocationClientListener.onLocationChanged(location);
                    }
                }
                break;
            default:
                // nothing to do actually..
                break;
        }
    }
}
