// Stand-in for Google Play services' com.google.android.gms.location.LocationServices. The fused
// location API hands on the fixes of Android's own LocationManager: the request's priority picks
// the provider (high accuracy: GPS, balanced and low power: network, no power: passive), its
// fastest interval and smallest displacement become the LocationManager's minimum time and
// distance, and each fix reaches the listener on the given looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    /** Status code of a request refused for lack of the location permission. */
    private static final int ERROR_NO_PERMISSION = 8;

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        private final Map<LocationListener, android.location.LocationListener> mRegistrations =
                new HashMap<>();

        private LocationManager manager(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location best = null;
            for (String provider : lm.getAllProviders()) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (SecurityException e) {
                    // no access to this provider
                }
            }
            return best;
        }

        @Override
        public LocationAvailability getLocationAvailability(GoogleApiClient client) {
            LocationManager lm = manager(client);
            return new LocationAvailability(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, LocationListener listener) {
            Looper looper = Looper.myLooper();
            return requestLocationUpdates(client, request, listener,
                    looper != null ? looper : Looper.getMainLooper());
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, final LocationListener listener, Looper looper) {
            LocationManager lm = manager(client);
            removeLocationUpdates(client, listener);
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                lm.requestLocationUpdates(provider(lm, request.getPriority()),
                        request.getFastestInterval(), request.getSmallestDisplacement(), relay,
                        looper);
            } catch (SecurityException e) {
                return PendingResult.of(new Status(ERROR_NO_PERMISSION, e.getMessage()));
            }
            synchronized (mRegistrations) {
                mRegistrations.put(listener, relay);
            }
            return PendingResult.of(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener relay;
            synchronized (mRegistrations) {
                relay = mRegistrations.remove(listener);
            }
            if (relay != null) {
                lm.removeUpdates(relay);
            }
            return PendingResult.of(Status.RESULT_SUCCESS);
        }

        private String provider(LocationManager lm, int priority) {
            String wanted;
            switch (priority) {
                case LocationRequest.PRIORITY_HIGH_ACCURACY:
                    wanted = LocationManager.GPS_PROVIDER;
                    break;
                case LocationRequest.PRIORITY_NO_POWER:
                    wanted = LocationManager.PASSIVE_PROVIDER;
                    break;
                default:
                    wanted = LocationManager.NETWORK_PROVIDER;
                    break;
            }
            return lm.getAllProviders().contains(wanted) ? wanted : LocationManager.PASSIVE_PROVIDER;
        }
    };

    private LocationServices() {
    }
}
