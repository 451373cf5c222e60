/*
 * Reacts to the device user moving between background and foreground. Going to the background
 * always disables the logs, and coming back to the foreground enables the available logs only if
 * the user is logged in. mIsActiveUser records the last transition and starts as true.
 */
package com.velnenor.lifelog.logger;

import android.content.Context;

import com.velnenor.lifelog.logger.observer.UserObserver;
import com.velnenor.lifelog.logger.setting.util.LogManagerUtils;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

/**
 * Listener notifier.
 */
public class UserChangedNotifier implements UserObserver.UserStateListener {
    private Context mContext;
    private boolean mIsActiveUser = true;

    /**
     * Class constructor.
     *
     * @param context - Application context.
     */
    public UserChangedNotifier(Context context) {
        mContext = context;
    }

    @Override
    public void onUserBackground() {
        mIsActiveUser = false;
        LogManagerUtils.disableLogs(mContext);
    }

    @Override
    public void onUserForeground() {
        mIsActiveUser = true;
        // The logs are re-enabled only after a logged-in check, the same check ActivationService
        // makes for START, so a logged-out user gets no logging on returning to the foreground.
        if (SettingsManager.isLoggedIn(mContext)) {
            LogManagerUtils.enableAvailableLogs(mContext);
        }
    }

    /**
     * @return True if current user is active.
     */
    public boolean isActiveUser() {
        return mIsActiveUser;
    }
}
