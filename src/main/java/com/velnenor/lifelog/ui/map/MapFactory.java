package com.velnenor.lifelog.ui.map;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapFragment;
import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class responsible for instantiating Google maps, or an empty fragment.
 */
public class MapFactory {
    /**
     * This is set once by setup() and never reset. Google Play services availability is therefore
     * checked only on the first setup() call and stays fixed for the life of the class.
     */
    private static final AtomicBoolean sIsSetup = new AtomicBoolean(false);
    private static final AtomicBoolean sIsGoogleMapsAvailable = new AtomicBoolean(false);

    /**
     * Setup factory. This method needs to be called before any of the others are called
     * @param context a context of the MapFactory
     */
    public static void setup(final Context context) {
        if (!sIsSetup.get()) {
            sIsGoogleMapsAvailable.set(isGooglePlayServiceAvailable(context));
            sIsSetup.set(true);
        }
    }

    /**
     * Get a map Fragment. Needs to setup() before this method can be called.
     * @param activity the Activity
     * @param isReadOnly A flag to check if map is in read only mode
     * @return the created, or existing, map fragment
     */
    public static Fragment getMapFragment(final Activity activity, final boolean isReadOnly) {
        if (!sIsSetup.get()) {
            throw new IllegalStateException("Factory has not been setup. Call .setup() before any"
                    + " other methods");
        } else {
            // Without Google Maps, a plain Fragment is returned. The lookup by tag runs only when
            // maps are available.
            Fragment fragment = new Fragment();
            if (sIsGoogleMapsAvailable.get()) {
                fragment = activity.getFragmentManager().findFragmentByTag(
                        MapDelegate.MAP_FRAGMENT_TAG);
                // If it's null, create new instance.
                if (fragment == null) {
                    fragment = MapFragment.newInstance();
                }
            }
            // The fragment is retained across configuration changes, so the map fragment survives
            // activity recreation.
            fragment.setRetainInstance(true);
            return fragment;
        }
    }

    /**
     * Creates a map delegate which manages the map fragment view. Needs to setup() before this
     * method can be called.
     * @param fragment the fragment that the delegate will manage
     * @param context the Context
     * @param loadedListener the MapLoadedListener
     * @return a MapDelegate, either an empty one or a Google Map delegate
     */
    public static MapDelegate createMapDelegate(final Fragment fragment,
                                                final Context context,
                                                final MapLoadedListener loadedListener) {
        if (!sIsSetup.get()) {
            throw new IllegalStateException("Factory has not been setup. Call .setup() before any"
                    + " other methods");
        } else {
            MapDelegate delegate;
            if (sIsGoogleMapsAvailable.get()) {
                // if Google maps is available create a GoogleMapDelegate
                delegate = new GoogleMapDelegate(fragment, context, loadedListener);
            } else {
                // EmptyDelegate still posts onMapLoaded, so callers wait for the same signal in
                // both cases.
                delegate = new EmptyDelegate(loadedListener);
            }
            return delegate;
        }
    }

    /**
     * Check if Google Service is available for showing Google map
     * @param context the Context
     * @return true if Google play service is available or its error can be resolved by the user.
     */
    private static boolean isGooglePlayServiceAvailable(final Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // An error the user can resolve still counts as available, so a GoogleMapDelegate is
        // created even when services need user action.
        return status == ConnectionResult.SUCCESS
                || GoogleApiAvailability.getInstance().isUserResolvableError(status);
    }
}
