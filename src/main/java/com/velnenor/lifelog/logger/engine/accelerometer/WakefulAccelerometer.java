/*
 * Keeps accelerometer events flowing to one listener on a dedicated thread while the device may
 * sleep, and chooses between two modes from the hardware FIFO size. In batch mode the sensor is
 * registered with a maximum report latency derived from the FIFO size and the measured rate. This
 * object is handed to WakefulReceiver.registerUpdate, and its onMessage takes a wake lock and
 * flushes the FIFO. onFlushCompleted releases that lock and registers again, which repeats the
 * cycle. Without batching a partial wake lock is held from start to stop. Calls are meant to pair
 * as start then stop.
 */
package com.velnenor.lifelog.logger.engine.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.velnenor.lifelog.logger.debug.logging.LogcatCategory;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.engine.model.SensorManager;
import com.velnenor.lifelog.logger.engine.model.SensorManagerFactory;
import com.velnenor.lifelog.logger.engine.wakeful.DelegatingHandler;
import com.velnenor.lifelog.logger.engine.wakeful.WakefulReceiver;

import java.util.concurrent.TimeUnit;

/**
 * This class active the Accelerometer sensor listening checking the sensor's
 * mode and wraps the logic for batching and sampling.
 */
public class WakefulAccelerometer extends DelegatingHandler implements SensorEventListener2 {

    private static final String TAG = WakefulAccelerometer.class.getSimpleName();
    private static final String TYPE = "Accelerometer";

    /**
     * Held from a successful flush request until onFlushCompleted, so the CPU stays awake while
     * batched events drain.
     */
    private final PowerManager.WakeLock mFlushWakeLock;
    private final PowerManager.WakeLock mNoBatchWakelock;
    private final boolean mUsingBatch;
    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final Context mContext;
    private final String mTag;
    private HandlerThread mSensorThread;
    private WakefulSensorListener mWakefulSensorListener;
    /**
     * Default rate in Hz, kept until FrequencyChecker reports a positive value.
     */
    private int mExpectedFrequency = 50;
    /**
     * Maximum report latency in milliseconds; it stays 0 without batching, so events are reported
     * as soon as they are available.
     */
    private int mMaxLatency;

    public interface WakefulSensorListener {
        void onWakefulSensorChanged(SensorEvent sensorEvent);
    }

    public WakefulAccelerometer(Context context, String tag) {
        super();
        mContext = context;
        mTag = tag;
        mSensorManager = SensorManagerFactory.createNewSensorManager(context, SensorManagerFactory.SensorManagerType.DEFAULT);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (mSensor == null) {
            throw new IllegalStateException("This device does not have an accelerometer sensor.");
        }

        // A FIFO of at least one event means the hardware can batch.
        mUsingBatch = mSensor.getFifoMaxEventCount() > 0;
        Logger.d(LogcatCategory.SENSOR, "Sensor batch mode enabled: " + mUsingBatch);

        if (mUsingBatch) {
            // estimate the real sensor frequency to derive the max batch latency
            FrequencyChecker frequencyChecker = new FrequencyChecker();
            // A sampling period of 1 µs asks for the fastest rate. The result arrives
            // asynchronously, so start may still see the default of 50 Hz.
            frequencyChecker.getFrequency(mContext, 1,
                    new FrequencyChecker.FrequencyCheckListener() {
                        @Override
                        public void onFrequencyEstimated(int frequencyInHz) {
                            Logger.d(LogcatCategory.SENSOR, "WakefulAccelerometer: FrequencyChecker result: " + frequencyInHz + "Hz");
                            // A zero estimate keeps the previous rate; it would also make
                            // getMaxLatency divide by zero.
                            if (frequencyInHz > 0) {
                                mExpectedFrequency = frequencyInHz;
                            }
                            mMaxLatency = getMaxLatency(mExpectedFrequency);
                        }
                    });
        }

        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        mFlushWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag + TAG);
        // Two separately tagged locks, so releasing one never affects the other.
        mNoBatchWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag + TAG + "-nobatch");
    }

    public void start(@NonNull WakefulSensorListener wakefulSensorListener) {
        mWakefulSensorListener = wakefulSensorListener;
        if (mUsingBatch) {
            // Recomputed here because the frequency estimate may have arrived after construction.
            mMaxLatency = getMaxLatency(mExpectedFrequency);
            Logger.d(LogcatCategory.SENSOR, "WakefulAcelerometer Detected frequency: " + mExpectedFrequency +
                    " registering sensor with max latency: " + mMaxLatency);
            WakefulReceiver.registerUpdate(mContext, mMaxLatency, this, TYPE + mTag);

        } else {
            mNoBatchWakelock.acquire();
        }

        // A new thread is started on each start and quit in stop, so sensor callbacks never run on
        // the caller's thread.
        mSensorThread = new HandlerThread(TAG);
        mSensorThread.start();
        Handler handler = new Handler(mSensorThread.getLooper());
        // The latency is converted from ms to µs; for example 36000 ms becomes 36,000,000 µs.
        mSensorManager.registerListener(this, mSensor,
                android.hardware.SensorManager.SENSOR_DELAY_GAME,
                (int) TimeUnit.MILLISECONDS.toMicros(mMaxLatency),
                handler);
    }

    public void stop() {
        Logger.d(LogcatCategory.SENSOR, "stopping WakefulAccelerometer for " + mTag);
        // Cleared first so events that arrive during teardown are dropped in onSensorChanged.
        mWakefulSensorListener = null;

        if (mUsingBatch) {
            WakefulReceiver.unregisterUpdate(mContext, TYPE + mTag);
        } else if (mNoBatchWakelock.isHeld()) {
            mNoBatchWakelock.release();
        }

        mSensorManager.unregisterListener(this);

        // Checked because a flush may still be pending; releasing a lock that is not held would
        // throw.
        if (mFlushWakeLock.isHeld()) {
            mFlushWakeLock.release();
        }

        if (mSensorThread != null) {
            mSensorThread.quitSafely();
        }
    }

    @Override
    public void onMessage(boolean delayed) {
        // Acquired before the flush. If flush returns false, no completion is expected, so the
        // lock is released right away.
        mFlushWakeLock.acquire();
        boolean flushed = mSensorManager.flush(this);
        if (!flushed) {
            mFlushWakeLock.release();
        }
        Logger.d(LogcatCategory.SENSOR, "onMessage, sensor flushed:" + flushed);
        if (delayed) {
            Logger.d(LogcatCategory.SENSOR, "onMessage was delayed");
        }
    }

    @Override
    public void onFlushCompleted(Sensor sensor) {
        Logger.d(LogcatCategory.SENSOR, "onFlushCompleted");
        if (mFlushWakeLock.isHeld()) {
            mFlushWakeLock.release();
        }
        // Registering again after each completed flush keeps the periodic flush cycle going.
        WakefulReceiver.registerUpdate(mContext, mMaxLatency, this, TYPE + mTag);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copied to a local so a concurrent stop cannot null the field between the check and the
        // call.
        WakefulSensorListener wakefulSensorListener = mWakefulSensorListener;
        if (wakefulSensorListener != null) {
            wakefulSensorListener.onWakefulSensorChanged(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private int getMaxLatency(int estimatedEventsPerSecond) {
        // Uses the FIFO slots reserved for this sensor, or 60% of the shared FIFO when none are
        // reserved. For example, a maximum of 3000 gives 1800 events, and 1800 / 50 Hz = 36 s,
        // which returns 36000 ms. The division is in whole seconds, so 1800 / 70 gives 25 s.
        int reservedEventsCount = mSensor.getFifoReservedEventCount();
        if (reservedEventsCount == 0) {
            reservedEventsCount = (int) (mSensor.getFifoMaxEventCount() * 0.6);
        }
        return (int) TimeUnit.SECONDS.toMillis(reservedEventsCount / estimatedEventsPerSecond);
    }

}
