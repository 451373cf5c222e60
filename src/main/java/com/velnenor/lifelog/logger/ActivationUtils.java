/*
 * Re-enables the available logs through LogManagerUtils only when SettingsManager reports a
 * logged-in user, and class-level synchronization keeps concurrent activations from overlapping.
 */
package com.velnenor.lifelog.logger;

import android.content.Context;

import com.velnenor.lifelog.logger.setting.util.LogManagerUtils;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

/**
 * Utility methods for the log manager.
 */
public class ActivationUtils {

    /**
     * (Re)activate the LogManager.
     */
    public synchronized static void activateLogManager(Context context) {
        if (SettingsManager.isLoggedIn(context)) {
            LogManagerUtils.enableAvailableLogs(context);
        }
    }
}
