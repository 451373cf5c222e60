// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. The
// services of this stand-in run in the app's own process on top of the platform, so they are
// available when the platform service they use (the LocationManager) is there.
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class GoogleApiAvailability {
    private static final String CHANNEL_ID = "play_services_availability";
    private static final int NOTIFICATION_ID = 39789;
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** Shows a dialog naming the error; cancelling it calls the listener. */
    public boolean showErrorDialogFragment(android.app.Activity activity, int errorCode, int requestCode,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return false;
        }
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(ConnectionResult.codeName(errorCode))
                .setOnCancelListener(cancelListener)
                .show();
        return true;
    }

    public void showErrorNotification(Context context, ConnectionResult result) {
        showErrorNotification(context, result.getErrorCode());
    }

    /** Posts a status-bar notification naming the error. */
    public void showErrorNotification(Context context, int errorCode) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || errorCode == ConnectionResult.SUCCESS) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Google Play services",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Google Play services")
                .setContentText(ConnectionResult.codeName(errorCode))
                .setAutoCancel(true);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
