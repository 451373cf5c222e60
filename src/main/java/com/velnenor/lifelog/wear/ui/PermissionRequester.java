/*
 * A short-lived activity that asks for the fine location permission and then finishes, whatever
 * the user answers. onCreate finishes at once when the permission is already granted. Otherwise it
 * sends the request only on the first creation, and onRequestPermissionsResult closes the activity
 * once the system dialog answers.
 */
package com.velnenor.lifelog.wear.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Started by {@link com.velnenor.lifelog.wear.WearManagerService} when the location permission is
 * missing. Asks the user for it and closes again.
 */
public class PermissionRequester extends Activity {

    private static final int REQUEST_CODE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service starts this screen again each time running is detected without the
        // permission, so an already granted permission just closes it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            finish();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is not checked. Granting and refusing both close the screen.
        finish();
    }
}
