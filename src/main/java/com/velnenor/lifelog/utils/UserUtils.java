package com.velnenor.lifelog.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

/**
 * Utility class to differentiate between for instance the authentication for a secondary user
 * and the primary user.
 */
public class UserUtils {
    private static final int VERSION_CODES_JELLY_BEAN_MR1 = 17;

    private static final int VERSION_CODES_LOLLYPOP = 21; // Lollypop

    // Serial number of the owner (primary) user.
    public static final long SERIAL_NUMBER_OWNER = 0;

    /**
     * Before API 17 there are no multiple users, so every caller counts as the owner.
     */
    public static synchronized boolean isOwnerUser(Context context) {
        if (Build.VERSION.SDK_INT >= VERSION_CODES_JELLY_BEAN_MR1) {
            return hasSerialNumberForOwner(context);
        }
        return true;
    }

    /**
     * Checks if Lollypop is supported
     *
     * @return <code>true</code> if Lollypop is supported
     */
    public static boolean isLollypopSupported() {
        return Build.VERSION.SDK_INT >= VERSION_CODES_LOLLYPOP;
    }

    @TargetApi(VERSION_CODES_JELLY_BEAN_MR1)
    private static boolean hasSerialNumberForOwner(Context context) {
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserHandle handle = android.os.Process.myUserHandle();
        // The owner is identified by serial number 0. A null handle counts as not the owner.
        return handle != null && manager.getSerialNumberForUser(handle) == SERIAL_NUMBER_OWNER;
    }
}
