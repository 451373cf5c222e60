/*
 * Shows one of three about texts, chosen by a preference key in the launching intent's extras,
 * under a toolbar whose up button closes the screen.
 */
package com.velnenor.lifelog.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.velnenor.lifelog.R;

public class AboutDetailActivity extends AppCompatActivity {
    private static final String EXTRA_PREFS_KEY_DATA = "PREFS_KEY";
    private static final String KEY_OPEN_SOURCE = "title_open_source";
    private static final String KEY_MEDICAL_DISCLAIMER = "title_medical_disclaimer";
    private static final String KEY_ACTIVITY_ENGINE = "title_activity_engine";

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_detail_view);

        TextView mainText = (TextView) findViewById(R.id.detail_main_text);

        // The key comes from the PREFS_KEY extra. A key that matches none of the three branches
        // leaves the title and text as the layout sets them.
        String prefsKey = getIntent().getExtras().getString(EXTRA_PREFS_KEY_DATA);
        if (KEY_OPEN_SOURCE.equals(prefsKey)) {
            setTitle(R.string.settings_about_title_open_source);
            mainText.setSingleLine(false);
            String htmlString = getResources().getString(R.string.license_text);

            String lic;
            // The mode argument to Html.fromHtml exists from Build N, and older versions use the
            // single-argument form. toString drops the spans, so the license shows as plain text
            // with no links or styling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lic = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                lic = Html.fromHtml(htmlString).toString();
            }
            mainText.setText(lic);
            mainText.setTextSize(14f);
        } else if (KEY_ACTIVITY_ENGINE.equals(prefsKey)) {
            setTitle(R.string.settings_about_title_activity_engine);
            String appName = getString(R.string.app_name);
            // The app name fills a format argument in the activity-engine string.
            mainText.setText(getString(R.string.settings_about_detail_activity_engine, appName));
        } else if (KEY_MEDICAL_DISCLAIMER.equals(prefsKey)) {
            setTitle(R.string.settings_about_title_medical_disclaimer);
            mainText.setText(R.string.settings_about_detail_medical_data);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.about_details_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity instead of navigating to a parent, and the item is still passed
        // on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
