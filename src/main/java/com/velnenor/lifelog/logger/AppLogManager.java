package com.velnenor.lifelog.logger;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.velnenor.lifelog.logger.application.ApplicationLogger;
import com.velnenor.lifelog.logger.application.media.MediaContent;
import com.velnenor.lifelog.logger.observer.PermissionGrantedObserver;
import com.velnenor.lifelog.logger.observer.ScreenObserver;
import com.velnenor.lifelog.logger.observer.UserPresentObserver;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

/**
 * Log Manager that handles the application logger.
 */
public class AppLogManager implements LogManager, LoggerInitListener,
        ScreenObserver.ScreenStateListener, UserPresentObserver.UserPresentListener,
        PermissionGrantedObserver.PermissionGrantedListener {

    /**
     * Instance of applciation logger class
     */
    private ApplicationLogger mAppLogger;

    /**
     * Application context
     */
    private Context mContext;

    /**
     * Manager to access settings
     */
    private SettingsManager mSettings;

    /**
     * Constructs an application log manager and also the
     * application logger with the specified content listeners.
     *
     * @param context the application context
     * @param mediaContentListener the media content listener
     * @param applicationContentListener the application content listener
     */
    public AppLogManager(Context context, MediaContent.MediaContentListener mediaContentListener,
                         ApplicationLogger.ApplicationContentListener applicationContentListener) {
        mContext = context;
        mSettings = SettingsManager.getInstance(mContext);
        // Passing this as the init listener routes application logger failures to onInitFailed
        // below.
        mAppLogger = new ApplicationLogger(mContext, this, mediaContentListener,
                applicationContentListener);
    }

    @Override
    public boolean isEnabled() {
        return mAppLogger.isEnabled();
    }

    @Override
    public void enable() {
        mAppLogger.enable();
    }

    @Override
    public void disable() {
        mAppLogger.disable();
    }

    @Override
    public boolean flush() {
        return mAppLogger.flush();
    }

    /**
     * Screen-on does nothing; logging resumes only once the user is present.
     */
    @Override
    public void onScreenOn() {
        // nothing
    }

    @Override
    public void onUserPresent() {
        // Resume when the user unlocks, unless a call is ringing or active. Nothing happens while
        // the app logging setting is off.
        if (!isCalling(mContext)) {
            final boolean appEnabled = mSettings.isAppAvailable();
            if (appEnabled) {
                mAppLogger.restart();
            }
        }
    }

    @Override
    public void onScreenOff() {
        // Suspend on screen off, but leave the logger running during a call so its state is not
        // changed mid-call.
        if (!isCalling(mContext)) {
            final boolean appEnabled = mSettings.isAppAvailable();
            if (appEnabled) {
                mAppLogger.suspend();
            }
        }
    }

    /**
     * Ringing and off-hook count as calling; idle and any other state do not.
     */
    private boolean isCalling(final Context context) {
        boolean ret = false;
        final TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final int callState = manager.getCallState();
        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                ret = true;
                break;
            default: // nothing
        }
        return ret;
    }

    @Override
    public void destroy() {
        if (mAppLogger != null) {
            mAppLogger.destroy();
        }
    }

    @Override
    public void onPermissionGranted(String permission) {
        if (mAppLogger != null) {
            mAppLogger.onPermissionGranted(permission);
        }
    }

    @Override
    public void onInitSucceeded(Logger logger) {
        //nop
    }

    @Override
    public void onInitFailed(Logger logger, int errorCode) {
        // Only an application logger failure turns the app logging setting off. Other types are
        // ignored.
        LoggerType type = logger.getType();
        switch (type) {
            case APPLICATION:
                mSettings.setAppEnabled(false, false);
                break;
            default:
                break;
        }
    }
}
