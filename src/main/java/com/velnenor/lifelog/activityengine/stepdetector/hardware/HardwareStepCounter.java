/*
 * Turns the platform step-counter sensor, which reports a running total, into step deltas for one
 * session at a time. start opens two handler threads and keeps the sensor registered with up to 60
 * s of batching. sessionStart sets the session UUID, takes a baseline reading and registers
 * periodic updates, passing this handler and the interval. Each onMessage takes a reading, posts
 * the delta to the listener and registers the next update, and sessionEnd flushes the sensor and
 * returns the final delta. All readings go through getLatestSteps and handleSensorEvent, which
 * share the last count and timestamps. Call setListener and setPreferredInterval before start, and
 * start before sessionStart.
 */
package com.velnenor.lifelog.activityengine.stepdetector.hardware;

import static com.velnenor.lifelog.activityengine.logging.LogcatCategory.STEPDETECTOR;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.velnenor.lifelog.activityengine.engine.InternalClockConverter;
import com.velnenor.lifelog.activityengine.logging.LogUtils;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.stepdetector.CrazyStepsUtils;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounter;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HardwareStepCounter extends DelegatingHandler implements StepCounter {

    private static final int DEFAULT_REPORT_INTERVAL = (int)TimeUnit.SECONDS.toMillis(60);

    /**
     * Sentinel for the three baseline fields below; while the count or wall-clock time holds it,
     * the next reading only sets the baseline and yields no delta.
     */
    private static final int NOT_SET = -1;
    private static final String TYPE = "Steps";
    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final Handler mCallbackHandler;
    private final Context mContext;
    private final String mTag;
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private final PowerManager.WakeLock mFlushWakelock;

    private long mInterval = DEFAULT_REPORT_INTERVAL;

    /**
     * Total, wall-clock ms and sensor event ns of the most recent non-negative reading;
     * handleSensorEvent compares each new reading with them and then overwrites them.
     */
    private int mLastStepCount = NOT_SET;
    private long mLastStepTimestamp = NOT_SET;
    private long mLastSensorEventTimestampNanos = NOT_SET;

    /**
     * The hash code of this UUID is the session id passed to the callback.
     */
    private UUID mCurrentSessionUUID;
    private StepCounterCallback mCallback;

    /**
     * Runs the callbacks of the temporary listeners made in getLatestSteps, away from the thread
     * that blocks waiting for them.
     */
    private Handler mEventListenerHandler;
    private HandlerThread mEventListenerHandlerThread;
    private HandlerThread mContinuesHandlerThread;

    private final SensorEventListener mContinuesSensorEventListener =
            new ContinuesSensorEventListener();
    private Handler mContinuesHandler;

    public HardwareStepCounter(Context context, String tag) {
        Logger.d(STEPDETECTOR, "constructor, tag: " + tag);
        mContext = context;
        mTag = tag;
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The no-argument Handler binds to the constructing thread's Looper, so listener callbacks
        // run there.
        mCallbackHandler = new Handler();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mFlushWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                HardwareStepCounter.class.getSimpleName());
        // Not reference-counted, so the single release in getLatestSteps frees it however often it
        // was acquired.
        mFlushWakelock.setReferenceCounted(false);
    }

    @Override
    public void setListener(StepCounterCallback callback) {
        // The runnable posted by onMessage calls the callback without a check, so a listener must
        // be set before the first periodic update.
        if (callback == null) {
            throw new IllegalArgumentException("StepCounterCallback must not be null");
        }
        mCallback = callback;
    }

    @Override
    public synchronized void sessionStart(UUID uuid) {
        Logger.d(STEPDETECTOR, "HardwareStepCounter sessionStart, "
                + uuid.hashCode() + "   "
                + InternalClockConverter.getHumanReadableTime(System.currentTimeMillis()));
        // Starting a session while another is active replaces its UUID; the replaced session gets
        // no final delta.
        if (mIsStarted.get()) {
            if (mCurrentSessionUUID != null) {
                Logger.d(STEPDETECTOR, "HardwareStepCounter sessionStart, "
                                + mCurrentSessionUUID.hashCode() + " is already started ");
            }
            mCurrentSessionUUID = uuid;
            // Moves the baseline to now so the session's first report counts only later steps; the
            // delta since the previous reading is only logged.
            Steps missedSteps = getLatestSteps(false);

            if (missedSteps != null && missedSteps.getNumberOfSteps() > 0) {
                Logger.d(STEPDETECTOR, "HardwareStepCounter sessionStart, lost STEPS " + missedSteps);
            }
        } else {
            Logger.d(STEPDETECTOR, "HardwareStepCounter sessionStart, you need to call start first");
            return;
        }
        // Android O and later register through the intent service, older versions through the
        // wakeful receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StepsCounterIntentService.registerUpdate(mContext, (int) mInterval, this, TYPE+mTag);
        } else {
            WakefulStepsCounterReceiver.registerUpdate(mContext, (int) mInterval, this, TYPE+mTag);
        }
    }

    @Override
    public synchronized void onMessage(boolean delayed) {
        Logger.d(STEPDETECTOR, "HardwareStepsCounter onMessage");
        // Messages arriving after stop are ignored and register no further update.
        if (!mIsStarted.get()) {
            return;
        }
        if (mCurrentSessionUUID != null) {
            final Steps steps = getLatestSteps(false);
            // Null when no event arrived in time, on a first reading, or when the delta fails both
            // checks in handleSensorEvent; nothing is reported then, but the next update is still
            // registered.
            if (steps != null) {
                // Read before posting so the runnable keeps this session's id even if the session
                // changes before it runs.
                final int sessionId = mCurrentSessionUUID.hashCode();
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onStepsChanged(steps, sessionId);
                    }
                });
                Logger.d(STEPDETECTOR, "HardwareStepCounter onMessage, STEPS " + steps);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StepsCounterIntentService.registerUpdate(mContext, (int) mInterval, this, TYPE+mTag);
            } else {
                WakefulStepsCounterReceiver.registerUpdate(mContext, (int) mInterval, this, TYPE+mTag);
            }
        } else {
            Logger.d(STEPDETECTOR,
                            "HardwareStepCounter onMessage, got message but we have no session");
        }
    }

    @Override
    public synchronized Steps sessionEnd(UUID uuid) {
        if (uuid != null) {
            Logger.d(STEPDETECTOR,
                    "HardwareStepCounter sessionEnd, " + uuid.hashCode());
        }

        Steps retVal = null;

        if (mIsStarted.get()) {
            // Only the matching UUID ends the session; null or another UUID leaves it running.
            if (mCurrentSessionUUID != null && mCurrentSessionUUID.equals(uuid)) {
                mCurrentSessionUUID = null;
                // The flush makes the sensor deliver batched steps first, so the final delta
                // covers the session's end.
                retVal = getLatestSteps(true);
                Logger.d(STEPDETECTOR,
                                        "HardwareStepCounter sessionEnd, STEPS " + retVal);
                WakefulStepsCounterReceiver.unregisterUpdate(mContext, TYPE+mTag);
            } else if (uuid != null) {
                Logger.d(STEPDETECTOR,
                                        "HardwareStepCounter sessionEnd, trying to end session "
                                + uuid.hashCode() + " but it was never started");
            }
        }
        // Also reached when getLatestSteps returns null.
        if (retVal == null) {
            // Step counter is not necessarily started when this is called, so an empty
            // Steps object is returned instead.
            long now = System.currentTimeMillis();
            retVal = new Steps(now, now + 1 , 0);
        }
        return retVal;
    }

    /**
     * Takes one reading by registering a temporary listener, optionally flushing, blocking up to 2
     * s, unregistering and passing the stored event to handleSensorEvent. The caller blocks, so
     * this must not run on the thread behind mEventListenerHandler.
     */
    @SuppressLint("Wakelock")
    private Steps getLatestSteps(boolean flush) {
        // We need to use two semaphores, because flush triggers both an event and a flush
        // completed event.
        Semaphore eventSemaphore = new Semaphore(0);
        Semaphore flushSemaphore = new Semaphore(0);

        Logger.d(STEPDETECTOR,
                "HardwareStepCounter getLatestSteps, Register SensorListener");
        SensorListener sensorListener = new SensorListener(eventSemaphore, flushSemaphore);

        // Samples at SENSOR_DELAY_UI with a maximum report latency of 1 µs, so events are not
        // batched, and delivers them on the event listener thread.
        mSensorManager.registerListener(
                sensorListener, mSensor, SensorManager.SENSOR_DELAY_UI, 1, mEventListenerHandler);

        boolean isFlushing = false;
        if (flush) {
            Logger.d(STEPDETECTOR,
                            "HardwareStepCounter getLatestSteps, trying to flush, taking wakelock");
            mFlushWakelock.acquire();
            // When the flush request is refused this is false and the wait below uses the event
            // semaphore instead.
            isFlushing = mSensorManager.flush(sensorListener);
        }
        try {
            if (isFlushing) {
                        Logger.d(STEPDETECTOR,
                                                "HardwareStepCounter getLatestSteps, is flushing");
                // Waiting for flush completion rather than the first event ensures the events
                // flushed before it have been stored.
                if (!flushSemaphore.tryAcquire(2L, TimeUnit.SECONDS)) {
                    Logger.d(STEPDETECTOR,
                                            "HardwareStepCounter getLatestSteps, "
                                    + "failed to acquire flush semaphore permit");
                }
            } else {
                if (!eventSemaphore.tryAcquire(2L, TimeUnit.SECONDS)) {
                    Logger.d(STEPDETECTOR,
                                            "HardwareStepCounter getLatestSteps, "
                                    + "failed to acquire event semaphore permit");
                }
            }
        } catch (InterruptedException e) {
            // A timeout or interrupt is only logged; the reading continues with whatever event was
            // stored, possibly none.
            Logger.d(STEPDETECTOR,
                                "HardwareStepCounter getLatestSteps " + e.getMessage());
        }
        if (flush) {
            Logger.d(STEPDETECTOR,
                    "HardwareStepCounter getLatestSteps, releasing wakelock");
            // Released only on the flush path, the only one that acquired it.
            mFlushWakelock.release();
        }

        mSensorManager.unregisterListener(sensorListener);
        return handleSensorEvent(sensorListener.mSensorEvent);
    }

    private Steps handleSensorEvent(SensorEvent event) {
        if (event != null) {
            int currentSteps = (int)event.values[0];
            long currentSensorEventTimestampNanos = event.timestamp;
            if (currentSteps >= 0) {
                long timestamp = System.currentTimeMillis();

                Steps stepsDelta = null;
                if (mLastStepCount != NOT_SET && mLastStepTimestamp != NOT_SET) {
                    int nbrOfSteps = currentSteps - mLastStepCount;
                    Steps steps = new Steps(mLastStepTimestamp, timestamp, nbrOfSteps);

                    // check if crazy steps and remove noise if any
                    Steps checkedSteps = CrazyStepsUtils.removeNoise(steps);

                    // removeNoise keeps the count only at 4 or more per minute and sets every
                    // other delta, negatives included, to zero, so this check fails only above 300
                    // per minute or for a span of zero or less. Example: 3 steps over 60000 ms is
                    // 3 per minute and becomes 0; 400 steps over 60000 ms is 400 per minute and
                    // goes to the fallback.
                    if (CrazyStepsUtils.isNumberOfStepsNormal(checkedSteps)) {
                        // steps ok
                        stepsDelta = checkedSteps;
                    } else if (mLastSensorEventTimestampNanos != NOT_SET) {
                        // check against sensor event timestamp.
                        long timeDeltaNanos =
                                currentSensorEventTimestampNanos - mLastSensorEventTimestampNanos;
                        // The span between sensor event times replaces the wall-clock span and
                        // ends at now; 400 steps with events 120 s apart give 200 per minute,
                        // which is accepted.
                        long timeDeltaMillis = TimeUnit.NANOSECONDS.toMillis(timeDeltaNanos);

                        // Adjust timestamp with timeDelta, see if we can use that.
                        long adjustedTimestamp = timestamp - timeDeltaMillis;
                        // Built from the raw delta, not the noise-filtered one.
                        Steps stepsWithSensorTimestamp = new Steps(
                                adjustedTimestamp, timestamp, currentSteps - mLastStepCount);

                        Logger.d(STEPDETECTOR,
                                        "HardwareStepCounter handleSensorEvent, "
                                        + "Using timestamp from sensor event timestamps "
                                        + "to calculate steps : " + stepsWithSensorTimestamp);
                        if (CrazyStepsUtils.isNumberOfStepsNormal(stepsWithSensorTimestamp)) {
                            // Ok, everything is good, we can use this
                            stepsDelta = stepsWithSensorTimestamp;
                        }
                    }
                }

                // The baseline advances even when the delta is rejected, so rejected steps are
                // never reported later.
                mLastStepCount = currentSteps;
                mLastStepTimestamp = timestamp;
                mLastSensorEventTimestampNanos = currentSensorEventTimestampNanos;

                return stepsDelta;
            }
        }
        return null;
    }

    @Override
    public void setPreferredInterval(long interval) {
        // Throws while started; the value is read, narrowed to int, each time an update is
        // registered.
        if (mIsStarted.get()) {
            throw new IllegalStateException(
                    "setPreferredInterval cannot be called while StepCounter is started");
        }
        mInterval = interval;
    }

    @Override
    public synchronized void start() {
        if (mIsStarted.compareAndSet(false, true)) {
            Logger.d(STEPDETECTOR,
                            "HardwareStepCounter start");
            mEventListenerHandlerThread =
                    new HandlerThread("SensorEventThread - SensorListener");
            mEventListenerHandlerThread.start();
            mEventListenerHandler = new Handler(mEventListenerHandlerThread.getLooper());
            mContinuesHandlerThread =
                    new HandlerThread("SensorEventThread - Continues");
            mContinuesHandlerThread.start();
            mContinuesHandler = new Handler(mContinuesHandlerThread.getLooper());
            // The fourth argument is the maximum report latency in microseconds, 60000000 here, so
            // the sensor may batch up to 60 s of events.
            mSensorManager.registerListener(mContinuesSensorEventListener, mSensor,
                    SensorManager.SENSOR_DELAY_UI,
                    (int) TimeUnit.SECONDS.toMicros(60), mContinuesHandler);
        }
    }

    @Override
    public synchronized void stop() {
        // The flag is cleared first, so the sessionEnd call below finds the counter stopped, takes
        // no reading and returns only the empty 1 ms Steps, which is discarded.
        if (mIsStarted.compareAndSet(true, false)) {
            Logger.d(STEPDETECTOR,
                            "HardwareStepCounter stop");
            mSensorManager.unregisterListener(mContinuesSensorEventListener, mSensor);
            mEventListenerHandlerThread.quitSafely();
            WakefulStepsCounterReceiver.unregisterUpdate(mContext, TYPE+mTag);
            mContinuesHandler.removeCallbacksAndMessages(null);
            mContinuesHandlerThread.quitSafely();
            sessionEnd(mCurrentSessionUUID);
            mCurrentSessionUUID = null;
        }
    }

    /**
     * A listener that gathers step increments when
     * {@link #getLatestSteps(boolean)} is called.
     */
    private class SensorListener implements SensorEventListener2 {
        private final Semaphore mEventSemaphore;
        private final Semaphore mFlushSemaphore;
        /**
         * Each event overwrites this and releases one event permit, so only the latest event is
         * kept.
         */
        private SensorEvent mSensorEvent;

        private SensorListener(Semaphore eventSemaphore, Semaphore flushSemaphore) {
            mEventSemaphore = eventSemaphore;
            mFlushSemaphore = flushSemaphore;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            mSensorEvent = sensorEvent;
            Logger.d(STEPDETECTOR, "HardwareStepCounter onSensorChanged "
                    + "- SensorListener releasing semaphore");
            mEventSemaphore.release();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onFlushCompleted(Sensor sensor) {
            Logger.d(STEPDETECTOR, "HardwareStepCounter onFlushCompleted "
                    + "- SensorListener releasing flush semaphore");
            // onFlushCompleted belongs to SensorEventListener2, which is why this listener
            // implements it.
            mFlushSemaphore.release();
        }
    }

    /**
     * Continuous listener that does NOT calculate steps, it only keeps the sensor
     * registered while the step counter is started and logs the total step count.
     */
    private class ContinuesSensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float currentTotalNumberOfSteps = sensorEvent.values[0];
            if (LogUtils.isEnabled(STEPDETECTOR)) {
                Logger.d(STEPDETECTOR,
                                "HardwareStepCounter onSensorChanged "
                        + "- ContinuesSensorEventListener " + currentTotalNumberOfSteps);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

}
