/*
 * Coordinates activity recognition. enable first measures the real accelerometer rate with a
 * FrequencyChecker, and only its callback configures and enables PhysicalLogger and
 * PowerSavingManager. While running, each activity change goes to PowerSavingManager, which
 * suspends or restarts the physical logger through the PowerSavingListener callbacks here. The
 * change also goes through a five-second debounce on a dedicated handler thread before it reaches
 * the external listener. Unsupported hardware, a negative frequency or a failed physical or
 * pedometer logger init each turn the activity setting off instead.
 */
package com.velnenor.lifelog.logger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.motion.MotionHandler;
import com.velnenor.lifelog.logger.observer.ScreenObserver;
import com.velnenor.lifelog.logger.physical.PhysicalActivityType;
import com.velnenor.lifelog.logger.physical.PhysicalLogger;
import com.velnenor.lifelog.logger.physical.PhysicalLoggerConfig;
import com.velnenor.lifelog.logger.physical.PhysicalLoggerType;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.util.concurrent.TimeUnit;

public class PhysicalLogManager implements LogManager, LoggerInitListener,
        ScreenObserver.ScreenStateListener, FrequencyChecker.FrequencyCheckListener,
        PhysicalLogger.ActivityChangedListener, PowerSavingManager.PowerSavingListener {
    /**
     * Receives activity changes only after they survive the debounce in
     * sendFilteredActivityChanged.
     */
    private final PhysicalLogger.ActivityChangedListener mActivityChangedListener;
    /**
     * Last raw type seen, read on the callback thread; mLastPostedType is the last type forwarded
     * and is only touched by runnables on mFilterHandler.
     */
    private PhysicalActivityType mLastDetectedType;
    private PhysicalActivityType mLastPostedType;
    private SettingsManager mSettings;
    private PhysicalLogger mPhysicalLogger;
    private PowerSavingManager mPowerSavingManager;
    private FrequencyChecker mChecker;
    /**
     * Created only by an enable on supported hardware and quit by disable; each such enable starts
     * a new thread.
     */
    private Handler mFilterHandler;

    public PhysicalLogManager(Context context,
                              MotionHandler handler,
                              PhysicalLogger.ActivityChangedListener activityChangedListener) {
        mActivityChangedListener = activityChangedListener;
        mSettings = SettingsManager.getInstance(context);
        // The manager registers itself as init listener and activity listener, and it also
        // receives the FrequencyChecker result, so all three flows converge here.
        mPhysicalLogger = new PhysicalLogger(context, this);
        mPowerSavingManager = new PowerSavingManager(context, handler);

        mPhysicalLogger.addActivityChangedListener(this);
        mChecker = new FrequencyChecker(context, this);

        // Rate 2 is the starting configuration until a measured frequency replaces it in
        // onFrequencyAcquired.
        setDefaultConfigs();
    }

    private void setDefaultConfigs() {
        PhysicalLoggerConfig activityConfig = new PhysicalLoggerConfig(2);
        mPhysicalLogger.setConfig(activityConfig);
    }

    @Override
    public boolean isEnabled() {
        // Counts as enabled while the frequency check is still running, before PhysicalLogger
        // itself has been enabled.
        return mPhysicalLogger.isEnabled() || mChecker.isStarted();
    }

    @Override
    public void enable() {
        // skip to enable if physical logger is not supported
        if (!isPhysicalLoggerSupported()) {
            DebugLog.d("Physical Logger is not supported in this device");
            mSettings.setActivityEnabled(false, false);
        } else {
            // The loggers are not enabled here; they wait for onFrequencyAcquired, roughly ten
            // seconds later.
            mChecker.start();

            HandlerThread ht = new HandlerThread("FilterHandler");
            ht.start();
            mFilterHandler = new Handler(ht.getLooper());
        }
    }

    private boolean isPhysicalLoggerSupported() {
        PhysicalLoggerType physicalType = mPhysicalLogger.getPhysicalType();
        return (physicalType != PhysicalLoggerType.NONE);
    }

    private void enableLoggers() {
        mPhysicalLogger.enable();
        mPowerSavingManager.addListener(this);
        mPowerSavingManager.enable();
    }

    @Override
    public void onFrequencyAcquired(int frequency) {
        if (frequency < 0) {
            DebugLog.d("frequency is invalid value");
            mSettings.setActivityEnabled(false, false);
        } else {
            // set frequency config of the accelerometer used for activity recognition
            if (frequency < FrequencyChecker.BASE_FREQUENCY_HZ) {
                setConfig(1);
            } else {
                setConfig(2);
            }

            // actually enable loggers that use the accelerometer
            enableLoggers();
        }
    }


    @Override
    public void disable() {
        // Stopping the checker first detaches it from the accelerometer, so no further measurement
        // result can enable the loggers again.
        mChecker.stop();

        disableLoggers();

        if (mFilterHandler != null) {
            // quitSafely lets messages that are already due run, but drops a debounce callback
            // that is still waiting out its five seconds.
            mFilterHandler.getLooper().quitSafely();
        }
    }

    private void disableLoggers() {
        mPhysicalLogger.disable();
        mPowerSavingManager.disable();
        mPowerSavingManager.removeListener(this);
    }

    private void setConfig(int rate) {
        DebugLog.d("FREQUENCY:" + ((rate == 2) ? "UI" : "GAME"));
        PhysicalLoggerConfig physicalConfig = new PhysicalLoggerConfig(rate);
        mPhysicalLogger.setConfig(physicalConfig);
    }

    @Override
    public void onRestart() {
        mPhysicalLogger.restart();
    }

    @Override
    public void onSuspend() {
        mPhysicalLogger.suspend();
    }

    @Override
    public void onSuspendCanceled() {
        // No implementation
    }

    public void configure(Bundle params) {
        // Nothing to do
    }

    @Override
    public boolean flush() {
        boolean flushed = mPhysicalLogger.flush();
        DebugLog.d(flushed ? "FLUSHED" : "NOT FLUSHED");
        return flushed;
    }

    @Override
    public void onInitSucceeded(Logger logger) {
        // No implementation
    }

    @Override
    public void onInitFailed(Logger logger, int status) {
        // Only physical and pedometer failures disable the activity setting; other logger types
        // are ignored.
        LoggerType type = logger.getType();
        switch (type) {
            case PHYSICAL:
            case PEDOMETER:
                mSettings.setActivityEnabled(false, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        // stop precedes destroy so the checker unregisters from its accelerometer before that
        // accelerometer is released.
        mChecker.stop();
        mChecker.destroy();

        mPhysicalLogger.removeActivityChangedListener(this);
        mPhysicalLogger.destroy();

        mPowerSavingManager.destroy();
    }

    @Override
    public void onScreenOn() {
        // Turning the screen on ends power saving, which restarts the physical logger, but only
        // while the activity setting reports availability.
        if (mSettings.isActivityAvailable()) {
            mPowerSavingManager.finishPowerSaving();
        }
    }

    @Override
    public void onScreenOff() {
        // No implementation
    }

    @Override
    public void onActivityChanged(PhysicalActivityType type) {
        // PowerSavingManager sees every raw change immediately, while the external listener only
        // sees the debounced result.
        mPowerSavingManager.onActivityChanged(type);
        sendFilteredActivityChanged(type);
    }

    private void sendFilteredActivityChanged(final PhysicalActivityType physicalActivityType) {
        // A repeat of the last detected type neither resets the timer nor posts anything, so a
        // steady stream of one type cannot delay its own delivery.
        if (physicalActivityType != mLastDetectedType) {
            long callbackDelay = TimeUnit.SECONDS.toMillis(5L);
            // Remove handler if exists
            mFilterHandler.removeCallbacksAndMessages(null);

            // Each new type cancels the pending callback and restarts the five-second wait.
            // Example: type A was forwarded earlier, then B and A arrive within five seconds. B's
            // callback is cancelled, A's callback fires and finds A equal to mLastPostedType, and
            // the listener hears nothing.
            mFilterHandler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     if (physicalActivityType != mLastPostedType) {
                         mActivityChangedListener.onActivityChanged(physicalActivityType);
                         mLastPostedType = physicalActivityType;
                     }
                 }
            }, callbackDelay);

            mLastDetectedType = physicalActivityType;
        }
    }
}
