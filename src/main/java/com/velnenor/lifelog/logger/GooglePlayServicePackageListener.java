/*
 * When the observed Google location package changes, turns location logging back on if an earlier
 * connection failure left the location-enabling-needed flag set. It then clears the flag, so later
 * package changes do nothing until the flag is set again.
 */
package com.velnenor.lifelog.logger;

import android.content.Context;

import com.velnenor.lifelog.activityengine.engine.location.GoogleLocationPackageObserver;
import com.velnenor.lifelog.logger.setting.util.LogManagerUtils;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

public class GooglePlayServicePackageListener implements GoogleLocationPackageObserver.PackageListener {
    private final Context mContext;

    public GooglePlayServicePackageListener(Context context) {
        mContext = context;
    }

    @Override
    public void onPackageChanged() {
        SettingsManager settings = SettingsManager.getInstance(mContext);
        if (settings.isLocationEnablingNeeded()) {
            // The location setting is turned on and the log enabled before the flag is cleared.
            settings.setLocationEnabled(true, false);
            LogManagerUtils.enableLocationLog(mContext);
            settings.setNeedsLocationEnabling(false);
        }
    }

}
