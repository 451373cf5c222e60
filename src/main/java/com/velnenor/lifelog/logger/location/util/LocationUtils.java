package com.velnenor.lifelog.logger.location.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * A class for handling location utilities.
 */
public class LocationUtils {

    /**
     * Returns true if the Google location client is available, otherwise
     * returns false.
     *
     * @param context the context used for checking client availability.
     */
    public static boolean isLocationClientAvailable(Context context) {
        // Besides SUCCESS, a user-resolvable error also counts as available, because the user can
        // fix it from a system prompt.
        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return rc == ConnectionResult.SUCCESS ||
                GoogleApiAvailability.getInstance().isUserResolvableError(rc);
    }

}
