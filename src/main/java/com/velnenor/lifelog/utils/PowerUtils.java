package com.velnenor.lifelog.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Utils for power management.
 */
public class PowerUtils {
    private PowerUtils() {}

    /**
     * Check if the device is in power save mode.
     *
     * @param context the {@link Context}
     * @return true if in power save mode, false otherwise.
     */
    public static boolean isInPowerSaveMode(Context context) {
        // PowerManager.isPowerSaveMode exists from API 21 on; older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isPowerSaveMode();
        }
        return false;
    }
}
