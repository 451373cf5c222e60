/*
 * Drives the Google Play services fused location API through a GoogleApiClient. requestUpdates
 * stores the listener and, when a config is given, takes its LocationRequest and builds and
 * connects a fresh GoogleApiClient whose callbacks run on the caller's looper. Once connected, the
 * client reports AVAILABLE and requests updates; suspension, failure and each location are
 * forwarded to the stored listener. removeUpdates and destroy remove updates if connected and then
 * disconnect, so a later request starts with a new connection.
 */
package com.velnenor.lifelog.logger.location.client;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.velnenor.lifelog.logger.location.api.AbstractLocationClient;
import com.velnenor.lifelog.logger.location.api.LocationClientListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderStatus;

/**
 * Google FLPClient
 */
public class FusedLocationClient extends AbstractLocationClient
    implements WakefulConnectReceiver.ReconnectListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String PROVIDER_NAME = "fused";

    public static final String KEY_REQUEST = "fused_location_request";

    private static final String TAG = FusedLocationClient.class.getSimpleName();

    /**
     * Replaced on every requestUpdates that has a config; every read and write of it happens under
     * this object's monitor.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationClientListener mLocationListener;

    public FusedLocationClient(Context context) {
        super(context);
    }

    @Override
    public void destroy() {
        synchronized (this) {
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

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    @Override
    public void requestUpdates(Bundle config, @NonNull LocationClientListener listener,
        @NonNull Looper looper) {

        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        // With a null config nothing else happens: any existing connection keeps running and now
        // reports to this listener.
        mLocationListener = listener;

        if (config != null) {
            // This key must match the string the manager stores its request under; both constants
            // are "fused_location_request".
            mLocationRequest = config.getParcelable(KEY_REQUEST);

            synchronized (this) {
                // The previous client is disconnected rather than reused, so the new request and
                // looper take effect on a fresh connection.
                if (isConnectedOrConnecting()) {
                    mGoogleApiClient.disconnect();
                }
                mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(FusedLocationClient.this)
                    .addOnConnectionFailedListener(FusedLocationClient.this)
                    .setHandler(new Handler(looper))
                    .build();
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

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Availability is reported before updates are requested, so listeners see the connection
        // before the first location.
        mLocationListener.onConnectionChanged(LocationProviderStatus.AVAILABLE.getConnectionResult());

        synchronized (this) {
            // Uses the request taken from the most recent config; updates are delivered to
            // onLocationChanged below.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reported as TEMPORARY_UNAVAILABLE, which carries
        // NETWORK_ERROR.
        mLocationListener.onConnectionChanged(LocationProviderStatus.TEMPORARY_UNAVAILABLE.getConnectionResult());
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        mLocationListener.onConnectionChanged(connectionResult);

        // A failed connection is reported as the client being disabled
        mLocationListener.onClientDisabled();
    }

    @Override
    public void onReconnect() {
        synchronized (this) {
            // Reconnects the current client; when it connects again, onConnected requests updates
            // again with the stored request.
            mGoogleApiClient.reconnect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocationListener.onLocationChanged(location);
    }

}
