/*
 * Turns the cumulative step totals reported by a PedometerSensor into per-interval step counts for
 * registered CountListeners. The first registered listener starts the sensor and removing the last
 * one stops it, while suspend and restart stop and start it in between; mStarted and mSuspended
 * change only under synchronized(this). While running, a WakefulUpdateReceiver calls
 * onUpdateSensor every mInterval ms to restart the pedometer. Each reading reaches handleSteps,
 * which splits the change in total across the interval boundaries passed since the previous
 * reading. Start, update and flush each take a one-second wake lock that handleSteps releases.
 */
package com.velnenor.lifelog.logger.pedometer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.UsageEvent;
import com.velnenor.lifelog.logger.power.WakeLockManager;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HardwareStepCounter implements StepCounter, WakefulUpdateReceiver.SensorUpdateListener,
        PedometerSensor.PedometerEventListener {

    private static final String TAG_STEP_COUNTER = "step-counter";
    private static final long TIMEOUT_WAKE_LOCK = 1000L;
    /**
     * Both markers are -1, so resetting the total to NO_STEPS in stopSensor also passes the
     * NO_TIME test in handleSteps, and the next reading becomes a fresh baseline.
     */
    private static final int NO_STEPS = -1;
    private static final long NO_TIME = -1L;

    private long mLastSampleTime = 0L;

    /**
     * Steps already attributed to the interval holding mLastSampleTime but not yet dispatched.
     */
    private int mCurrentIntervalStepCount = 0;

    /**
     * Interval length in ms, also used as the wakeful update period; it must not be zero, since
     * calculateIntervalStart takes time % mInterval.
     */
    private int mInterval = 60000;
    private Context mContext;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private final WakefulUpdateReceiver mUpdateReceiver;
    private WakeLockManager mWakeLock;
    private PedometerSensor mPedometer;
    private PedometerParams mParams;
    private boolean mStarted = false;
    private boolean mUpdateRegistered;
    private boolean mSuspended = true;
    private final List<CountListener> mListeners = new CopyOnWriteArrayList<CountListener>();

    /**
     * Replays the last known total, so newSteps is 0: it only closes intervals that ended since
     * the last reading, dispatches their pending count and releases the wake lock taken in flush.
     */
    private final Runnable mFlusher = new Runnable () {
        @Override
        public void run () {
            handleSteps(mTotalNumOfSteps);
        }
    };

    private long mTotalNumOfSteps = NO_TIME;

    public HardwareStepCounter(final Context context) {
        mContext = context;
        mWakeLock = new WakeLockManager(mContext, TAG_STEP_COUNTER);
        mHandlerThread = HandlerThreadFactory.createHandlerThread(TAG_STEP_COUNTER);
        mHandlerThread.start();
        final Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mUpdateReceiver = new WakefulUpdateReceiver(this, looper, TAG_STEP_COUNTER);
        mPedometer = new PedometerSensor(mContext);
        mPedometer.addEventListener(this);

        final UsageEvent e = EventFactory.createSensorConfigurationUsageEvent(
                EventFactory.SensorConfiguration.HARDWARE_STEP_DETECTOR, EventAction.ENABLED);
        GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER).reportUsageEvent(e);
    }

    @Override
    public void destroy() {
        stopSensor();
        mPedometer.removeEventListener(this);
        mPedometer.destroy();
        mListeners.clear();
        // Ends the looper after queued messages run; flush posts made later are not run.
        mHandlerThread.quitSafely();
    }

    @Override
    public void setParams(final PedometerParams params) {
        mParams = params;
        // The new length applies to alarms scheduled after this and to the boundaries handleSteps
        // computes.
        mInterval = mParams.getInterval();
    }

    @Override
    public PedometerParams getParams() {
        return mParams;
    }

    @Override
    public PedometerType getPedometerType() {
        return PedometerType.HARDWARE;
    }

    @Override
    public void registerListener(final CountListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        // Duplicates are ignored; only a registration that finds the counter not started starts
        // the sensor.
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
            if(!mListeners.isEmpty()) {
            synchronized (this) {
                if(!mStarted) {
                    startSensor();
                    mStarted = true;
                    mSuspended = false;
                }
            }
        }
    }

    private void startSensor() {
        DebugLog.time("START");
        mWakeLock.acquire(TIMEOUT_WAKE_LOCK);
        // Makes the first reading after a start only set the baseline in handleSteps.
        mLastSampleTime = NO_TIME;
        mPedometer.start();
        onSensorStarted();
    }

    private void onSensorStarted() {
        if(!mUpdateRegistered) {
            mUpdateReceiver.register(mContext);
            mUpdateRegistered = true;
        }
        // Schedules the next update mInterval ms ahead; onUpdateSensor reschedules each time,
        // keeping a periodic cycle until onSensorStopped unregisters it.
        WakefulUpdateReceiver.registerUpdate(mContext, mInterval);
    }

    @Override
    public void onUpdateSensor() {
        synchronized (this) {
            if(!mStarted) {
                return;
            }
        }
        updateSensor();
        WakefulUpdateReceiver.registerUpdate(mContext, mInterval);
    }

    private void updateSensor() {
        DebugLog.time("UPDATE");
        mPedometer.stop();
        // The wake lock lasts up to TIMEOUT_WAKE_LOCK so the reading after the restart can arrive;
        // handleSteps releases it.
        mWakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mPedometer.start();
    }

    @Override
    public void unregisterListener(final CountListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        if(!mListeners.contains(listener)) {
            throw new IllegalArgumentException("listener is not registered");
        }
        mListeners.remove(listener);
        if(mListeners.isEmpty()) {
            synchronized (this) {
                if(mStarted) {
                    stopSensor();
                    mStarted = false;
                    mSuspended = true;
                }
            }
        }
    }

    private void stopSensor() {
        DebugLog.d("STOP");
        mPedometer.stop();
        // Steps taken while stopped are therefore attributed to no interval, because the first
        // reading after a restart only becomes the baseline.
        mTotalNumOfSteps = NO_STEPS;
        onSensorStopped();
    }

    private void onSensorStopped() {
        if(mUpdateRegistered) {
            mUpdateReceiver.unregister(mContext);
            mUpdateRegistered = false;
        }
        WakefulUpdateReceiver.unregisterUpdate(mContext);
        mWakeLock.release();
    }

    @Override
    public void restart() {
        synchronized (this) {
            // Resumes only a counter that has listeners and was suspended.
            if(mStarted && mSuspended) {
                startSensor();
                mSuspended = false;
            }
        }
    }

    @Override
    public void suspend() {
        synchronized (this) {
            if(mStarted && !mSuspended) {
                stopSensor();
                mSuspended = true;
            }
        }
    }

    @Override
    public void onNumberOfStepsChanged(final PedometerEvent event) {
        final long newTotalNumberOfSteps = event.getNumOfSteps();

        DebugLog.time("STEP=" + newTotalNumberOfSteps);

        handleSteps(newTotalNumberOfSteps);
    }

    private void handleSteps(final long newTotalNumberOfSteps) {
        long now = System.currentTimeMillis();
        // Without a previous total and time, the reading only becomes the baseline below.
        if(mTotalNumOfSteps != NO_TIME && mLastSampleTime != NO_TIME) {
            final int newSteps = (int) (newTotalNumberOfSteps - mTotalNumOfSteps);
            long newCurrentInterval = calculateIntervalStart(now);
            long currentInterval = calculateIntervalStart(mLastSampleTime);
            // Within one interval, steps just accumulate until a boundary is crossed; if the clock
            // went backward, neither branch runs and the difference is not counted, though the
            // baseline still moves.
            if(newCurrentInterval == currentInterval) {
                mCurrentIntervalStepCount += newSteps;
            } else if (newCurrentInterval > currentInterval){
                final long timeSinceLastSync = now - mLastSampleTime;
                int distributedSteps = 0;
                // Spread the new steps over the passed intervals in proportion to elapsed time
                for (long startOfInterval = currentInterval; startOfInterval < newCurrentInterval;) {

                    final long endOfInterval = startOfInterval + mInterval;
                    // With mInterval 60000, 5 pending, last sample at 30000 and now 150000 with
                    // 120 new steps, the interval ending 60000 gets round(120*30000/120000) = 30,
                    // so 35 is dispatched; the one ending 120000 gets 90 - 30 = 60; the loop stops
                    // and 120 - 90 = 30 stays pending.
                    final int nrOfStepsUntilEndOfInterval = Math.round(newSteps *
                            ((float) (endOfInterval - mLastSampleTime) / timeSinceLastSync));
                    final int newStepsWithinInterval = (nrOfStepsUntilEndOfInterval - distributedSteps);
                    mCurrentIntervalStepCount += newStepsWithinInterval;
                    // Intervals without a positive count are not reported.
                    if (mCurrentIntervalStepCount > 0) {
                        dispatchStepCounted(endOfInterval, mInterval, mCurrentIntervalStepCount);
                    }

                    distributedSteps += newStepsWithinInterval;

                    // Get ready for the next interval
                    mCurrentIntervalStepCount = 0;
                    startOfInterval = endOfInterval;
                }
                mCurrentIntervalStepCount = newSteps - distributedSteps;
            }
        }
        mTotalNumOfSteps = newTotalNumberOfSteps;
        mLastSampleTime = now;
        mWakeLock.release();
    }

    private long calculateIntervalStart (final long time) {
        // Rounds down to a multiple of mInterval: 150000 with 60000 gives 120000.
        final long remainder = time % mInterval;
        final long startOfInterval = time - remainder;
        return startOfInterval;
    }

    private void dispatchStepCounted(final long timeInMillis, final int period, final int steps) {
        DebugLog.d("STEPS : " + steps + ", PERIOD=" + period);
        for(CountListener listener : mListeners) {
            listener.onStepCounted(timeInMillis, period, steps);
        }
    }

    @Override
    public void flush () {
        mWakeLock.acquire(TIMEOUT_WAKE_LOCK);
        // Runs handleSteps on the handler thread; the wake lock covers the time until handleSteps
        // releases it.
        mHandler.post(mFlusher);
    }
}
