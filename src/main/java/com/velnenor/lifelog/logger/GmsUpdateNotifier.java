/*
 * Reacts to a location-package update by clearing the stored update-canceled flag and, if location
 * enabling was deferred, switching location logging on. All state lives in SettingsManager, where
 * LoggerMessageActivity sets these flags on cancel.
 */
package com.velnenor.lifelog.logger;

import android.content.Context;

import com.velnenor.lifelog.logger.location.observer.LocationPackageObserver;
import com.velnenor.lifelog.logger.setting.util.LogManagerUtils;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

public class GmsUpdateNotifier implements LocationPackageObserver.LocationPackageListener {

    private Context mContext;

    public GmsUpdateNotifier(Context context) {
        mContext = context;
    }

    @Override
    public void onPackageUpdated() {
        SettingsManager settings = SettingsManager.getInstance(mContext);

        if (settings.isGooglePackageUpdateCanceled()) {
            settings.setGooglePackageUpdateCanceled(false);
        }

        if (settings.isLocationEnablingNeeded()) {
            settings.setLocationEnabled(true, false);
            LogManagerUtils.enableLocationLog(mContext);
            // The deferral flag is cleared last, so if a step above throws, enabling stays pending
            // for the next update.
            settings.setNeedsLocationEnabling(false);
        }
    }
}
