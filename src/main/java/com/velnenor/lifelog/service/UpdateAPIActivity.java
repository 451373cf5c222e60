/*
 * Builds its screen in code rather than from a layout: a padded vertical layout holding the
 * message and an update button. The button sends the user to the app's store listing and closes
 * this screen.
 */
package com.velnenor.lifelog.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;

/**
 * Shown when the server no longer supports this version of the app's API: tells the user to
 * update and opens the app's store page.
 */
public class UpdateAPIActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.update_api_title);

        // Sixteen density-independent pixels converted to physical pixels and rounded; at density
        // 2.0 this gives 32.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText(R.string.update_api_message);
        layout.addView(message);

        Button update = new Button(this);
        update.setText(R.string.update_api_button);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
            }
        });
        layout.addView(update);

        setContentView(layout);
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        // Runs after either branch, so the screen closes as soon as the store page has been
        // started.
        finish();
    }
}
