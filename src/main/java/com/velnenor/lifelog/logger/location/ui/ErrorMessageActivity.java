/*
 * Shows the Google Play services error dialog when started with ACTION_SHOW_MSG and a
 * google_play_services extra. onCreate checks the action, reads the int extra and, for SUCCESS,
 * asks the library for the current availability status and shows the matching dialog. Subclasses
 * decide what cancelling the dialog does. The activity finishes when no dialog can be built or
 * when the recovery activity returns.
 */
package com.velnenor.lifelog.logger.location.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public abstract class ErrorMessageActivity extends Activity implements DialogInterface.OnCancelListener {
    public static final String ACTION_SHOW_MSG = "com.velnenor.lifelog.logger.intent.action.SHOW_MSG";
    public static final String EXTRA_GOOGLE_PLAY_SERVICES = "google_play_services";

    /** Request code for recovering Google Play Services installation. */
    private static final int REQUEST_RECOVER_GOOGLE_PLAY_SERVICES = 1000;

    /** Provides Context of the application. */
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        Intent intent = getIntent();
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (validateIntent(intent)) {
            Bundle bundle = intent.getExtras();

            // containsKey matters because getInt gives 0 for a missing key, and 0 is
            // ConnectionResult.SUCCESS, the one code acted on.
            if (bundle != null && bundle.containsKey(EXTRA_GOOGLE_PLAY_SERVICES)) {
                int errorCode = bundle.getInt(EXTRA_GOOGLE_PLAY_SERVICES);
                onGooglePlayServicesError(errorCode);
            }
        }
    }

    private boolean validateIntent(Intent intent) {
        boolean valid = false;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_SHOW_MSG)) {
                valid = true;
            }
        }

        return valid;
    }

    private void onGooglePlayServicesError(int errorCode) {
        // The passed code only triggers a fresh check; the status shown comes from
        // isGooglePlayServicesAvailable, and any other passed code leaves the activity open with
        // nothing shown.
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                int errorStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                // The activity is both the dialog's host and its cancel listener; the request code
                // comes back through onActivityResult.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorStatus, this,
                        REQUEST_RECOVER_GOOGLE_PLAY_SERVICES, this);
                if (dialog != null) {
                    dialog.show();
                } else {
                    // getErrorDialog returns null when the status has no recovery dialog, and
                    // finishing then avoids leaving an empty activity.
                    finish();
                }
                break;
            default:
                // Nothing to do in this situation.
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public abstract void onCancel(DialogInterface dialog);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, whatever the request code, closes the activity.
        finish();
    }
}
