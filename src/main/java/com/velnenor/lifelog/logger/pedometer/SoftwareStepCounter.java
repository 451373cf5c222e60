/*
 * Counts steps in software from WakefulAccelerometer events. Each event is scaled, resampled to 50
 * Hz by SamplingRateConverter, fed to StepDetector, and its steps are summed. Once mInterval ms of
 * event time have passed, a nonzero total is dispatched to the CountListeners with a timestamp
 * rounded down to the minute. The sensor starts with the first listener and stops after the last
 * is removed. When the accelerometer batches, WakefulFlushReceiver triggers periodic flushes, and
 * register or unregister calls made during a flush are queued and replayed in onFlushCompleted.
 * Start, suspend and flush-registration state use this object's monitor, and mFlushing uses
 * mFlushLock.
 */
package com.velnenor.lifelog.logger.pedometer;

import android.content.Context;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.logger.analytics.EventAction;
import com.velnenor.lifelog.logger.analytics.EventFactory;
import com.velnenor.lifelog.logger.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.logger.analytics.UsageEvent;
import com.velnenor.lifelog.logger.motion.AccelerationEvent;
import com.velnenor.lifelog.logger.motion.WakefulAccelerometer;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * SoftwareStepCounter class is an implementation of {@link com.velnenor.lifelog.logger.pedometer.StepCounter}
 * It is a software step detector and gets acceleration events from {@link WakefulAccelerometer}
 * and calculates number of steps.
 */
public final class SoftwareStepCounter implements StepCounter,
        WakefulAccelerometer.AccelerationEventListener,
        WakefulFlushReceiver.FlushListener {

    private static final String THREAD_NAME = "step-counter";
    private static final String TAG_STEP_COUNTER = "step-counter";

    // Scale applied to WakefulAccelerometer values before they are used in StepDetector.
    private static final int FACTOR = 100;
    /**
     * Gives the resampler an output spacing of 20,000,000 ns between interpolated samples.
     */
    private static final float REQUIRED_FREQUENCY_HZ = 50.0f;
    private static final int MIN_FLUSH_INTERVAL = 30 * 1000;
    /**
     * The flush period is 60 s, or 30 s when the accelerometer's optimal report latency is below
     * 60000.
     */
    private static final int MAX_FLUSH_INTERVAL = 60 * 1000;
    private static final long NO_TIMESTAMP = -1;

    private Context mContext;
    private WakefulAccelerometer mAccelerometer;
    private WakefulFlushReceiver mFlushReceiver;
    private PedometerParams mParams;
    private boolean mStarted = false;
    /**
     * Starts true so that restart does nothing before the first listener starts the sensor.
     */
    private boolean mSuspended = true;
    private int mRate = Pedometer.DEFAULT_SENSOR_RATE;
    private StepDetector mDetector;
    private SamplingRateConverter mResampler;
    /**
     * This value and mRate take new values from setParams, but the new rate applies only at the
     * next startSensor.
     */
    private int mInterval = Pedometer.DEFAULT_INTERVAL_MILLIS;
    /**
     * Event-time milliseconds at which the current counting interval began; NO_TIMESTAMP means the
     * next event starts a new interval.
     */
    private long mStartMillis = NO_TIMESTAMP;
    private boolean mBatchInUse;
    private boolean mFlushRegistered;
    private int mFlushPeriodMillis = MAX_FLUSH_INTERVAL;

    private boolean mFlushing = false;
    private final Object mFlushLock = new Object();

    /**
     * Steps since the last dispatch; stopSensor resets it, so steps not yet dispatched before a
     * stop or suspend are discarded.
     */
    private int mTotalNumOfSteps = 0;
    private List<CountListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Listener changes deferred while a flush is pending, replayed in insertion order once it
     * completes.
     */
    private List<ListenerRecord> mRecords = new CopyOnWriteArrayList<>();
    private final HandlerThread mHandlerThread;

    public SoftwareStepCounter(Context context) {
        mContext = context;
        mAccelerometer = new WakefulAccelerometer(mContext, THREAD_NAME);
        mAccelerometer.addEventListener(this);
        mDetector = new StepDetector();
        mResampler = new SamplingRateConverter(REQUIRED_FREQUENCY_HZ);
        mHandlerThread = HandlerThreadFactory.createHandlerThread(THREAD_NAME);
        mHandlerThread.start();
        // Flush broadcasts are handled on the handler thread's looper, so that thread must be
        // started first.
        mFlushReceiver = new WakefulFlushReceiver(this, mHandlerThread.getLooper(), THREAD_NAME);

        // A sensor configuration usage event is reported each time this class is constructed.
        UsageEvent ue = EventFactory.createSensorConfigurationUsageEvent(EventFactory.SensorConfiguration.HARDWARE_STEP_DETECTOR, EventAction.DISABLED);
        GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER)
                .reportUsageEvent(ue);
    }

    @Override
    public void destroy() {
        // The listener is detached and the sensor stopped, which also cancels flush scheduling,
        // before the thread quits and the accelerometer is destroyed.
        mAccelerometer.removeEventListener(this);
        stopSensor();
        mHandlerThread.quitSafely();
        mAccelerometer.destroy();
        mListeners.clear();
        mRecords.clear();
    }

    @Override
    public void setParams(PedometerParams params) {
        // params must not be null; its interval and rate are copied into fields on each call.
        mParams = params;

        mInterval = mParams.getInterval();
        mRate = mParams.getRate();
    }

    @Override
    public PedometerParams getParams() {
        return mParams;
    }

    @Override
    public PedometerType getPedometerType() {
        return PedometerType.SOFTWARE;
    }

    @Override
    public void registerListener(CountListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        synchronized (mFlushLock) {
            // During a pending flush, the registration is only queued and is applied in
            // onFlushCompleted.
            if (mFlushing) {
                mRecords.add(new ListenerRecord(l, RecordType.REGISTER));
                return;
            }
        }

        // Duplicate listeners are ignored.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }

        if (!mListeners.isEmpty()) {
            synchronized (this) {
                // The first registration starts the sensor and marks the counter as started and
                // not suspended.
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
        mAccelerometer.start(mRate, true);
        mBatchInUse = mAccelerometer.isBatchInUse();
        if (mBatchInUse) {
            mFlushPeriodMillis = MAX_FLUSH_INTERVAL;
            // For example, a latency of 20000 gives a 30 s flush period, while 60000 or more keeps
            // 60 s.
            int throttlingLatency = mAccelerometer.getOptimalReportLatency();
            if (throttlingLatency < MAX_FLUSH_INTERVAL) {
                mFlushPeriodMillis = MIN_FLUSH_INTERVAL;
            }
            onBatchInUse(mFlushPeriodMillis);
        }
    }

    private void onBatchInUse(int flushPeriodMillis) {
        synchronized (this) {
            // The receiver is registered and a flush scheduled only once, until onBatchStopped
            // clears the flag.
            if (!mFlushRegistered) {
                mFlushReceiver.register(mContext);
                WakefulFlushReceiver.registerFlush(mContext, flushPeriodMillis);
                mFlushRegistered = true;
            }
        }
    }

    @Override
    public void onFlush() {
        flush();

        synchronized (this) {
            if (mFlushRegistered) {
                // Each flush schedules the next one while still registered, which makes flushing
                // periodic; stopping the batch ends the chain.
                WakefulFlushReceiver.registerFlush(mContext, mFlushPeriodMillis);
            }
        }
    }

    @Override
    public void flush() {
        synchronized (this) {
            // Flushing does nothing before the sensor has started.
            if (!mStarted) {
                return;
            }
        }

        synchronized (mFlushLock) {
            if (mBatchInUse) {
                // mFlushing becomes whatever the accelerometer's flush returns, so listener
                // changes are deferred only while that call reported a pending flush.
                mFlushing = mAccelerometer.flush();
            }
        }
    }

    @Override
    public void unregisterListener(CountListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        synchronized (mFlushLock) {
            if (mFlushing) {
                mRecords.add(new ListenerRecord(l, RecordType.UNREGISTER));
                return;
            }
        }

        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }

        // Removing the last listener stops the sensor and resets both state flags.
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
        DebugLog.d("STOP");
        mAccelerometer.stop();
        if (mBatchInUse) {
            onBatchStopped();
            mBatchInUse = false;
        }
        // Resetting here makes the next event begin a fresh interval with a zero step total.
        mTotalNumOfSteps = 0;
        mStartMillis = NO_TIMESTAMP;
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
            // mFlushing is cleared, but queued records remain in mRecords until onFlushCompleted
            // or destroy.
            mFlushing = false;
        }
    }

    @Override
    public void restart() {
        synchronized (this) {
            // Restart has effect only between suspend and the last unregister; listeners are kept
            // throughout.
            if (mStarted && mSuspended) {
                startSensor();
                mSuspended = false;
            }
        }
    }

    @Override
    public void suspend() {
        synchronized (this) {
            if (mStarted && !mSuspended) {
                stopSensor();
                mSuspended = true;
            }
        }
    }

    @Override
    public void onAccelerationChanged(AccelerationEvent event) {

        // For example, an axis value of 9.81 becomes 981 before it reaches the detector.
        float x = event.getX() * FACTOR;
        float y = event.getY() * FACTOR;
        float z = event.getZ() * FACTOR;

        long timeNanos = event.getTimestamp();

        SamplingRateConverter.SampleData data = new SamplingRateConverter.SampleData(x, y, z, timeNanos);
        // A push can queue zero or more interpolated samples, and pop returns them oldest first.
        mResampler.push(data);

        while (!mResampler.isEmpty()) {
            SamplingRateConverter.SampleData interpolatedData = mResampler.pop();
            if (interpolatedData != null) {
                mDetector.detectSteps(new float[]{interpolatedData.getX()}, new float[]{interpolatedData.getY()}, new float[]{interpolatedData.getZ()}, interpolatedData.getTimestamp());
            }

            // Steps are popped after each drained sample and added to the running total.
            int numSteps = mDetector.popNumberOfSteps();
            mTotalNumOfSteps += numSteps;
        }

        // The interval is measured in sensor event time, not wall-clock time.
        long timeMillis = TimeUnit.MILLISECONDS.convert(timeNanos, TimeUnit.NANOSECONDS);

        if (mStartMillis == NO_TIMESTAMP) {
            mStartMillis = timeMillis;
        } else {
            long elapsedMillis = timeMillis - mStartMillis;
            // With mInterval 60000 and a start at 1000 ms, an event at 61000 ms dispatches, and
            // the next interval then starts from that event's time.
            if (elapsedMillis >= mInterval) {
                mStartMillis = timeMillis; // Record current time for next calculation

                long timestamp = TimestampFormatter.roundDownToMinutes(timeMillis);

                // Zero totals are not dispatched, but the interval still restarts.
                if (mTotalNumOfSteps > 0) {
                    DebugLog.time("STEP=" + mTotalNumOfSteps);
                    dispatchStepCounted(timestamp, mTotalNumOfSteps);
                    mTotalNumOfSteps = 0; // Reset steps
                }
            }
        }
    }

    @Override
    public void onFlushCompleted() {
        DebugLog.time("FLUSH COMPLETED");
        // mFlushing is cleared before the replay so that replayed calls take effect instead of
        // being queued again.
        synchronized (mFlushLock) {
            mFlushing = false;
        }
        if (!mRecords.isEmpty()) {
            for (ListenerRecord rec: mRecords) {
                CountListener l = rec.getListener();
                RecordType type = rec.getType();
                switch (type) {
                    case REGISTER:
                        registerListener(l);
                        break;
                    case UNREGISTER:
                        unregisterListener(l);
                        break;
                }
            }
            mRecords.clear();
        }
    }

    private void dispatchStepCounted(long timestamp, int numberOfSteps) {
        for (CountListener l : mListeners) {
            // Every listener receives the configured mInterval, not the measured elapsed time.
            l.onStepCounted(timestamp, mInterval, numberOfSteps);
        }
    }

    private enum RecordType {
        REGISTER,
        UNREGISTER;
    }

    /**
     * Pairs a listener with the register or unregister action deferred during a flush.
     */
    private static final class ListenerRecord {

        private CountListener mListener;
        private RecordType mType;

        public ListenerRecord(CountListener l, RecordType type) {
            mListener = l;
            mType = type;
        }

        public CountListener getListener() {
            return mListener;
        }

        public RecordType getType() {
            return mType;
        }
    }
}
