package com.velnenor.lifelog.logger;

import android.content.Context;

import com.velnenor.lifelog.logger.setting.util.SettingsManager;
import com.velnenor.lifelog.logger.smartwear.SmartWearLogger;

/**
 * Log Manager that enables a smartwear.
 */
public class SmartWearLogManager implements LogManager, LoggerInitListener {

    private Logger mLogger;

    private Context mContext;

    /**
     * Constructs a smartwear log manager instance with smartwear
     * logger and the specified listener.
     *
     * @param context the application context
     * @param listener smartwear listener
     */
    public SmartWearLogManager(final Context context,
                               final SmartWearLogger.LifeBookmarkListener listener) {
        mContext = context;
        // Passing this as the init listener routes smartwear init failures to onInitFailed below.
        mLogger = new SmartWearLogger(mContext, this, listener);
    }

    @Override
    public boolean isEnabled() {
        return mLogger.isEnabled();
    }

    @Override
    public void enable() {
        mLogger.enable();
    }

    @Override
    public void disable() {
        mLogger.disable();
    }

    @Override
    public boolean flush() {
        return mLogger.flush();
    }

    @Override
    public void destroy() {
        mLogger.destroy();
    }

    @Override
    public void onInitSucceeded(Logger logger) {
        //nop
    }

    @Override
    public void onInitFailed(final Logger logger, final int failCode) {
        // Only a SMARTWEAR failure turns the smartwear setting off. Other types are ignored.
        final LoggerType loggerType = logger.getType();
        final SettingsManager settings = SettingsManager.getInstance(mContext);
        switch (loggerType) {
            case SMARTWEAR:
                settings.setSmartWearEnabled(false, false);
                break;
            default:
                break;
        }
    }
}
