/*
 * Turns readings from the platform activity-recognition sensor into activity-change callbacks for
 * registered listeners. The sensor runs only while at least one listener is registered:
 * registerListener and unregisterListener start and stop it, with mStarted as the guard. Each
 * sensor event takes a one-second partial wake lock and becomes an ActivityEvent holding an
 * activity code and a millisecond timestamp. That event is posted as a Dispatch to a private
 * handler thread. There onActivityStatusChanged notifies listeners only when the code differs from
 * the last one, then frees that event's wake lock; stopSensor frees any that are still held.
 */
package com.velnenor.lifelog.logger.physical;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * {@code HardwarePhysicalActivityLogger} is an implementation of
 * {@code PhysicalActivityLogger} using the activity recognition sensor.
 */
public class HardwarePhysicalActivityLogger implements PhysicalActivityLogger, SensorEventListener {

    /**
     * Sensor type passed to getDefaultSensor here and to getSensorList in the factory, so the
     * factory's check matches what this constructor requires.
     */
    public static final int ACTIVITY_RECOGNITION = 33200001;
    private static final String TAG_ACTIVITY_CALLBACK = "physical-activity-callback";
    private static final int NO_ACTIVITY = -1;
    private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_UI;
    /**
     * Timeout in milliseconds; acquire with it lets the system drop the lock after one second even
     * if its Dispatch never runs.
     */
    private static final long TIMEOUT_WAKE_LOCK = 1000 * 1;
    private final HandlerThread mHandlerThread;
    private final Handler mCallbackHandler;
    /**
     * Wake locks of events whose Dispatch has not finished yet. It is copy-on-write so the sensor
     * thread can add while the handler thread removes and stopSensor iterates.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<WakeLock>();
    private Sensor mSensor;
    private PowerManager mPowerManager;
    private SensorManager mSensorManager;
    /**
     * Last activity code seen on the handler thread; NO_ACTIVITY makes the next event count as a
     * change.
     */
    private int mLastActivity = NO_ACTIVITY;
    private boolean mStarted = false;
    /**
     * Copy-on-write so listeners can be added or removed from any thread while the handler thread
     * iterates; duplicates are kept and each copy gets its own callback.
     */
    private List<ActivityStatusListener> mListeners = new CopyOnWriteArrayList<ActivityStatusListener>();

    /**
     * Throws IllegalStateException when there is no default sensor of ACTIVITY_RECOGNITION type,
     * so callers should check support first, as the factory does.
     */
    public HardwarePhysicalActivityLogger(Context context) {
        mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(ACTIVITY_RECOGNITION);
        mHandlerThread = HandlerThreadFactory.createHandlerThread("physical-activity-logger");
        mHandlerThread.start();
        mCallbackHandler = new Handler(mHandlerThread.getLooper());
        if (mSensor == null) {
            throw new IllegalStateException("sensor is not supported");
        }
    }

    @Override
    public void destroy() {
        stopSensor();
        mListeners.clear();
        // quitSafely still delivers messages already due, so a queued Dispatch may run after
        // destroy; it then finds no listeners and a wake lock that stopSensor has already
        // released.
        mHandlerThread.quitSafely();
    }

    public PhysicalLoggerType getPhysicalLoggerType() {
        return PhysicalLoggerType.HARDWARE;
    }

    /**
     * @see PhysicalActivityLogger#setRate(int).
     */
    @Override
    public void setRate(int rate) {
        // ignore
    }

    @Override
    public int getRate() {
        return SENSOR_DELAY;
    }

    @Override
    public void registerListener(ActivityStatusListener listener) {
        // A null listener is not added, but the sensor is still started if other listeners remain
        // registered.
        if (listener != null) {
            mListeners.add(listener);
        }
        if (!mListeners.isEmpty()) {
            startSensor();
        }
    }

    private void startSensor() {
        // Shares the lock with stopSensor so concurrent calls register the sensor listener at most
        // once and keep mStarted consistent.
        synchronized (this) {
            if (!mStarted) {
                registerListener();
                mStarted = true;
            }
        }
    }

    private void registerListener() {
        mSensorManager.registerListener(this, mSensor, SENSOR_DELAY);
    }

    @Override
    public void unregisterListener(ActivityStatusListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
        if (mListeners.isEmpty()) {
            stopSensor();
        }
    }

    private void stopSensor() {
        synchronized (this) {
            if (mStarted) {
                unregisterListener();
                releaseWakeLocks();
                mStarted = false;
                // Reset so the first event after a later restart is reported even if it repeats
                // the activity seen before stopping.
                mLastActivity = NO_ACTIVITY;
            }
        }
    }

    private void unregisterListener() {
        mSensorManager.unregisterListener(this);
    }

    private void releaseWakeLocks() {
        for (android.os.PowerManager.WakeLock wakeLock : mWakeLocks) {
            // Locks whose one-second timeout has passed are no longer held, so only live ones are
            // released.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mWakeLocks.clear();
    }

    @Override
    public void restart() {
        // ignore
    }

    @Override
    public void suspend() {
        // ignore
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        dispatchActivityStatusChanged(event);
    }

    private void dispatchActivityStatusChanged(SensorEvent sensorEvent) {
        // Taken on the sensor callback so the device stays awake until the handler thread delivers
        // the event; it is released in onActivityStatusChanged, in stopSensor or by the timeout.
        final WakeLock wakeLock = mPowerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_ACTIVITY_CALLBACK);
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wakeLock);
        final float activityBytes = sensorEvent.values[0];
        final long sensorTimestamp = sensorEvent.timestamp;
        // floatToRawIntBits reinterprets the float's bits as an int rather than rounding its
        // value; that int is the code compared and mapped below.
        final int activity = Float.floatToRawIntBits(activityBytes);
        // Event timestamps are in nanoseconds and conversion truncates, e.g. 1,500,999,999 ns
        // becomes 1500 ms.
        final long timeMillis = TimeUnit.NANOSECONDS.toMillis(sensorTimestamp);
        final ActivityEvent event = new ActivityEvent(activity, timeMillis);
        Dispatch dispatch = new Dispatch(this, event, wakeLock);
        mCallbackHandler.post(dispatch);
    }

    /**
     * Carries one event and its wake lock to the handler thread, where run hands both back to the
     * logger.
     */
    private static final class Dispatch implements Runnable {

        private HardwarePhysicalActivityLogger mLogger;
        private ActivityEvent mResult;
        private WakeLock mWakeLock;

        public Dispatch(HardwarePhysicalActivityLogger logger, ActivityEvent result,
                WakeLock wakeLock) {
            mLogger = logger;
            mResult = result;
            mWakeLock = wakeLock;
        }

        @Override
        public void run() {
            if (mLogger != null) {
                mLogger.onActivityStatusChanged(mResult, mWakeLock);
            }
        }

    }

    private void onActivityStatusChanged(ActivityEvent event, WakeLock wakeLock) {
        DebugLog.time("ACTIVITY CHANGED");
        int activity = event.getActivity();
        // Repeated readings of the same code are dropped; on a change each listener gets the code
        // mapped through PhysicalLogUtils.
        if (mLastActivity != activity) {
            for (ActivityStatusListener l : mListeners) {
                l.onActivityStatusChanged(PhysicalLogUtils.toPhysicalActivityType(
                        PhysicalLogUtils.extractMotionType(activity)));
            }
        }
        mLastActivity = activity;
        // The isHeld check skips locks already freed by stopSensor or by their timeout.
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
