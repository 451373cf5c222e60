package com.velnenor.lifelog.mapcompability;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapFragment;
import com.velnenor.lifelog.mapcompatibility.api.MapDelegate;
import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A factory that provides setup for map-compatibility support.
 */
public class MapFactory {
    /**
     * Indicates if the factory has been setup.
     */
    private static final AtomicBoolean sIsSetup = new AtomicBoolean(false);

    /**
     * If GoogleMaps is available.
     */
    private static final AtomicBoolean sIsGoogleMapsAvailable = new AtomicBoolean(false);

    /**
     * Checks map availability once; must be called before any other method.
     */
    public static void setup(Context context) {
        // Two threads calling this together may both run the availability check, and each stores
        // the same kind of result.
        if (!sIsSetup.get()) {
            // Availability is written before the setup flag. A reader that sees sIsSetup true
            // therefore also sees this value.
            sIsGoogleMapsAvailable.set(isGooglePlayServiceAvailable(context));
            sIsSetup.set(true);
        }
    }

    /**
     * Convient method to provide {@link android.app.Fragment} instances depending on map-availability.
     * <p/>
     * If {@link GoogleApiAvailability} is available:
     * then the returned instance will be a {@link com.google.android.gms.maps.MapFragment}.
     * <p/>
     * The method will check if an instance of the fragment already exist and retrieve that instance if there's one.
     * The returned fragment will always have setRetainInstance set to <code>true</code>.
     *
     * @param activity The activity to use when retrieving existing fragment instances.
     * @param zoomControlsEnabled Currently unused.
     *
     * @return An instance of {@link android.app.Fragment} that is related to maps.
     */
    public static Fragment getMapFragment(Activity activity, boolean zoomControlsEnabled) {
        if (!sIsSetup.get()) {
            throw new IllegalStateException(
                    "Factory has not been setup. Call .setup() before any other methods");
        }

        // Without Google Maps, a plain empty Fragment is returned; createMapDelegate pairs it with
        // EmptyDelegate.
        Fragment mapFragment = new Fragment();

        if (sIsGoogleMapsAvailable.get()) {
            // Reuse works only if the caller added the fragment under the tag "MapFragment". A new
            // instance is not added here.
            mapFragment = activity.getFragmentManager().findFragmentByTag("MapFragment");
            if (mapFragment == null) {
                mapFragment = MapFragment.newInstance();
            }
        }
        // Retaining applies to the plain fragment and the map fragment alike.
        mapFragment.setRetainInstance(true);
        return mapFragment;
    }

    /**
     * Provide a method for creating the platform specific {@link MapDelegate}.
     *
     * @return returns GoogleMapDelegate if GoogleMaps is available on the device(if not a callback on onMapLoaded will
     *         be posted).
     *
     */

    public static MapDelegate createMapDelegate(Fragment mapFragment, Context context,
            final MapLoadedListener mapLoadedListener) {
        if (!sIsSetup.get()) {
            throw new IllegalStateException(
                    "Factory has not been setup. Call .setup() before any other methods");
        }
        MapDelegate mapDelegate;
        // Must match the branch used in getMapFragment, since GoogleMapDelegate casts the fragment
        // to MapFragment.
        if (sIsGoogleMapsAvailable.get()) {
            mapDelegate = new GoogleMapDelegate(mapFragment, context, mapLoadedListener);
        } else {
            mapDelegate = new EmptyDelegate(mapLoadedListener);
        }

        return mapDelegate;
    }

    /**
     * Verifies if Google Play Services is available or its problem can be resolved by the user.
     *
     * @param context Instance of an application context
     * @return if Google Play Services is available on the device or not
     */
    private static boolean isGooglePlayServiceAvailable(Context context) {
        // Check if Google Play services package is available
        final int googlePlayServicesStatus = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(context);

        // A user-resolvable status also counts as available. In that case a GoogleMapDelegate is
        // created even though the services are not usable yet.
        return googlePlayServicesStatus == ConnectionResult.SUCCESS ||
                GoogleApiAvailability.getInstance().isUserResolvableError(googlePlayServicesStatus);
    }
}
