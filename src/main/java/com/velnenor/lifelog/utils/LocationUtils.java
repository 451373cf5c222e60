/*
 * Provides static location helpers that keep no state between calls: reading the device's last
 * known position from the fused location provider in Google Play services, turning a "lat,lng"
 * string held by a MoveLocation into a Location, and measuring the great-circle distance between
 * two LatLng points. The coordinate bounds are used for parsing, and the degree-to-radian factor
 * is used for the distance.
 */
package com.velnenor.lifelog.utils;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.MoveLocation;

import java.util.concurrent.TimeUnit;

public class LocationUtils {
    private static final double MIN_LAT = -90;
    private static final double MAX_LAT = 90;
    private static final double MIN_LNG = -180;
    private static final double MAX_LNG = 180;

    private static final long MAX_ACCEPTED_TIME_FROM_LAST_LOCATION
            = TimeUnit.MINUTES.toMillis(30);
    /**
     * Multiplier that converts degrees to radians, so 90 degrees becomes pi/2.
     */
    private static final double RADIUS_FACTOR = Math.PI / 180;

    private LocationUtils(){};

    /**
     * gets the last known location from the fused location provider
     * @param context
     * @return the location or null in case of a problem
     */
    public static Location getLocation(Context context) {
        if (!RuntimePermissionsUtils.isLocationAccessGranted(context)) {
            return null;
        }

        // A user-resolvable Play services error still goes on to the connection attempt; only
        // errors that cannot be resolved return null here.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS
                && !GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
            return null;
        }

        Location result = null;

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();

        // blockingConnect blocks the calling thread until the connection succeeds or fails, so
        // this method must not run on the main thread.
        ConnectionResult connectionResult = googleApiClient.blockingConnect();

        if (!connectionResult.isSuccess()) {
            return null;
        }

        LocationAvailability availability = LocationServices.FusedLocationApi.
                getLocationAvailability(googleApiClient);
        // A null availability and an unavailable location both give a null result.
        if (availability != null && availability.isLocationAvailable()) {

            result = LocationServices.FusedLocationApi.
                    getLastLocation(googleApiClient);

            if (result != null) {
                long millisFromLastLocation = Math.abs(System.currentTimeMillis() -
                        result.getTime());
                if (millisFromLastLocation > MAX_ACCEPTED_TIME_FROM_LAST_LOCATION) {
                    // an older location is returned as well
                }
            }

        } else {
            result = null;
        }


        return result;
    }

    /**
     * Creates a android.location.Location object from a MoveLocation object
     * @param moveLocation The MoveLocation object to extract coordinates from
     * @return Location object
     */
    public static Location getLocationFromMoveLocation(MoveLocation moveLocation) {
        if (moveLocation == null) {
            return null;
        }

        String location = moveLocation.getLocation();
        if (location == null) {
            return null;
        }

        // The string must split into exactly two non-empty parts: "12.5,-3.2" gives latitude 12.5
        // and longitude -3.2, while "12.5" or "1,2,3" return null.
        String[] split = location.split(",");

        if (split.length != 2 || TextUtils.isEmpty(split[0]) || TextUtils.isEmpty(split[1])) {
            return null;
        }

        Location loc = null;
        try {
            // Location.convert accepts decimal degrees or colon-separated degree forms and throws
            // IllegalArgumentException on a bad format, which the catch below turns into a null
            // result.
            double lat = android.location.Location.convert(split[0]);
            if (lat > MAX_LAT || lat < MIN_LAT) {
                return null;
            }
            double lng = android.location.Location.convert(split[1]);

            if (lng > MAX_LNG || lng < MIN_LNG) {
                return null;
            }
            loc = new Location((String)null);
            loc.setLatitude(lat);
            loc.setLongitude(lng);
        } catch (IllegalArgumentException e) {
        }

        // Null when either part failed to parse.
        return loc;
    }

    /**
     * Calculates the distance between two points
     * @param center	The first point
     * @param avoidArea	The second point
     * @return			The distance in meters
     */
    public static double getDistance(LatLng center,
            LatLng avoidArea) {
        // Using the Haversine Formula
        final int R = 6371000;
        // The latitude and longitude differences are in radians.
        double latDistance = RADIUS_FACTOR * (avoidArea.latitude
                - center.latitude);
        double lonDistance = RADIUS_FACTOR * (avoidArea.longitude
                - center.longitude);
        // Haversine term, where R is the mean Earth radius in meters. Two points one degree of
        // latitude apart on one meridian give latDistance 0.01745 and a of about 7.6e-5. That
        // yields c of 0.01745 and a distance of about 111,195 m.
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(RADIUS_FACTOR * center.latitude)
                * Math.cos(RADIUS_FACTOR * avoidArea.latitude)
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = R * c;
        return distance;
    }
}
