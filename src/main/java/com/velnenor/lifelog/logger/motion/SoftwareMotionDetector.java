package com.velnenor.lifelog.logger.motion;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.UsageEvent;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

/**
 * Detects any possible motion.
 *
 * Periodically wakes up through an update alarm and runs a short any-motion detection with the
 * accelerometer, then schedules the next update.
 */
public class SoftwareMotionDetector extends AbstractMotionDetector
        implements AnyMotionDetector.MotionDetectorListener,
        WakefulMotionUpdateReceiver.MotionUpdateListener {
    /**
     * Uses for the wake-lock.
     */
    private static final String TAG_WAKE_LOCK = "motion-detector";
    /**
     * The accelerometer sampling rate for the active detection.
     */
    private static final int ACCELEROMETER_RATE = SensorManager.SENSOR_DELAY_UI;
    /**
     * Uses the active detection last within 10000ms.
     */
    private static final int ACTIVE_TIME_MILLIS = 10000;
    /**
     * Lets the next detection trigger within 50000ms.
     */
    private static final int UPDATE_TIME_MILLIS = 50000;
    /**
     * The thread instance that will run a background thread and that provides a looper.
     */
    private final HandlerThread mHandlerThread;
    /**
     * Accelerometer based motion detection.
     */
    private AnyMotionDetector mDetector;
    /**
     * Broadcast receiver for timing update handling.
     */
    private WakefulMotionUpdateReceiver mUpdateReceiver;
    /**
     * The snapshot of the detector request.
     */
    private boolean mRegistered = false;

    /**
     * Creates an instance without initial the start/stop callback.
     *
     * @param context  The running context.
     * @param listener The listener for tracking the motion updates.
     * @param updater  The looper to run the rest work.
     */
    public SoftwareMotionDetector(Context context, MotionListener listener, Looper updater) {
        super(context, listener);
        // Detection runs on the caller's looper, while update alarms are handled on the thread
        // created below.
        mDetector = new AnyMotionDetector(mContext, this, updater);
        mHandlerThread = HandlerThreadFactory.createHandlerThread("motion-update-handler");
        mHandlerThread.start();
        mUpdateReceiver = new WakefulMotionUpdateReceiver(
                this, mHandlerThread.getLooper(), TAG_WAKE_LOCK);

        // Each construction reports the hardware significant motion configuration as disabled.
        final UsageEvent ue = EventFactory.createSensorConfigurationUsageEvent(EventFactory.SensorConfiguration.HARDWARE_SIGNIFICANT_MOTION_DETECTION, EventAction.DISABLED);
        GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER).reportUsageEvent(ue);
    }

    @Override
    public void destroy() {
        // stop() unregisters the receiver and cancels the alarm before the looper it posts to is
        // quit.
        stop();
        mHandlerThread.quitSafely();
        synchronized (this) {
            mDetector.destroy();
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!mRegistered) {
                // Each start begins with no motion detected.
                mDetected = false;
                mUpdateReceiver.register(mContext);
                // The first detection cycle begins 50000 ms after start.
                WakefulMotionUpdateReceiver.registerUpdate(mContext, UPDATE_TIME_MILLIS);
                mRegistered = true;
            }
        }
    }

    /**
     * Registers the next update within given time.
     *
     * @param timeMillis The time milliseconds delay for active detection since now.
     * @param register   Whether the update should be registered.
     */
    private void registerUpdateIfNeeded(int timeMillis, boolean register) {
        synchronized (this) {
            if (register) {
                WakefulMotionUpdateReceiver.registerUpdate(mContext, timeMillis);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (mRegistered) {
                mUpdateReceiver.unregister(mContext);
                mRegistered = false;
            }
            // These steps run even when not registered, so a stray alarm or a running detection is
            // always cleared.
            mDetected = false;
            mDetector.stop();
            WakefulMotionUpdateReceiver.unregisterUpdate(mContext);
        }
    }

    @Override
    void update() {
    }

    @Override
    public void onUpdateMotion(Bundle bundle) {
        synchronized (this) {
            // An alarm delivered after stop() is ignored.
            if (mRegistered) {
                // The active window lasts up to 10000 ms at the UI rate. It ends through
                // onMotionDetected or onDetectorTimeout.
                mDetector.start(ACCELEROMETER_RATE, ACTIVE_TIME_MILLIS);
            }
        }
    }

    @Override
    public void onMotionDetected() {
        synchronized (this) {
            if (mRegistered) {
                mDetected = true;
                mDetector.stop();
                if (mMotionListener != null) {
                    mMotionListener.onMotionDetected();
                }
                // The next cycle comes 50000 ms later. Without motion, one cycle is about 60 s: 50
                // s waiting plus 10 s sampling.
                registerUpdateIfNeeded(UPDATE_TIME_MILLIS, true);
            }
        }
    }

    @Override
    public void onDetectorTimeout() {
        synchronized (this) {
            if (mRegistered) {
                mDetected = false;
                mDetector.stop();
                if (mMotionListener != null) {
                    mMotionListener.onNothingDetected();
                }
                registerUpdateIfNeeded(UPDATE_TIME_MILLIS, true);
            }
        }
    }
}
