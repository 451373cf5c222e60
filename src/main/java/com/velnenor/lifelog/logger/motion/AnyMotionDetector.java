/*
 * Detects motion in software from a wakeful accelerometer. Each accepted event enters a
 * five-second AccelerationBuffer, and every full window is judged by its trimmed variance. A
 * timeout comes from either a handler timer or, when the sensor batches, a flush alarm whose
 * completed flush reports the timeout. The motion and timeout paths share mNotified, so only the
 * first of them notifies until a still window or reset clears the flag. Each notification takes a
 * short wake lock and posts a runnable that calls the listener and then releases the lock.
 */
package com.velnenor.lifelog.logger.motion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.velnenor.lifelog.logger.util.DebugLog;

@SuppressWarnings("nls")
public final class AnyMotionDetector implements
        WakefulAccelerometer.AccelerationEventListener,
        WakefulFlushReceiver.FlushListener {

    public interface MotionDetectorListener {
        public abstract void onMotionDetected();
        public abstract void onDetectorTimeout();
    }

    private static final String TAG_WAKE_LOCK = "motion-detector";

    /**
     * Upper bound on the wake lock for a posted notification; the runnable releases it earlier if
     * the lock is still held.
     */
    private static final long TIMEOUT_WAKE_LOCK = 1000; // 1 second

    /**
     * A window whose trimmed variance falls below this counts as still. It resets the motion count
     * and allows a new notification.
     */
    private static final double THRESHOLD_NO_MOTION = 0.004;
    /**
     * Trace from a reset: the first full window moves the count from 0 to 1 and the second from 1
     * to 2. The third window sees 2 > 1 and dispatches, so three straight windows without a still
     * one are needed.
     */
    private static final int THRESHOLD_MOTION_COUNT = 1;
    /**
     * mSkipCount starts at 0, so events one to four give 1 to 4, which are below 5 and are
     * dropped; the fifth event is the first one used.
     */
    private static final int COUNT_SKIP_EVENTS = 5;
    /**
     * Window length in nanoseconds; event timestamps must use the same unit.
     */
    private static final long DURATION_NANOS = 5000000000L; /* 5 seconds */

    private int mMotionCount;

    private TimeoutTask mTimeoutTask;

    private int mSkipCount;
    private WakefulAccelerometer mAccelerometer;
    private AccelerationBuffer mEventBuffer;
    private boolean mNotified = false;
    /**
     * mNotified has its own lock, separate from the instance lock that guards the start state.
     */
    private Object mNotificationLock = new Object();
    private boolean mStarted = false;
    /**
     * Set only when onFlush actually asked for a flush, so onFlushCompleted ignores completions it
     * did not request.
     */
    private boolean mFlushed = false;
    private boolean mBatchInUse;
    private WakefulFlushReceiver mFlushReceiver;
    private boolean mFlushRegistered;
    private Handler mHandler;
    private Context mContext;
    private MotionDetectorListener mDetectorListener;

    /**
     * @param context Context to use
     * @param listener listener for detection results
     * @param looper Looper used for dispatching events
     */
    public AnyMotionDetector(Context context, MotionDetectorListener listener, Looper looper) {
        mContext = context;
        mDetectorListener = listener;
        mEventBuffer = new AccelerationBuffer(DURATION_NANOS);
        mAccelerometer = new WakefulAccelerometer(mContext, TAG_WAKE_LOCK);
        mHandler = new Handler(looper);
        mFlushReceiver = new WakefulFlushReceiver(this, looper, TAG_WAKE_LOCK);
        mTimeoutTask = new TimeoutTask(this);
    }

    /**
     * Destroys this motion detection input.
     * If this detector is running, all undelivered events will be reset.
     */
    public void destroy() {
        // stop runs first so the listener is removed and pending callbacks are dropped before the
        // accelerometer is destroyed.
        stop();
        synchronized (this) {
            mAccelerometer.destroy();
        }
    }

    /**
     * Requests for starting motion detection.
     *
     * @param period the rate see {@link android.hardware.SensorManager#SENSOR_DELAY_FASTEST},
     * {@link android.hardware.SensorManager#SENSOR_DELAY_GAME},
     * {@link android.hardware.SensorManager#SENSOR_DELAY_NORMAL} or
     * {@link android.hardware.SensorManager#SENSOR_DELAY_UI}
     * @param timeoutMillis timeout millis
     */
    public void start(int period, long timeoutMillis) {
        // Calling start again while running does nothing, so the listener and timers are never
        // registered twice.
        synchronized (this) {
            if (!mStarted) {
                mAccelerometer.addEventListener(this);
                mAccelerometer.start(period);
                // Batch support is only known after the accelerometer has started, and it decides
                // which timeout path is used.
                mBatchInUse = mAccelerometer.isBatchInUse();
                if (mBatchInUse) {
                    onBatchInUse((int) timeoutMillis);
                } else {
                    scheduleTimeout(timeoutMillis);
                }
                mStarted = true;
            }
        }
    }

    private void onBatchInUse(int timeoutMillis) {
        synchronized (this) {
            // The guard keeps the receiver and the flush alarm from being registered twice.
            if (!mFlushRegistered) {
                mFlushReceiver.register(mContext);
                WakefulFlushReceiver.registerFlush(mContext, timeoutMillis);
                mFlushRegistered = true;
            }
        }
    }

    @Override
    public void onFlush() {
        synchronized (this) {
            if (mStarted) {
                mFlushed = mAccelerometer.flush();
            }
        }
    }

    /**
     * Uses the single TimeoutTask instance, which reset later removes together with every other
     * pending message.
     */
    private synchronized void scheduleTimeout(long timeoutMillis) {
        mHandler.postDelayed(mTimeoutTask, timeoutMillis);
    }

    /**
     * Requests to stop motion detection.
     */
    public void stop() {
        synchronized (this) {
            if (mStarted) {
                mAccelerometer.stop();
                // Batch teardown runs only if start chose the batch path, which keeps it paired
                // with onBatchInUse.
                if (mBatchInUse) {
                    onBatchStopped();
                }
                mAccelerometer.removeEventListener(this);
                reset();
                mStarted = false;
                mFlushed = false;
            }
        }
    }

    private void onBatchStopped() {
        synchronized (this) {
            if (mFlushRegistered) {
                WakefulFlushReceiver.unregisterFlush(mContext);
                mFlushReceiver.unregister(mContext);
                mFlushRegistered = false;
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) also drops any Dispatch or Timeout runnable already posted.
     * Its wake lock then ends through its one-second timeout.
     */
    private void reset() {
        synchronized (mNotificationLock) {
            mNotified = false;
        }
        mMotionCount = 0;
        mHandler.removeCallbacksAndMessages(null);
        mEventBuffer.clear();
        mSkipCount = 0;
    }

    @Override
    public void onAccelerationChanged(AccelerationEvent event) {

        if (!validateEvent(event)) {
            return;
        }

        boolean isMax = mEventBuffer.add(event);

        if (isMax) {

            // The buffer is read only while started, so an event that arrives after stop leaves
            // the sentinel and is dropped.
            double variance = AccelerationBuffer.INVALID_VARIANCE;
            synchronized (this) {
                if (mStarted) {
                    variance = mEventBuffer.getFilteredVariance();
                }
            }

            if (variance == AccelerationBuffer.INVALID_VARIANCE) {
                DebugLog.d("Variance is invalid.");
                return;
            } else if (variance < THRESHOLD_NO_MOTION) {
                mMotionCount = 0;
                synchronized (mNotificationLock) {
                    mNotified = false;
                }
            }

            // The count still rises after a still window, so the reset value 0 becomes 1 here.
            if (mMotionCount > THRESHOLD_MOTION_COUNT) {
                dispatchMotionDetected();
            } else {
                mMotionCount++;
            }
        }
    }

    @Override
    public void onFlushCompleted() {
        DebugLog.time("FLUSH COMPLETED");
        synchronized (this) {
            // Only a flush started by onFlush counts as a timeout, and the flag is cleared so one
            // flush gives at most one report.
            if (mFlushed) {
                dispatchDetectorTimeout();
                mFlushed = false;
            }
        }
    }

    private void dispatchMotionDetected() {
        DebugLog.d("MOTION DETECTED");

        synchronized (this) {
            if (!mStarted) {
                return;
            }
        }

        // Only the first dispatch after a reset posts work; later calls return until mNotified is
        // cleared again.
        synchronized (mNotificationLock) {
            if (!mNotified) {
                mNotified = true;
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);
                wakeLock.acquire(TIMEOUT_WAKE_LOCK);
                // The runnable carries the wake lock so the device stays awake until the handler
                // thread has run the listener.
                Dispatch runnable = new Dispatch(this, wakeLock);
                mHandler.post(runnable);
            }
        }
    }

    private static final class Dispatch implements Runnable {
        private AnyMotionDetector mDetector;
        private WakeLock mWakeLock;
        public Dispatch(AnyMotionDetector detector, WakeLock wakeLock) {
            mDetector = detector;
            mWakeLock = wakeLock;
        }
        @Override
        public void run() {
            if (mDetector != null) {
                mDetector.onMotionDetected(mWakeLock);
            }
        }
    }

    /**
     * Runs on the handler thread through Dispatch. The listener is called first, and the lock is
     * released afterwards only if its timeout has not already ended it.
     */
    public void onMotionDetected(WakeLock wakeLock) {
        if (mDetectorListener != null) {
            mDetectorListener.onMotionDetected();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private boolean validateEvent(AccelerationEvent event) {

        if (++mSkipCount < COUNT_SKIP_EVENTS) {
            return false;
        }

        // A zero timestamp would break the elapsed-time window in AccelerationBuffer, so such
        // events are ignored.
        if (event.getTimestamp() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Reached from both the handler timer and a completed flush. It checks the same mNotified flag
     * as motion dispatch, so a timeout after a motion report is suppressed until the flag is
     * cleared.
     */
    private void dispatchDetectorTimeout() {
        DebugLog.d("MOTION DETECTION TIMEOUT");

        synchronized (this) {
            if (!mStarted) {
                return;
            }
        }

        synchronized (mNotificationLock) {
            if (!mNotified) {
                mNotified = true;
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);
                wakeLock.acquire(TIMEOUT_WAKE_LOCK);
                Timeout runnable = new Timeout(this, wakeLock);
                mHandler.post(runnable);
            }
        }
    }

    private static final class Timeout implements Runnable {
        private AnyMotionDetector mDetector;
        private WakeLock mWakeLock;
        public Timeout(AnyMotionDetector detector, WakeLock wakeLock) {
            mDetector = detector;
            mWakeLock = wakeLock;
        }
        @Override
        public void run() {
            if (mDetector != null) {
                mDetector.onDetectorTimeout(mWakeLock);
            }
        }
    }

    /**
     * One instance is built in the constructor and reused, so removeCallbacksAndMessages can
     * cancel it by identity.
     */
    private static final class TimeoutTask implements Runnable {
        private AnyMotionDetector mDetector;
        public TimeoutTask(AnyMotionDetector detector) {
            mDetector = detector;
        }
        @Override
        public void run() {
            dispatchDetectorTimeout();
        }
        private void dispatchDetectorTimeout() {
            if (mDetector != null) {
                mDetector.dispatchDetectorTimeout();
            }
        }
    }

    public void onDetectorTimeout(WakeLock wakeLock) {
        if (mDetectorListener != null) {
            mDetectorListener.onDetectorTimeout();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

}
