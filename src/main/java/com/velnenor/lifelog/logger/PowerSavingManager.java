/*
 * Suspends the activity listeners after the user has been still for a while and restarts them when
 * motion returns. A STILL activity schedules a suspend alarm through WakefulSuspendReceiver after
 * mStartOffset milliseconds. When the alarm fires, onSuspend notifies the listeners and turns on
 * the MotionHandler. The first motion report then calls finishPowerSaving, which cancels alarms,
 * turns the detector off and dispatches onRestart. State changes happen under this object's
 * monitor, and listener callbacks run while that monitor is held.
 */
package com.velnenor.lifelog.logger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.lifelog.logger.motion.MotionHandler;
import com.velnenor.lifelog.logger.physical.PhysicalActivityType;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A manager regarding to power saving. If the user stays still for a while, this suspends
 * the listeners until motion is detected again.
 */
public class PowerSavingManager implements MotionHandler.MotionDetectionListener,
        WakefulSuspendReceiver.SuspendListener {
    /**
     * Default delay in milliseconds between detecting STILL and the suspend firing.
     */
    public static final int POWER_SAVING_MILLIS = 65000;

    private static final String TAG_WAKE_LOCK = "power-saving-manager";

    /**
     * Copy-on-write, so dispatch loops iterate a snapshot even if listeners are added or removed
     * on another thread meanwhile.
     */
    private List<PowerSavingListener> mPowerSavingListeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private MotionHandler mDetector;
    private WakefulSuspendReceiver mSuspendReceiver;
    /**
     * Read only when the alarm is registered, so setStartOffset affects the next startPowerSaving
     * and not one already scheduled.
     */
    private int mStartOffset = POWER_SAVING_MILLIS;
    /**
     * True between scheduling the suspend and either its firing in onSuspend or its cancellation;
     * it decides whether finishPowerSaving reports onSuspendCanceled.
     */
    private boolean mSuspendScheduled = false;

    private boolean mEnabled;
    /**
     * True from startPowerSaving until finishPowerSaving, covering both the waiting period and the
     * suspended period.
     */
    private boolean mPowerSavingStarted;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    public PowerSavingManager(Context context, MotionHandler detector) {
        mContext = context;
        mDetector = detector;
        // A single dedicated thread's looper backs both mHandler and the suspend receiver.
        mHandlerThread = HandlerThreadFactory.createHandlerThread("power-saving-handler");
        mHandlerThread.start();

        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mSuspendReceiver = new WakefulSuspendReceiver(this, looper, TAG_WAKE_LOCK);
    }

    public void destroy() {
        // Disabling first cancels alarms and, if power saving was active, restarts the listeners
        // before the thread is quit.
        disable();
        synchronized (this) {
            mHandlerThread.quitSafely();
        }
    }

    public void addListener(PowerSavingListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        // Duplicate adds are ignored.
        if (!mPowerSavingListeners.contains(listener)) {
            mPowerSavingListeners.add(listener);
        }
    }

    public void removeListener(PowerSavingListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        if (mPowerSavingListeners.contains(listener)) {
            mPowerSavingListeners.remove(listener);
        }
    }

    /*
     * Public Methods
     */

    public void enable() {
        synchronized (this) {
            if (!mEnabled) {
                mEnabled = true;
                mSuspendReceiver.register(mContext);
            }
        }
    }

    public void disable() {
        synchronized (this) {
            if (mEnabled) {
                mEnabled = false;
                mSuspendReceiver.unregister(mContext);
                // Cancels any suspend alarm still pending; finishPowerSaving then restarts the
                // listeners if power saving had started.
                WakefulSuspendReceiver.unregisterSuspend(mContext);
                mHandler.removeCallbacksAndMessages(null);
                finishPowerSaving();
            }
        }
    }

    public boolean isEnabled() {
        synchronized (this) {
            return mEnabled;
        }
    }

    public void setStartOffset(int offsetMillis) {
        synchronized (this) {
            mStartOffset = offsetMillis;
        }
    }

    public void onActivityChanged(PhysicalActivityType type) {
        synchronized (this) {
            // If not be enabled, could not manage alarm. Therefore, skip.
            if (!mEnabled) {
                return;
            }
        }

        // Every type other than STILL ends power saving, so a single non-still reading cancels a
        // pending suspend or restarts suspended listeners.
        if (PhysicalActivityType.STILL.equals(type)) {
            startPowerSaving();
        } else {
            finishPowerSaving();
        }
    }

    public boolean isPowerSavingStarted() {
        synchronized (this) {
            return mPowerSavingStarted;
        }
    }

    public void startPowerSaving() {
        synchronized (this) {
            // Repeated STILL reports do not reschedule, so the alarm keeps the offset measured
            // from the first STILL.
            if (!mPowerSavingStarted) {
                WakefulSuspendReceiver.registerSuspend(mContext, mStartOffset);
                mSuspendScheduled = true;
                mPowerSavingStarted = true;
            }
        }
    }

    public void finishPowerSaving() {
        synchronized (this) {
            if (mPowerSavingStarted) {
                WakefulSuspendReceiver.unregisterSuspend(mContext);
                mHandler.removeCallbacksAndMessages(null);
                // onSuspendCanceled is reported only if the alarm had not fired yet; onRestart is
                // dispatched in both cases.
                if (mSuspendScheduled) {
                    mSuspendScheduled = false;
                    onSuspendCanceled();
                }
                // The detector is disabled whether or not onSuspend ever enabled it.
                mDetector.disable(this);
                dispatchRestart();
                mPowerSavingStarted = false;
            }
        }
    }

    /*
     * Private Methods
     */

    private void onSuspendCanceled() {
        DebugLog.d("POWER SAVING CANCELED");
        dispatchSuspendCanceled();
    }

    private void dispatchSuspendCanceled() {
        for (PowerSavingListener listener : mPowerSavingListeners) {
            listener.onSuspendCanceled();
        }
    }

    private void dispatchRestart() {
        for (PowerSavingListener listener : mPowerSavingListeners) {
            listener.onRestart();
        }
    }

    /*
     * Motion Detection Listener Methods
     */

    @Override
    public void onEnabled() {
    }

    @Override
    public void onDisabled() {
    }

    @Override
    public boolean onMotionDetected() {
        finishPowerSaving();
        return false;
    }

    @Override
    public boolean onNothingDetected() {
        return false;
    }

    /*
     * Suspend Receiver Methods
     */

    @Override
    public void onSuspend() {
        synchronized (this) {
            // Ignored if power saving finished before the alarm was delivered.
            if (mPowerSavingStarted) {
                mSuspendScheduled = false;
                dispatchSuspend();
                // Motion detection is switched on only after the listeners are suspended, and its
                // first motion report lands in onMotionDetected.
                mDetector.enable(this);
            }
        }
    }

    private void dispatchSuspend() {
        for (PowerSavingListener listener : mPowerSavingListeners) {
            listener.onSuspend();
        }
    }

    /*
     * Interfaces
     */

    public interface PowerSavingListener {
        void onRestart();
        void onSuspend();
        void onSuspendCanceled();
    }
}
