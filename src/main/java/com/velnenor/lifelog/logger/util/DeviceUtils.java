/*
 * Answers two device questions through static helpers. isStaminaSupported is worked out once and
 * cached: it is true only on API level 21 or lower when a fixed package is installed, otherwise
 * false. isOwnerUser compares the calling user's serial number with SERIAL_NUMBER_OWNER.
 */
package com.velnenor.lifelog.logger.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

public class DeviceUtils {
    /**
     * Null means not yet computed. Once set, it is never recomputed, so installing or removing the
     * package later in the process does not change the answer.
     */
    private static volatile Boolean sIsStaminaSupported = null;
    private static final long SERIAL_NUMBER_OWNER = 0;

    public static boolean isStaminaSupported(Context context) {
        if (sIsStaminaSupported == null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                sIsStaminaSupported = true;
                PackageManager pm = context.getPackageManager();
                try {
                    pm.getPackageInfo("com.velnenor.superstamina", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    sIsStaminaSupported = false;
                }
            } else {
                sIsStaminaSupported = false;
            }
        }
        return sIsStaminaSupported;
    }

    public static boolean isOwnerUser(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserHandle handle = android.os.Process.myUserHandle();
        long serialNumber = um.getSerialNumberForUser(handle);
        return serialNumber == SERIAL_NUMBER_OWNER;
    }
}
