/*
 * Provides an on/off switch for WearManagerService. On creation it reads the stored run flag,
 * shows the matching image and text, and starts or stops the service to match that flag. Each tap
 * on the circled image flips the state: it saves the new flag, starts or stops the service, and
 * updates the image and text. The click listener keeps its own copy of the state, taken from the
 * flag read at creation.
 */
package com.velnenor.lifelog.wear.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.wear.WearManagerService;
import com.velnenor.lifelog.wear.utils.WearSharedPreferencesHelper;
import com.velnenor.lifelog.wear.utils.WearUtils;

/**
 * Adds a possibility to disable the application
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.settings_activity);

        CircledImageView circledImageView = findViewById (R.id.wear_app_status);
        ImageView imageView = findViewById (R.id.wear_app_status_image);
        TextView onOffText = findViewById (R.id.config_text);

        // Declared final so that the anonymous listener below can use it to set its starting
        // state.
        final boolean shouldRun =
                WearSharedPreferencesHelper.shouldServiceRun (getApplicationContext ());
        // Each time the screen is created, the service is brought in line with the stored flag,
        // not just displayed.
        if (shouldRun) {
            imageView.setBackgroundResource (R.drawable.lifelog_wear_on);
            onOffText.setText (R.string.wear_app_active_on);
            WearUtils.startServiceWithExceptionHandling (
                    getApplicationContext (),
                    new Intent (getApplicationContext (),
                            WearManagerService.class));
        } else {
            imageView.setBackgroundResource (R.drawable.lifelog_wear_off);
            onOffText.setText (R.string.wear_app_active_off);
            WearUtils.stopServiceWithExceptionHandling (
                    getApplicationContext (),
                    new Intent (getApplicationContext (),
                            WearManagerService.class));
        }

        circledImageView.setOnClickListener (new View.OnClickListener () {

            // The state lives in the listener and is never read from preferences again during
            // clicks. A change made elsewhere while this screen is open is therefore not seen
            // until the activity is recreated.
            private boolean isActivated = shouldRun;

            @Override
            public void onClick (View view) {
                if (isActivated) {
                    imageView.setBackgroundResource (R.drawable.lifelog_wear_off);
                    // The flag is saved as well as the service being stopped, so the next onCreate
                    // shows the off state and keeps the service stopped.
                    WearSharedPreferencesHelper.setShouldServiceRun (
                            getApplicationContext (), false);
                    WearUtils.stopServiceWithExceptionHandling (
                            getApplicationContext (),
                            new Intent (getApplicationContext (),
                                    WearManagerService.class));
                    onOffText.setText (R.string.wear_app_active_off);
                    isActivated = false;
                } else {
                    imageView.setBackgroundResource (R.drawable.lifelog_wear_on);
                    // This mirrors the off branch: the saved true flag makes later onCreate calls
                    // start the service again.
                    WearSharedPreferencesHelper.setShouldServiceRun (
                            getApplicationContext (), true);
                    WearUtils.startServiceWithExceptionHandling (
                            getApplicationContext (),
                            new Intent (getApplicationContext (),
                                    WearManagerService.class));
                    onOffText.setText (R.string.wear_app_active_on);
                    isActivated = true;
                }
            }
        });
    }

}
