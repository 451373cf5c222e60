/*
 * Drives the fused location provider of Google Play services on behalf of one
 * LocationProviderListener, turning a requested Frequency into a matching location request. start
 * checks Play services and creates a private handler thread on the first start after construction
 * or after a stop. It then either applies the frequency right away or stores it in mFrequency and
 * connects, and onConnected applies the stored value. Location callbacks run on that thread and
 * are forwarded or dropped depending on mFrequency; ONE yields a single fix before falling back to
 * the no-power request. stop removes updates, disconnects and quits the thread.
 */
package com.velnenor.lifelog.logger.location.client.fused;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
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
import com.velnenor.lifelog.logger.location.api.LocationProviderConfiguration;
import com.velnenor.lifelog.logger.location.api.LocationProviderListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderStatus;
import com.velnenor.lifelog.logger.location.api.LocationProviderType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A thin layer over GoogleApiClient to simplify the Location specific parts.
 */
public class LocationClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationEngine, LocationListener {
    private static final String TAG = LocationClient.class.getSimpleName();

    /**
     * The four requests are static, so every instance shares them, and each constructor call sets
     * them again with the same configuration values.
     */
    private static final LocationRequest LOCATION_REQUEST_HIGH = LocationRequest.create();
    private static final LocationRequest LOCATION_REQUEST_NORMAL = LocationRequest.create();
    private static final LocationRequest LOCATION_REQUEST_ONE = LocationRequest.create();
    private static final LocationRequest LOCATION_REQUEST_NONE = LocationRequest.create();

    /**
     * Frequency last requested from the provider. While the client is not connected it holds the
     * frequency that onConnected will apply. It also selects how onLocationChanged treats incoming
     * fixes.
     */
    private Frequency mFrequency;

    private final GoogleApiClient mGoogleApiClient;
    private final LocationProviderListener mLocationEngineListener;
    private final Context mContext;

    /**
     * Set by the first start and cleared by stop, so the handler thread is created and torn down
     * once per start/stop cycle.
     */
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);

    /**
     * Handler whose looper receives all location callbacks. It is only set inside start, so any
     * path that reaches manageLocationFrequency needs a prior start.
     */
    private Handler mLocationEventHandler;

    /**
     * True while a ONE request waits for its first fix; the compareAndSet in onLocationChanged
     * lets just one fix through.
     */
    private final AtomicBoolean mHasOneRequest = new AtomicBoolean(false);

    /**
     * Instantiate a {@link LocationClient}.
     *
     * @param context  the context to use when instantiating GoogleApiClient
     * @param engineListener Class to notify with new values
     */
    public LocationClient(Context context, LocationProviderListener engineListener) {
        mContext = context;
        mLocationEngineListener = engineListener;
        mFrequency = Frequency.NONE;
        // The client registers this object for callbacks at build time; start registers them again
        // only if stop has removed them.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        LOCATION_REQUEST_HIGH.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LOCATION_REQUEST_HIGH.setInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY.toMillis());
        LOCATION_REQUEST_HIGH.setFastestInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_HIGH_ACCURACY.toMillis());

        LOCATION_REQUEST_NORMAL.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LOCATION_REQUEST_NORMAL.setInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_POSITION_INTERVAL_MEDIUM_ACCURACY.toMillis());
        LOCATION_REQUEST_NORMAL.setFastestInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_MEDIUM_ACCURACY.toMillis());

        // ONE uses the high-accuracy interval but sets no fastest interval, and the request is
        // replaced after the first fix.
        LOCATION_REQUEST_ONE.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LOCATION_REQUEST_ONE.setInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY.toMillis());

        // PRIORITY_NO_POWER keeps a request registered without the provider computing fixes of its
        // own, so updates arrive only when another app asks for location.
        LOCATION_REQUEST_NONE.setPriority(LocationRequest.PRIORITY_NO_POWER);
        LOCATION_REQUEST_NONE.setInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY.toMillis());
    }

    /**
     * Applies the frequency if the GoogleApiClient is connected, otherwise
     * stores it and connects the GoogleApiClient.
     */
    @Override
    public void start(Frequency frequency) {
        Logger.d(LogcatCategory.LOCATION, "start with frequency " + frequency);

        // A user-resolvable Play services error still counts as available here, so the client is
        // still connected in that case.
        if (isGoogleLocationAvailable(mContext)) {
            if (mIsStarted.compareAndSet(false, true)) {
                HandlerThread ht = new HandlerThread("LocationEventThread");
                ht.start();
                mLocationEventHandler = new Handler(ht.getLooper());
            }

            // Three cases: connected applies the frequency now; connecting only stores it, because
            // onConnected will apply it; disconnected stores it, re-registers the callbacks that
            // stop removed, and connects.
            if (mGoogleApiClient.isConnected()){
                manageLocationFrequency(frequency);
            } else if (mGoogleApiClient.isConnecting()){
                mFrequency = frequency;
            } else {
                mFrequency = frequency;
                if (!mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.registerConnectionCallbacks(this);
                }
                if (!mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
                    mGoogleApiClient.registerConnectionFailedListener(this);
                }
                mGoogleApiClient.connect();
            }
        } else {
            Log.e(TAG, "No service available");
        }
    }

    private void manageLocationFrequency(Frequency frequency){
        Logger.d(LogcatCategory.LOCATION, "manageLocationFrequency " + frequency);
        // HIGH, NORMAL and NONE issue a new request only when the frequency differs from
        // mFrequency, so repeating start(HIGH) does not re-register. Requesting again with the
        // same listener replaces the earlier request.
        switch (frequency) {
            case HIGH:
                if (mFrequency != frequency) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                            LOCATION_REQUEST_HIGH, this, mLocationEventHandler.getLooper());
                    mFrequency = Frequency.HIGH;
                }
                break;
            case NORMAL:
                if (mFrequency != frequency) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                            LOCATION_REQUEST_NORMAL, this, mLocationEventHandler.getLooper());
                    mFrequency = Frequency.NORMAL;
                }
                break;
            case NONE:
                if (mFrequency != frequency) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                            LOCATION_REQUEST_NONE, this, mLocationEventHandler.getLooper());
                    mFrequency = Frequency.NONE;
                }
                break;
            // ONE is handled on every call, without the equality check. If a cached last location
            // exists, it is delivered at once and the client falls back to NONE; otherwise it asks
            // for fresh high-accuracy fixes and waits in onLocationChanged.
            case ONE:
                LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
                if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                    Location initialLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (initialLocation != null) {
                        mLocationEngineListener.onLocationChanged(initialLocation);
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                                LOCATION_REQUEST_NONE, this, mLocationEventHandler.getLooper());
                        mFrequency = Frequency.NONE;
                        mHasOneRequest.set(false);
                        // This break leaves the whole switch and skips the fallback request below.
                        break;
                    }
                }

                // No initial location available, need to activate receiver
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        LOCATION_REQUEST_ONE, this, mLocationEventHandler.getLooper());
                mHasOneRequest.set(true);
                mFrequency = Frequency.ONE;
                break;
            // Not reached by the four current Frequency values; it falls back to the no-power
            // request.
            default:
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        LOCATION_REQUEST_NONE, this, mLocationEventHandler.getLooper());
                mFrequency = Frequency.NONE;
                break;
        }
    }

    /**
     * Stops and disconnects the GoogleApiClient.
     */
    @Override
    public void stop() {
        Logger.d(LogcatCategory.LOCATION, "stop");
        // Only the first stop after a start tears anything down; further calls do nothing.
        if (mIsStarted.compareAndSet(true, false)) {
            mFrequency = Frequency.NONE;

            // Location updates can only be removed through a client that is connected; a
            // connecting client is only disconnected.
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
                // Removing the callbacks keeps a client that is still connecting from calling
                // onConnected and requesting updates after the stop.
                if (mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                }
                if (mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionFailedListener(this);
                }
                mGoogleApiClient.disconnect();
            }
            // Quitting after the updates are removed lets already queued location callbacks
            // finish; the next start builds a new thread.
            mLocationEventHandler.getLooper().quitSafely();
        }
    }

    /**
     * Returns true for SUCCESS and for errors the user can resolve, such as an outdated Play
     * services install.
     */
    private boolean isGoogleLocationAvailable(Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return (result == ConnectionResult.SUCCESS
                || GoogleApiAvailability.getInstance().isUserResolvableError(result));
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The frequency stored before connecting has not been requested yet
        Frequency requested = mFrequency;
        // Resetting to NONE defeats the equality check in manageLocationFrequency. After
        // start(HIGH) while disconnected, requested is HIGH and mFrequency becomes NONE, so HIGH
        // != NONE issues the request. A stored NONE issues nothing.
        mFrequency = Frequency.NONE;
        manageLocationFrequency(requested);
        // The listener hears AVAILABLE only after the stored frequency has been requested.
        mLocationEngineListener.onProviderConnectionChanged(LocationProviderType.GOOGLE_FUSED,
                LocationProviderStatus.AVAILABLE.getConnectionResult());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only reported: the stored frequency and any active request are left as they are.
        mLocationEngineListener.onProviderConnectionChanged(LocationProviderType.GOOGLE_FUSED,
                LocationProviderStatus.TEMPORARY_UNAVAILABLE.getConnectionResult());
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Logger.d(LogcatCategory.LOCATION, "onConnectionFailed " + result);
        mLocationEngineListener.onProviderConnectionChanged(LocationProviderType.GOOGLE_FUSED,
                LocationProviderStatus.OUT_OF_SERVICE.getConnectionResult());
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.d(LogcatCategory.LOCATION, "onLocationChanged " + location);
        // HIGH and NORMAL forward every fix. ONE forwards the first fix and switches to the
        // no-power request. NONE drops fixes, including those the no-power request brings in.
        switch (mFrequency) {
            case HIGH:
            case NORMAL:
                mLocationEngineListener.onLocationChanged(location);
                break;
            case ONE:
                if (mHasOneRequest.compareAndSet(true, false)) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                            LOCATION_REQUEST_NONE, this, mLocationEventHandler.getLooper());
                    mFrequency = Frequency.NONE;
                    mLocationEngineListener.onLocationChanged(location);
                }
                break;
            case NONE:
                break;
        }
    }
}
