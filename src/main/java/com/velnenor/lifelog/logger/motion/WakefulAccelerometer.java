package com.velnenor.lifelog.logger.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.power.WakeLockManager;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Wraps the accelerometer and holds a wake lock while it samples without batching.
 */
public class WakefulAccelerometer {
    /**
     * Use to assign an invalid value of the latency.
     */
    private static final int INVALID_LATENCY = -1;
    /**
     * Use to assign an operation timeout.
     */
    private static final long FLUSH_TIMEOUT = 60000L;

    /**
     * The thread name of acceleration sensor handling.
     */
    private static final String THREAD_NAME = "accelerometer";
    /**
     * Default rate if there is no further data mining.
     */
    private int mRate = SensorManager.SENSOR_DELAY_UI;
    /**
     * The snapshot of the request.
     */
    private boolean mStarted = false;
    /**
     * Use to determine whether batch mode is available.
     */
    private boolean mBatchAvailable = false;
    /**
     * Wake lock held while the sensor runs without batching.
     */
    private final WakeLockManager mWakeLock;
    /**
     * Sensor manager: gives access to system sensors.
     */
    private final SensorManager mSensorManager;
    /**
     * Standard acceleration sensor for advanced data mining.
     */
    private final Sensor mSensor;
    /**
     * Background thread that receives the sensor events.
     */
    private final HandlerThread mHandlerThread;
    /**
     * Provides the handler of the looper when the sensors fire events to the target device.
     */
    private final Handler mHandler;
    /**
     * Event handler of the acceleration sensor.
     */
    private final SensorEventHandler mEventHandler;
    /**
     * Converts the sensor timestamps to wall-clock time.
     */
    private final InternalClock mInternalClock;
    /**
     * The event frequency assumed for the game rate.
     */
    private static final int FREQUENCY_GAME_MODE = 50;
    /**
     * The event frequency assumed for the UI rate.
     */
    private static final int FREQUENCY_UI_MODE = 15;
    /**
     * The event frequency assumed for the normal rate.
     */
    private static final int FREQUENCY_NORMAL_MODE = 5;

    /**
     * Prevents isolated creation and assign the mandatory parameters.
     *
     * @param context Required parameter for acquiring the system services.
     * @param tag     Required parameter for wake lock reference counting.
     */
    public WakefulAccelerometer(Context context, String tag) {
        // Both checks run before any service lookup or thread start, so a rejected call leaves no
        // thread behind.
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        if (tag == null) {
            throw new IllegalArgumentException("tag is required");
        }
        mWakeLock = new WakeLockManager(context, tag);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mInternalClock = new InternalClock();
        mHandlerThread = HandlerThreadFactory.createHandlerThread(THREAD_NAME);
        mHandlerThread.start();
        // Sensor callbacks are delivered on this dedicated thread, not on the caller's thread.
        mHandler = new Handler(mHandlerThread.getLooper());
        // The handler shares the clock with this object, so start() can reset the anchor that
        // event conversion uses.
        mEventHandler = new SensorEventHandler(this, mInternalClock);
    }

    /**
     * Explicitly destroy the accelerometer instance.
     */
    public void destroy() {
        stop();
        mEventHandler.destroy();
        mHandlerThread.quitSafely();
    }

    /**
     * Register the acceleration change listener.
     *
     * @param listener The listener to get the values of acceleration sensor.
     */
    public void addEventListener(AccelerationEventListener listener) {
        mEventHandler.addListener(listener);
    }

    /**
     * Remove the acceleration change listener.
     *
     * @param listener The listener to get the values of acceleration sensor.
     */
    public void removeEventListener(AccelerationEventListener listener) {
        mEventHandler.removeListener(listener);
    }

    /**
     * Get current data rate.
     * @return the data frequency.
     */
    public int getRate() {
        return mRate;
    }

    /**
     * Query the tag of the accelerometer name.
     *
     * @return The tag of the accelerometer name.
     */
    public String getTag() {
        return mWakeLock.getTag();
    }

    /**
     * Creates an acceleration sensor with given data rate.
     *
     * @param rate The data rate of the data mining applications.
     */
    public void start(int rate) {
        start(rate, false);
    }

    /**
     * Creates an acceleration sensor with given data rate.
     *
     * @param rate The SensorManager delay constant: game, UI or normal.
     * @param batchMode Flag to describe if batching is to be done. Not used before API 19.
     */
    public void start(int rate, boolean batchMode) {
        // Only the game, UI and normal delay constants are accepted; any other value throws before
        // mRate changes.
        if (!validateRate(rate)) {
            throw new IllegalArgumentException("rate is not applicable");
        }
        mRate = rate;
        synchronized (this) {
            if (!mStarted) {
                mStarted = true;
                // The first event after each start re-anchors sensor time to the current
                // wall-clock time.
                mInternalClock.reset();
                // startSensor is called with the lock held, so the start flag and the registration
                // change together.
                startSensor(batchMode);
            }
        }
    }

    /**
     * Validates the rate value of the sensor mining.
     * @param rate The SensorManager delay constant.
     * @return true if it is valid.
     */
    private boolean validateRate(int rate) {
        switch (rate) {
            case SensorManager.SENSOR_DELAY_GAME:
            case SensorManager.SENSOR_DELAY_UI:
            case SensorManager.SENSOR_DELAY_NORMAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Registers the acceleration sensor listener with the current data rate.
     *
     * When batching is requested and supported, the listener is registered with a report
     * latency and no wake lock is held; otherwise the wake lock is acquired.
     */
    private void startSensor(boolean batchMode) {
        // Without an accelerometer the flag is reset and no wake lock is taken.
        if (mSensor == null) {
            mStarted = false;
        } else {
            //Batch was requested and API version supports it?
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !batchMode) {
                // This branch is taken before API 19 or when batching was not requested. It
                // registers without a report latency, so the wake lock is acquired below.
                mSensorManager.registerListener(mEventHandler, mSensor, mRate, mHandler);
            } else {
                // A latency of -1 means the sensor reports no FIFO, so batching is not used.
                int latency = getOptimalReportLatency();
                if (latency != INVALID_LATENCY) {
                    mBatchAvailable = true;
                }
                DebugLog.d("" + latency);
                if (mBatchAvailable) {
                    boolean result = mSensorManager.registerListener(
                            mEventHandler, mSensor, mRate, latency, mHandler);
                    DebugLog.d("" + result);
                    // If the batched registration is refused, the flag drops to false and the wake
                    // lock is acquired instead.
                    mBatchAvailable &= result;
                } else {
                    mSensorManager.registerListener(mEventHandler, mSensor, mRate, mHandler);
                }
            }
            // The same flag decides in stopSensor whether to release, so acquire and release stay
            // paired.
            onSensorStarted(mBatchAvailable);
        }
    }

    /**
     * If batch mode and batch API was available.
     * @return true if batch mode was enabled.
     */
    public boolean isBatchInUse() {
        return mBatchAvailable;
    }

    /**
     * Gets for how many micro seconds batching can be done.
     * @return the latency in micro seconds.
     */
    public int getOptimalReportLatency() {
        return getOptimalReportLatency(mSensor, mRate);
    }

    /**
     * @param sensor The Sensor instance to get options for.
     * @param rate The data rate.
     * @return the duration in micro seconds for which batching can be done.
     */
    private int getOptimalReportLatency(Sensor sensor, int rate) {
        int latency = INVALID_LATENCY;
        // A FIFO count of 0 means the hardware cannot batch.
        int fifoCount = sensor.getFifoMaxEventCount();
        DebugLog.d("FIFO=" + fifoCount);
        if (fifoCount != 0) {
            int latencyInSecs = 0;
            switch (rate) {
                case SensorManager.SENSOR_DELAY_GAME:
                    // Latency is how long the FIFO fills at the assumed rate. For example, 3000
                    // events at 15 Hz gives 200 s, which is 200,000,000 µs. Integer division
                    // truncates, so a FIFO smaller than the rate gives 0 s, and that still counts
                    // as batching.
                    latencyInSecs = fifoCount / FREQUENCY_GAME_MODE;
                    break;
                case SensorManager.SENSOR_DELAY_UI:
                    latencyInSecs = fifoCount / FREQUENCY_UI_MODE;
                    break;
                case SensorManager.SENSOR_DELAY_NORMAL:
                    latencyInSecs = fifoCount / FREQUENCY_NORMAL_MODE;
                    break;
                default:
                    return latency; //Only game/ui/normal modes supported.
            }
            // Results above the int range (about 2147 s, which is 2,147,000,000 µs) are capped at
            // the int maximum.
            latency = (int) Math.min(TimeUnit.SECONDS.toMicros(latencyInSecs), Integer.MAX_VALUE);
        }
        return latency;
    }

    /**
     * Acquires the wake lock when the sensor runs without batching.
     * Called after the listener has been registered.
     */
    private void onSensorStarted(boolean isBatchActive) {
        if (!isBatchActive) {
            // The wake lock keeps the CPU awake, so unbatched events keep arriving while the
            // screen is off.
            mWakeLock.acquire();
        }
    }

    /**
     * Deletes the acceleration sensor.
     */
    public void stop() {
        synchronized (this) {
            if (mStarted) {
                mStarted = false;
                // stopSensor runs with the lock held, so the flag and the unregistration change
                // together.
                stopSensor();
            }
        }
    }

    /**
     * Unregisters the acceleration sensor listener and releases the wake lock if it was held.
     */
    private void stopSensor() {
        mSensorManager.unregisterListener(mEventHandler, mSensor);
        // Events already queued on the handler are discarded, so listeners get nothing after stop.
        mHandler.removeCallbacksAndMessages(null); //Drop pending sensor callbacks
        // The flag must still hold its value from start here. It is reset only afterwards.
        onSensorStopped(mBatchAvailable);
        mBatchAvailable = false;
    }

    /**
     * Releases the wake lock if the sensor was running without batching.
     * Called after the listener has been unregistered.
     */
    private void onSensorStopped(boolean isWakeLocked) {
        if (!isWakeLocked) {
            mWakeLock.release();
        }
    }

    /**
     * Whether the acceleration sensor has been initiated.
     *
     * @return The state of the sensor. True if it's running otherwise false.
     */
    public boolean isStarted() {
        synchronized (this) {
            return mStarted;
        }
    }

    /**
     * Flushes all the sampled acceleration sensor data that have not been processed yet up
     * to a given timeout.
     * Note: Available from API level 19.
     * @return True if successful, otherwise false.
     */
    public boolean flush() {
        boolean result = false;
        synchronized (this) {
            // Flush is refused when the sensor is not running.
            if (!mStarted) {
                return result;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mBatchAvailable) {
            // This wake lock covers delivery of the flushed events until onFlushCompleted releases
            // it, for at most 60000 ms.
            mWakeLock.acquire(FLUSH_TIMEOUT);
            result = mSensorManager.flush(mEventHandler);
            if (!result) { //No flush callback will follow, so release now
                mWakeLock.release();
            }
        }
        return result;
    }

    /**
     * Called when the flushed data has been processed.
     */
    protected void onFlushCompleted() {
        // This pairs with the acquire in flush(), which only runs while batching is in use.
        mWakeLock.release();
    }

    /**
     * An internal clock that maps the accelerometer timestamps to wall-clock time.
     */
    private static final class InternalClock {
        /**
         * Marks an unset anchor time.
         */
        private static final long INVALID_TIME = -1;
        /**
         * Anchor time to compute the real world timestamp.
         */
        private long mSystemBaseNanos;
        /**
         * Anchor time from the acceleration data.
         */
        private long mSensorBaseNanos;

        /**
         * Clears all the previous recorded anchor data.
         */
        public void reset() {
            mSystemBaseNanos = INVALID_TIME;
            mSensorBaseNanos = INVALID_TIME;
        }

        /**
         * Converts the timestamp of accelerometer sensors to the system.
         *
         * @param sensorNanos The nanosecond timestamp of the sensor.
         * @return The wall-clock time in nanoseconds when the event occurs.
         */
        public long convert(long sensorNanos) {
            // Zero is rejected. onSensorChanged filters zero timestamps before calling this.
            if (sensorNanos == 0) {
                throw new IllegalArgumentException("Invalid timestamp");
            }
            if (mSystemBaseNanos == INVALID_TIME) {
                // The first event after reset fixes both anchors. For example, sensor
                // 5,000,000,000 ns at wall-clock 1,000 ms makes a later sensor 5,020,000,000 ns
                // map to 1,020,000,000 ns.
                mSystemBaseNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
                mSensorBaseNanos = sensorNanos;
            }
            // Later events are offset along the sensor's own clock, so wall-clock changes after
            // the anchor do not move them.
            return mSystemBaseNanos + (sensorNanos - mSensorBaseNanos);
        }
    }


    /**
     * Listener of the acceleration sensor change event.
     */
    public interface AccelerationEventListener {
        /**
         * When the acceleration has changed.
         *
         * @param event The event of acceleration sensor change.
         */
        void onAccelerationChanged(AccelerationEvent event);

        /**
         * Callback when the data flushed has completed.
         * Note: Available from API Level 19.
         */
        void onFlushCompleted();
    }

    /**
     * Event listener for acceleration sensor events.
     * Runs on the accelerometer's handler thread.
     */
    private static final class SensorEventHandler implements SensorEventListener2 {
        /**
         * Uses a copy on write array list, because the listeners can be removed any time.
         */
        private List<AccelerationEventListener> mListeners
                = new CopyOnWriteArrayList<AccelerationEventListener>();
        /**
         * The last acceleration event information of the last one from the sensor manager.
         */
        private AccelerationEvent mLastEvent;
        /**
         * Converts the sensor timestamps.
         */
        private InternalClock mInternalClock;
        /**
         * Holds the accelerometer to be eventually released.
         */
        private WakefulAccelerometer mAccelerometer;

        /**
         * The creation of the accelerometer.
         * @param accelerometer The hosted container.
         * @param internalClock The clock for timestamp conversion.
         */
        public SensorEventHandler(WakefulAccelerometer accelerometer, InternalClock internalClock) {
            mAccelerometer = accelerometer;
            mInternalClock = internalClock;
        }

        /**
         * Register the acceleration change listener.
         *
         * @param listener The acceleration change listener.
         */
        public void addListener(AccelerationEventListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener should not be null");
            }
            // A listener that is already registered is not added twice.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        /**
         * Remove the acceleration change listener.
         *
         * @param listener The acceleration change listener.
         */
        public void removeListener(AccelerationEventListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener should not be null");
            }
            // Removing a listener that is not registered does nothing.
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }
        }

        /**
         * Explicitly destroy the data and the accelerometer listener.
         */
        public void destroy() {
            mListeners.clear();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //Not needed. Here to match interface.
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            int type = sensorEvent.accuracy;
            // The values are copied because the framework owns the SensorEvent and may reuse it
            // after this callback returns.
            float[] values = sensorEvent.values.clone();
            long timeStamp = sensorEvent.timestamp;
            if (timeStamp != 0) {
                long realTime = mInternalClock.convert(timeStamp);
                AccelerationEvent accelerationEvent = new AccelerationEvent(type, values, realTime);
                // An event that eventEquals matches against the last dispatched event is not
                // dispatched.
                if (mLastEvent == null || !mLastEvent.eventEquals(accelerationEvent)) {
                    mLastEvent = accelerationEvent;
                    dispatchAccelerationChanged(mLastEvent);
                }
            }
        }

        /**
         * Notification when the acceleration sensor data changes.
         *
         * @param event The event data when the event occurs.
         */
        private void dispatchAccelerationChanged(AccelerationEvent event) {
            for (AccelerationEventListener listener : mListeners) {
                listener.onAccelerationChanged(event);
            }
        }

        @Override
        public void onFlushCompleted(Sensor sensor) {
            dispatchFlushCompleted();
        }

        /**
         * Notification when the flushed data has been processed.
         */
        private void dispatchFlushCompleted() {
            for (AccelerationEventListener listener : mListeners) {
                listener.onFlushCompleted();
            }
            // Listeners are notified first, then the flush wake lock is released.
            mAccelerometer.onFlushCompleted();
        }
    }
}
