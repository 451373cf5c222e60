// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, the
// static form of GoogleApiAvailability: it answers from the same rule and shows the same dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /** A dialog naming the error, or null for SUCCESS; cancelling it calls the listener. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(ConnectionResult.codeName(errorCode))
                .setOnCancelListener(cancelListener)
                .create();
    }
}
