/*
 * Shows an error message whose cancel marks the location-package update as canceled and drops any
 * pending location enabling. A later package update, handled by GmsUpdateNotifier, then clears the
 * cancel flag but does not enable location logging.
 */
package com.velnenor.lifelog.logger;

import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.lifelog.logger.location.ui.ErrorMessageActivity;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

public class LoggerMessageActivity extends ErrorMessageActivity {

    private SettingsManager mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = SettingsManager.getInstance(mContext);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (!mSettings.isGooglePackageUpdateCanceled())
            mSettings.setGooglePackageUpdateCanceled(true);

        if (mSettings.isLocationEnablingNeeded()) {
            mSettings.setNeedsLocationEnabling(false);
        }

        finish();
    }
}
