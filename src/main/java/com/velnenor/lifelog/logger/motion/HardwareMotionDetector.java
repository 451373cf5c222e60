/*
 * Motion detector built on a significant-motion sensor plus a repeating update broadcast handled
 * on its own thread. start registers the update receiver, requests the sensor and schedules an
 * update after 60 seconds. A motion event sets mDetected and asks the listener whether to re-arm
 * the sensor now; if not, it sets mNeedsRestart and waits for the next update. When the update
 * fires, a pending restart re-requests the sensor; otherwise the detector reports that nothing was
 * detected and reschedules only if the listener asks. Construction also reports a
 * sensor-configuration usage event to analytics.
 */
package com.velnenor.lifelog.logger.motion;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.UsageEvent;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

public class HardwareMotionDetector extends AbstractMotionDetector implements
        WakefulMotionUpdateReceiver.MotionUpdateListener,
        SignificantMotionSensor.SignificantMotionListener {

    private static final int RESTART_TIME_MILLIS = 60 * 1000; // 60 seconds
    private static final int UPDATE_TIME_MILLIS = 60 * 1000; // 60 seconds
    private static final String TAG_WAKE_LOCK = "motion-detector";

    private boolean mRegistered = false;
    private boolean mNeedsRestart = false;

    private SignificantMotionSensor mDetector;
    private WakefulMotionUpdateReceiver mUpdateReceiver;

    private final HandlerThread mHandlerThread;

    public HardwareMotionDetector(Context context, MotionListener listener, Looper looper) {
        super(context, listener);
        mDetector = new SignificantMotionSensor(mContext, this, looper);
        // A dedicated thread's looper handles update broadcasts apart from the looper passed in
        // for sensor events.
        mHandlerThread = HandlerThreadFactory.createHandlerThread("motion-update-handler");
        mHandlerThread.start();
        Looper updatelooper = mHandlerThread.getLooper();
        mUpdateReceiver = new WakefulMotionUpdateReceiver(this, updatelooper, TAG_WAKE_LOCK);

        UsageEvent ue = EventFactory.createSensorConfigurationUsageEvent(
                EventFactory.SensorConfiguration.HARDWARE_SIGNIFICANT_MOTION_DETECTION,
                EventAction.ENABLED);
        GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER)
                .reportUsageEvent(ue);
    }

    public void destroy() {
        // stop runs first so the receiver and the scheduled update are gone before the thread
        // quits and the sensor is destroyed.
        stop();
        mHandlerThread.quitSafely();
        mDetector.destroy();
    }

    public synchronized void start() {
        // Repeated start calls do nothing while registered. A fresh start clears mDetected so no
        // earlier motion carries over.
        if (!mRegistered) {
            mDetected = false;
            mUpdateReceiver.register(mContext);
            request();
            mRegistered = true;
        }
    }

    /**
     * Re-arms the sensor and restarts the 60-second update together. Every caller holds the
     * instance lock.
     */
    private void request() {
        mDetector.request();
        WakefulMotionUpdateReceiver.registerUpdate(mContext, RESTART_TIME_MILLIS);
    }

    public synchronized void stop() {
        if (mRegistered) {
            mUpdateReceiver.unregister(mContext);
            mRegistered = false;
        }
        // These resets and cancel run even when not registered, so stop also clears state left by
        // a restart that is still waiting.
        mDetected = false;
        mNeedsRestart = false;
        cancel();
    }

    private void cancel() {
        mDetector.cancel();
        WakefulMotionUpdateReceiver.unregisterUpdate(mContext);
    }

    @Override
    synchronized void update() {
        if (mRegistered) {
            WakefulMotionUpdateReceiver.registerUpdate(mContext, UPDATE_TIME_MILLIS);
        }
    }

    @Override
    public void onSignificantMotionEvent(SignificantMotionEvent event) {

        boolean needsUpdate = false;

        // Checks registration and sets the flag under the lock, but calls the listener outside it.
        synchronized (this) {
            if (!mRegistered) {
                return;
            }
            mDetected = true;
        }

        if (mMotionListener != null) {
            needsUpdate = mMotionListener.onMotionDetected();
        }

        // If the listener returns true, the sensor is re-armed at once; if it returns false, the
        // next update broadcast re-arms it through mNeedsRestart.
        if (needsUpdate) {
            synchronized (this) {
                request();
            }

        } else {
            mNeedsRestart = true;
            synchronized (this) {
                if (mRegistered) {
                    WakefulMotionUpdateReceiver.registerUpdate(mContext, UPDATE_TIME_MILLIS);
                }
            }
        }
    }

    @Override
    public void onUpdateMotion(Bundle params) {

        boolean needsUpdate = false;

        synchronized (this) {
            if (!mRegistered) {
                return;
            }
        }

        // Set by a motion event that was not re-armed at once. This update only restarts the
        // sensor and does not report nothing detected.
        if (mNeedsRestart) {
            synchronized (this) {
                request();
            }

            mNeedsRestart = false;

        } else {
            // No motion event arrived since the last update, so the state turns to not detected
            // before the listener is told.
            synchronized (this) {
                mDetected = false;
            }

            if (mMotionListener != null) {
                needsUpdate = mMotionListener.onNothingDetected();
            }

            synchronized (this) {
                if (mRegistered && needsUpdate) {
                    WakefulMotionUpdateReceiver.registerUpdate(mContext, UPDATE_TIME_MILLIS);
                }
            }
        }
    }
}
