package com.velnenor.lifelog.logger.util;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class for login.
 */
public class LoginUtils {

    private static final String ACTION_LOGIN = "com.velnenor.lifelog.LOGIN";

    /**
     * Prevent instantiation since this is a helper class.
     */
    private LoginUtils() {
    }

    /**
     * Starts the login service.
     *
     * @param context Context to get package from.
     */
    public static void startLoginService(Context context) {
        Intent intent = new Intent(ACTION_LOGIN);
        // Restricting the intent to this app's own package keeps the action from resolving to a
        // service in another app.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }
}
