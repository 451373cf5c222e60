/*
 * Tells whether the calling process runs as the device user whose serial number is 0, by asking
 * UserManager for the serial number of the current process's user handle.
 */
package com.velnenor.lifelog.logger.util;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

public class UserUtils {

    private static final long SERIAL_NUMBER_OWNER = 0;

    public static boolean isOwnerUser(final Context context) {
        final UserManager userManager = (UserManager) context
                .getSystemService(Context.USER_SERVICE);
        final UserHandle user = android.os.Process.myUserHandle();
        final long serialNumber = userManager.getSerialNumberForUser(user);
        return serialNumber == SERIAL_NUMBER_OWNER;
    }

}
