package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.ui.LoggerSettingsFragment;

/**
 * Host for the preferences fragment, making it globally accessible in the app.
 */
public class LoggerSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logger_settings);

        // Add preference fragment
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        LoggerSettingsFragment fragment = new LoggerSettingsFragment();
        // The container id comes from the layout set above, so setContentView must come first.
        // This transaction adds a fragment only on first creation; a restored one is kept.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.logger_settings_placeholder, fragment);
        }

        fragmentTransaction.commit();
    }
}
