package com.velnenor.lifelog.logger.location;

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

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class provided access to Google Fused location provider.
 */
public class LocationClient implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationEngine,
        LocationListener {

    private static final String TAG = LocationClient.class.getSimpleName();

    /**
     * These requests are static and shared by every instance. Each constructor reconfigures them
     * with the same values.
     */
    private static final LocationRequest LOCATION_REQUEST_HIGH = LocationRequest.create();
    private static final LocationRequest LOCATION_REQUEST_NORMAL = LocationRequest.create();
    private static final LocationRequest LOCATION_REQUEST_ONE = LocationRequest.create();
    private static final LocationRequest LOCATION_REQUEST_NONE = LocationRequest.create();
    /**
     * Set by the first start and cleared by stop. It decides when the handler thread is created
     * and quit.
     */
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    /**
     * True while a one-shot request waits for its first fix. That fix clears it, so only one
     * location is delivered.
     */
    private final AtomicBoolean mHasOneRequest = new AtomicBoolean(false);
    private final GoogleApiClient mGoogleApiClient;
    private final Context mContext;
    private final LocationProviderListener mLocationEngineListener;
    private Handler mLocationEventHandler;
    /**
     * Holds the last applied mode. While disconnected, it holds the mode that onConnected will
     * apply.
     */
    private Frequency mFrequency;

    /**
     * Creates an instance of LocationClient.
     *
     * @param context          the context to use for binding to the service.
     * @param locationEngineListener the listener to notify about location changes.
     */
    public LocationClient(Context context, LocationProviderListener locationEngineListener) {
        mContext = context;
        mLocationEngineListener = locationEngineListener;
        mFrequency = Frequency.NONE;

        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        LOCATION_REQUEST_HIGH.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LOCATION_REQUEST_HIGH.setInterval(LocationProviderConfiguration.Time
                .GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY
                .toMillis());
        LOCATION_REQUEST_HIGH.setFastestInterval(LocationProviderConfiguration.Time
                .GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_HIGH_ACCURACY
                .toMillis());

        LOCATION_REQUEST_NORMAL.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LOCATION_REQUEST_NORMAL.setInterval(LocationProviderConfiguration.Time
                .GOOGLE_FUSED_POSITION_INTERVAL_MEDIUM_ACCURACY
                .toMillis());
        LOCATION_REQUEST_NORMAL.setFastestInterval(LocationProviderConfiguration.Time
                .GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_MEDIUM_ACCURACY
                .toMillis());

        // No fastest interval is set, since only the first fix of a ONE request is used.
        LOCATION_REQUEST_ONE.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LOCATION_REQUEST_ONE.setInterval(LocationProviderConfiguration.Time
                .GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY
                .toMillis());

        //in order to reduce the load on location service we choose "PASSIVE" location priority

        LOCATION_REQUEST_NONE.setPriority(LocationRequest.PRIORITY_NO_POWER);
        // The interval is set even at no-power priority. Updates then arrive only when other
        // clients request locations.
        LOCATION_REQUEST_NONE.setInterval(LocationProviderConfiguration.Time
                .GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY
                .toMillis());
    }

    @Override
    public void start(Frequency frequency) {
        Logger.d(LogcatCategory.LOCATION, "start with frequency " + frequency);
        // This uses the same rule as GoogleLocationLogger: user-resolvable errors count as
        // available.
        if (isGoogleLocationAvailable(mContext)) {
            //first time we enter this method create a new thread in order to be able to remove the
            //location updates not on main thread
            if (mIsStarted.compareAndSet(false, true)) {
                // Fused location callbacks are delivered on this thread's looper, not on the
                // caller's thread.
                HandlerThread handlerThread = new HandlerThread("LocationEventThread");
                handlerThread.start();
                mLocationEventHandler = new Handler(handlerThread.getLooper());
            }
            //if google location client is connected then just update the frequency
            if (mGoogleApiClient.isConnected()) {
                // When connected, the mode applies immediately. Otherwise it is stored and applied
                // from onConnected.
                manageLocationFrequency(frequency);
            } else if (mGoogleApiClient.isConnecting()) {
                //if client is in connecting state the frequency will be updated when it will connect
                mFrequency = frequency;
            } else {
                mFrequency = frequency;
                if (!mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.registerConnectionCallbacks(this);
                }
                if (!mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
                    mGoogleApiClient.registerConnectionFailedListener(this);
                }
                //connect to google location service
                mGoogleApiClient.connect();
            }
        } else {
            Log.e(TAG, "No service available");
        }
    }

    /**
     * Updates the frequency that the {@code LocationClient} and implementing classes
     * should be working with. This method will be called only when the client is
     * successfully connected and  will manage the active state of the client accordingly.
     *
     * @param frequency the frequency to change to.
     */
    private void manageLocationFrequency(Frequency frequency) {
        Logger.d(LogcatCategory.LOCATION, "manageLocationFrequency " + frequency);
        // HIGH, NORMAL and NONE re-request only when the mode changes. Requesting again with the
        // same listener replaces its earlier request.
        switch (frequency) {
            case HIGH:
                if (mFrequency != frequency) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient,
                            LOCATION_REQUEST_HIGH,
                            this,
                            mLocationEventHandler.getLooper());
                    mFrequency = Frequency.HIGH;
                }
                break;

            case NORMAL:
                if (mFrequency != frequency) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient,
                            LOCATION_REQUEST_NORMAL,
                            this,
                            mLocationEventHandler.getLooper());
                    mFrequency = Frequency.NORMAL;
                }
                break;

            case NONE:
                if (mFrequency != frequency) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient,
                            LOCATION_REQUEST_NONE,
                            this,
                            mLocationEventHandler.getLooper());
                    mFrequency = Frequency.NONE;
                }
                break;

            case ONE:
                // ONE has no equality check, so every call either issues a request or delivers a
                // cached fix.
                LocationAvailability locationAvailability =
                        LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
                //first check if location is available
                if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                    Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (lastLocation != null) {
                        //if last location is available return it in order to save location requests
                        mLocationEngineListener.onLocationChanged(lastLocation);
                        //first send none request because location services is fast enough and will update the location
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                mGoogleApiClient,
                                LOCATION_REQUEST_NONE,
                                this,
                                mLocationEventHandler.getLooper());
                        mFrequency = Frequency.NONE;
                        // No fix is pending, so later callbacks in NONE mode are not forwarded.
                        mHasOneRequest.set(false);
                    } else {
                        //request location updates and when location is received stop updates
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                mGoogleApiClient,
                                LOCATION_REQUEST_ONE,
                                this,
                                mLocationEventHandler.getLooper());
                        mHasOneRequest.set(true);
                        mFrequency = Frequency.ONE;
                    }
                } else {
                    //location is not available, request location updates
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient,
                            LOCATION_REQUEST_ONE,
                            this,
                            mLocationEventHandler.getLooper());
                    mHasOneRequest.set(true);
                    mFrequency = Frequency.ONE;
                }

                break;

            // Any frequency not handled above falls back to the passive NONE request.
            default:
                //put google location service in active state to receive request from other applications
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient,
                        LOCATION_REQUEST_NONE,
                        this,
                        mLocationEventHandler.getLooper());
                mFrequency = Frequency.NONE;
        }
    }

    @Override
    public void stop() {
        Logger.d(LogcatCategory.LOCATION, "stop");
        if (mIsStarted.compareAndSet(true, false)) {
            // Reset so that a later start compares its mode against NONE.
            mFrequency = Frequency.NONE;
            if (mGoogleApiClient.isConnected()) {
                // Remove location updates and callbacks when unregistering from Google Location
                // updates.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                if (mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                }

                if (mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionFailedListener(this);
                }

                mGoogleApiClient.disconnect();
            }

            // This quits the handler thread. Because mIsStarted is false again, the next start
            // creates a new thread.
            mLocationEventHandler.getLooper().quitSafely();
        }
    }

    /**
     * Check if Google Play Services are available on the device.
     *
     * @return true if the service is available, false otherwise.
     */
    private boolean isGoogleLocationAvailable(Context context) {
        int gmsAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return gmsAvailable == ConnectionResult.SUCCESS || GoogleApiAvailability.getInstance().isUserResolvableError(gmsAvailable);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Frequency frequency = mFrequency;
        // No request is active after connecting, so the stored mode must not match the current one.
        if (frequency != Frequency.ONE) {
            mHasOneRequest.set(false);
            mFrequency = Frequency.ONE;
        }
        manageLocationFrequency(frequency);
        // Success is reported only after the stored mode has been applied.
        mLocationEngineListener.onProviderConnectionChanged(new ConnectionResult(ConnectionResult.SUCCESS, null));
    }

    /**
     * Suspension and failure are both reported as SERVICE_MISSING. Only onConnectionFailed logs
     * the actual result.
     */
    @Override
    public void onConnectionSuspended(int i) {
        //notify about suspension
        mLocationEngineListener.onProviderConnectionChanged(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.d(LogcatCategory.LOCATION, "onConnectionFailed " + connectionResult);
        //notify about connection failure
        mLocationEngineListener.onProviderConnectionChanged(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.d(LogcatCategory.LOCATION, "onLocationChanged " + location);
        // Locations received in NONE mode are never forwarded, so passive fixes triggered by other
        // clients are dropped.
        switch (mFrequency) {
            case NORMAL:
            case HIGH:
                //when in continuous mode just send locations
                mLocationEngineListener.onLocationChanged(location);
                break;

            case ONE:
                // compareAndSet lets only the first fix of a one-shot request through. Further
                // callbacks before the switch to NONE are ignored.
                if (mHasOneRequest.compareAndSet(true, false)) {
                    //in order to save power we set the mode to NONE after we return the current location
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient,
                            LOCATION_REQUEST_NONE,
                            this,
                            mLocationEventHandler.getLooper());
                    mFrequency = Frequency.NONE;

                    // The fix is forwarded after switching to NONE, so the listener receives it
                    // when the client is already passive.
                    mLocationEngineListener.onLocationChanged(location);
                }
                break;

            case NONE:
            default:
                break;
        }

    }
}
