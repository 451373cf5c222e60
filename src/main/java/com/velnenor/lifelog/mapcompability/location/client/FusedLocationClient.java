/*
 * Location client backed by the Google Play services fused provider through a GoogleApiClient.
 * requestUpdates stores the listener and, when a config bundle is given, reads its
 * LocationRequest, drops any current connection and builds a new client whose callbacks run on the
 * caller's looper. Location updates are requested only in onConnected. removeUpdates and destroy
 * first unregister updates if connected and then disconnect; destroy also unregisters the
 * connection callbacks. Connection events reach the listener as ConnectionResult values, and
 * onReconnect from WakefulConnectReceiver reconnects the current client.
 */
package com.velnenor.lifelog.mapcompability.location.client;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationClient;
import com.velnenor.lifelog.mapcompatibility.api.LocationClientListener;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderStatus;

public class FusedLocationClient extends AbstractLocationClient implements
        WakefulConnectReceiver.ReconnectListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = FusedLocationClient.class.getSimpleName();

    /**
     * Returned by getName as this client's provider name.
     */
    public static final String PROVIDER_NAME = "fused";
    /**
     * The key to the {@code LocationRequest} parcelable data that contains the update parameters
     */
    public static final String KEY_REQUEST = "fused_location_request";

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationClientListener mLocationListener;

    public FusedLocationClient(Context context) {
        super(context);
    }

    @Override
    public void destroy() {
        synchronized (this) {
            // Removing location updates needs a live connection, so it is checked apart from the
            // connecting case, which only needs a disconnect.
            if (isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }

            if (isConnectedOrConnecting()) {
                if (mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                }

                if (mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
                    mGoogleApiClient.unregisterConnectionFailedListener(this);
                }

                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Both helpers return false before the first requestUpdates with a config, because no
     * GoogleApiClient exists until then.
     */
    private boolean isConnectedOrConnecting() {
        return mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting());
    }

    private boolean isConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    @Override
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    })
    public void requestUpdates(Bundle config, LocationClientListener listener, Looper looper) {

        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        mLocationListener = listener;

        // With a null config only the listener is replaced. No connection is made, and an existing
        // connection keeps its earlier request.
        if (config != null) {
            mLocationRequest = config.getParcelable(KEY_REQUEST);
            synchronized (this) {
                // make sure that we are not connected or connecting before setting up a new client
                if (isConnectedOrConnecting()) {
                    // The old client is disconnected before it is replaced, so it no longer
                    // delivers callbacks to this object.
                    mGoogleApiClient.disconnect();
                }

                mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .setHandler(new Handler(looper)).build();

                // Connecting is asynchronous; updates are requested in onConnected, not here.
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void removeUpdates() {
        synchronized (this) {
            if (isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }

            if (isConnectedOrConnecting()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    })
    public void onConnected(Bundle connectionHint) {
        // forwards an available state, before requesting a location
        mLocationListener.onConnectionChanged(LocationProviderStatus.AVAILABLE.getConnectionResult());

        synchronized (this) {
            // Uses the request read from the most recent config bundle.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reported as temporarily unavailable; the listener is not told
        // that the client is disabled.
        mLocationListener.onConnectionChanged(LocationProviderStatus.TEMPORARY_UNAVAILABLE.getConnectionResult());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure result is sent first, followed by a disabled notice, in that order.
        mLocationListener.onConnectionChanged(connectionResult);
        mLocationListener.onClientDisabled();
    }

    @Override
    public void onReconnect() {
        synchronized (this) {
            // Reconnects the client built by the last requestUpdates with a config, so one must
            // have been made before this is called.
            mGoogleApiClient.reconnect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocationListener.onLocationChanged(location);
    }
}
