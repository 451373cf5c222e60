/*
 * Turns accelerometer samples into physical activity changes. Each sample is pushed into an LCLib
 * recognizer, whose results come back through onLCLib__LCChanged, are mapped to a
 * PhysicalActivityType, and are posted to a dedicated handler thread that notifies listeners. The
 * sensor runs while at least one listener is registered and the logger is not suspended. When the
 * accelerometer batches, a flush alarm drives onFlush. From the moment a flush is accepted until
 * onFlushCompleted, register and unregister requests are queued in mRecords and replayed
 * afterwards. The lock on this object guards the started, suspended and flush-registration flags,
 * and mFlushLock guards mFlushing.
 */
package com.velnenor.lifelog.logger.physical;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.UsageEvent;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.motion.AccelerationEvent;
import com.velnenor.lifelog.logger.motion.WakefulAccelerometer;
import com.velnenor.lifelog.activityrecognition.LCLib;
import com.velnenor.lifelog.activityrecognition.LCLibListener;
import com.velnenor.lifelog.activityrecognition.LCResult;
import com.velnenor.lifelog.activityrecognition.LCSensorEvent;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoftwarePhysicalActivityLogger implements PhysicalActivityLogger,
        WakefulAccelerometer.AccelerationEventListener, WakefulFlushReceiver.FlushListener, LCLibListener {

    private static final String TAG_ACTIVITY_LOGGER = "physical-activity-logger";

    /**
     * Flush period bounds: 60000 ms by default, dropped to 30000 ms when the sensor's optimal
     * report latency is below 60000.
     */
    private static final int MIN_FLUSH_INTERVAL = 30000;
    private static final int MAX_FLUSH_INTERVAL = 60000;

    private Context mContext;
    private WakefulAccelerometer mAccelerometer;
    private WakefulFlushReceiver mFlushReceiver;
    /**
     * Read only by startSensor, so a new rate applies on the next start or restart.
     */
    private int mRate = 2;

    private boolean mFlushRegistered;
    private int mFlushPeriodMillis = MAX_FLUSH_INTERVAL;

    private boolean mBatchInUse;
    private boolean mStarted = false;
    /**
     * Starts true, so restart does nothing until a first listener has started the sensor.
     */
    private boolean mSuspended = true;

    /**
     * True from an accepted flush request until onFlushCompleted or a batch stop; while it is
     * true, listener changes are queued.
     */
    private boolean mFlushing = false;
    private final Object mFlushLock = new Object();

    private final HandlerThread mHandlerThread;
    private final Handler mCallbackHandler;

    private LCLib mLCLib;

    /**
     * Last type reported to listeners; reset to IGNORED on every stop so that the first recognized
     * type after a start is reported again.
     */
    PhysicalActivityType mLastMotionType = PhysicalActivityType.IGNORED;

    private List<ListenerRecord> mRecords = new CopyOnWriteArrayList<>();
    private List<ActivityStatusListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Constructs physical activity logger instance.
     */
    public SoftwarePhysicalActivityLogger(Context context) {
        mContext = context;
        mHandlerThread = HandlerThreadFactory.createHandlerThread(TAG_ACTIVITY_LOGGER);
        // The thread must be started before getLooper so that a looper exists for the callback
        // handler and the flush receiver.
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mCallbackHandler = new Handler(looper);
        mAccelerometer = new WakefulAccelerometer(context, TAG_ACTIVITY_LOGGER);
        // The flush receiver shares this looper, so flush callbacks and status notifications run
        // on the same thread.
        mFlushReceiver = new WakefulFlushReceiver(this, looper, TAG_ACTIVITY_LOGGER);
        mAccelerometer.addEventListener(this);
        mLCLib = new LCLib(this);
        // The recognizer reports back to this object through onLCLib__LCChanged.
        mLCLib.initializeLib();
    }

    /**
     * Destroys object and releases all resources.
     */
    public void destroy() {
        // The sensor is stopped while mLCLib is still set, so stopSensor can reset it before the
        // library is finalized.
        stopSensor();
        mAccelerometer.removeEventListener(this);
        mAccelerometer.destroy();
        mListeners.clear();
        mLCLib.finalizeLib();
        mLCLib =null;
        mHandlerThread.quitSafely();
        mRecords.clear();
    }

    /**
     * Returns the type of physical implementation {@link PhysicalLoggerType#SOFTWARE}.
     *
     * @return {@link PhysicalLoggerType#SOFTWARE}
     */
    public PhysicalLoggerType getPhysicalLoggerType() {
        return PhysicalLoggerType.SOFTWARE;
    }

    /**
     * Sets accelerometer rate, effective when the sensor is next started.
     *
     * @param rate the sampling period, please see defined constants in
     * {@link android.hardware.SensorManager}
     */
    public void setRate(int rate) {
        mRate = rate;
    }

    /**
     * Gets accelerometer sampling rate.
     *
     * @return  sampling rate of the accelerometer
     */
    public int getRate() {
        // Reports the accelerometer's current rate, which can differ from mRate until the sensor
        // is next started.
        return mAccelerometer.getRate();
    }

    /**
     * Registers activity change listener.
     * After activity change happens, it tries to notify by callback interface
     *
     * @param listener the activity change notification listener
     * @throws IllegalArgumentException if the specified {@code listener} is {@code null}
     */
    public void registerListener(ActivityStatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        // During a flush the request is recorded and applied later by onFlushCompleted, in arrival
        // order.
        synchronized (mFlushLock) {
            if (mFlushing) {
                mRecords.add(new ListenerRecord(listener, RecordType.REGISTER));
                return;
            }
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        // The first listener starts the sensor; later registrations find mStarted already true.
        if (!mListeners.isEmpty()) {
            synchronized (this) {
                if (!mStarted) {
                    startSensor();
                    mStarted = true;
                    mSuspended = false;
                }
            }
        }
    }

    private void startSensor() {
        DebugLog.time("START");

        // The recognizer is prepared before the accelerometer starts, so it is ready for the first
        // pushed sample.
        mLCLib.prepare();
        mAccelerometer.start(mRate, true);
        mBatchInUse = mAccelerometer.isBatchInUse();
        // Reports to analytics whether the accelerometer ended up in batch mode.
        EventAction action = mBatchInUse ? EventAction.ENABLED : EventAction.DISABLED;
        UsageEvent ue = EventFactory.createSensorConfigurationUsageEvent(
                EventFactory.SensorConfiguration.ACCELEROMETER_BATCH_MODE, action);
        GoogleAnalyticsFactory.getManager(mContext, AnalyticsAccountType.LOGGER).reportUsageEvent(ue);
        // Example: an optimal latency of 45000 ms is below 60000, so the flush period becomes
        // 30000 ms; with a latency of 60000 ms the period stays at 60000 ms.
        if (mBatchInUse) {
            mFlushPeriodMillis = MAX_FLUSH_INTERVAL;
            int optimalLatency = mAccelerometer.getOptimalReportLatency();
            if (optimalLatency < MAX_FLUSH_INTERVAL) {
                mFlushPeriodMillis = MIN_FLUSH_INTERVAL;
            }
            onBatchInUse(mFlushPeriodMillis);
        }
        // Every start and restart posts STILL as the first status. mLastMotionType is still
        // IGNORED at this point, so a later STILL result from the recognizer is reported as well.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                onActivityStatusChanged(PhysicalActivityType.STILL);
            }
        });
    }

    private void onBatchInUse(int flushIntervalMillis) {
        synchronized (this) {
            // Guards against registering the receiver and the alarm a second time.
            if (!mFlushRegistered) {
                mFlushReceiver.register(mContext);
                WakefulFlushReceiver.registerFlush(mContext, flushIntervalMillis);
                mFlushRegistered = true;
            }
        }
    }

    @Override
    public void onFlush() {
        synchronized (this) {
            // Flush alarms that arrive after the sensor has stopped are ignored.
            if (!mStarted) {
                return;
            }
        }
        synchronized (mFlushLock) {
            if (mBatchInUse) {
                // mFlushing becomes true only when the accelerometer accepts the flush; otherwise
                // listener changes keep being applied directly.
                mFlushing = mAccelerometer.flush();

            }
        }
    }

    /**
     * Unregisters listener instance for activity status update.
     * Physical logger is stopped if there is no listeners any more
     *
     * @param listener the listener instance to unregister
     * @throws IllegalArgumentException if the specified {@code listener} is {@code null}
     */
    public void unregisterListener(ActivityStatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        synchronized (mFlushLock) {
            // Queued the same way as registerListener during a flush.
            if (mFlushing) {
                mRecords.add(new ListenerRecord(listener, RecordType.UNREGISTER));
                return;
            }
        }
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
        // Removing the last listener stops the sensor and leaves the logger marked as suspended.
        if (mListeners.isEmpty()) {
            synchronized (this) {
                if (mStarted) {
                    stopSensor();
                    mStarted = false;
                    mSuspended = true;
                }
            }
        }
    }

    private void stopSensor() {
        DebugLog.time("STOP");

        // sensor
        mAccelerometer.stop();
        if (mLCLib != null) {
            mLCLib.reset();
        }

        if (mBatchInUse) {
            onBatchStopped();
            mBatchInUse = false;
        }
        // Resetting to IGNORED makes the next recognized type count as a change.
        mLastMotionType = PhysicalActivityType.IGNORED;
    }

    private void onBatchStopped() {
        synchronized (this) {
            if (mFlushRegistered) {
                WakefulFlushReceiver.unregisterFlush(mContext);
                mFlushReceiver.unregister(mContext);
                mFlushRegistered = false;
            }
        }
        synchronized (mFlushLock) {
            // Cleared here because no flush completion is awaited once batching stops; left set,
            // later listener changes would only be queued.
            mFlushing = false;
        }
    }

    /**
     * Restarts suspended activity recognition
     * This call must be paired with {@link #suspend()}.
     */
    public void restart() {
        synchronized (this) {
            // Restart only takes effect for a started logger that was suspended; mStarted is left
            // unchanged.
            if (mStarted && mSuspended) {
                DebugLog.time("RESTART");
                startSensor();
                mSuspended = false;
            }
        }
    }

    /**
     * Suspends activity recognition
     * This call must be followed by {@link #restart()}.
     * The difference from {@link #unregisterListener(ActivityStatusListener)} is it works only
     * when it is working.
     */
    public void suspend() {
        synchronized (this) {
            // Stops the sensor but keeps mStarted and the listeners, so restart can bring it back.
            if (mStarted && !mSuspended) {
                DebugLog.time("SUSPEND");
                stopSensor();
                mSuspended = true;
            }
        }
    }

    @Override
    public void onAccelerationChanged(AccelerationEvent event) {
        LCSensorEvent lc_sensor_event = new LCSensorEvent();
        lc_sensor_event.setValue(event.getValues());
        lc_sensor_event.setType(event.getType());
        lc_sensor_event.setTimestamp(event.getTimestamp());

        // Samples are handed to the recognizer as they arrive; any result comes back through
        // onLCLib__LCChanged.
        mLCLib.PushSensor(lc_sensor_event);
    }

    @Override
    public void onFlushCompleted() {
        DebugLog.time("FLUSH COMPLETED");
        synchronized (this) {
            // The next flush is scheduled only after the previous one completes, and only while
            // the flush receiver is still registered.
            if (mFlushRegistered) {
                WakefulFlushReceiver.registerFlush(mContext, mFlushPeriodMillis);
            }
        }
        synchronized (mFlushLock) {
            mFlushing = false;
        }
        // With mFlushing now false, each queued request is replayed through the public methods and
        // applied directly.
        if (!mRecords.isEmpty()) {
            for (ListenerRecord record : mRecords) {
                ActivityStatusListener listener = record.getListener();
                RecordType type = record.getType();
                switch (type) {
                    case REGISTER:
                        registerListener(listener);
                        break;
                    case UNREGISTER:
                        unregisterListener(listener);
                        break;
                    default:
                        break;
                }
            }
            mRecords.clear();
        }
    }

    /**
     * Kind of listener change queued while a flush is in progress.
     */
    private static enum RecordType {
        REGISTER, UNREGISTER
    };

    private static final class ListenerRecord {

        private ActivityStatusListener mListener;
        private RecordType mType;

        public ListenerRecord(ActivityStatusListener listener, RecordType type) {
            mListener = listener;
            mType = type;
        }

        public ActivityStatusListener getListener() {
            return mListener;
        }

        public RecordType getType() {
            return mType;
        }
    }

    @Override
    public void onLCLib__LCChanged(int sensor_type, LCResult lc) {
        int activity = lc.getActivity();

        // Example: activity 0x42 masks to 2, which maps to WALK; activity 0x7F masks to 0x3F,
        // which extractMotionType turns into 0, which maps to STILL.
        int motionType = PhysicalLogUtils.extractMotionType(activity);
        PhysicalActivityType activityType = PhysicalLogUtils.toPhysicalActivityType(motionType);
        Logger.d(LogcatCategory.ACTIVITIES, " Activity Changed, activity : " + activityType);
        // IGNORED is never reported and does not overwrite the last type; repeats of the same type
        // are not reported either.
        if (mLastMotionType != activityType && activityType != PhysicalActivityType.IGNORED) {
            mLastMotionType = activityType;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    onActivityStatusChanged(activityType);
                }
            });
        }
    }

    /**
     * Runs on the handler thread; the copy-on-write list lets listeners change during iteration.
     */
    private void onActivityStatusChanged(PhysicalActivityType activity) {
        DebugLog.time("ACTIVITY CHANGED");
        for (ActivityStatusListener listener: mListeners) {
            listener.onActivityStatusChanged(activity);
        }
    }
}
