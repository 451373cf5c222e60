package com.velnenor.lifelog.wear.stepdetector.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.velnenor.lifelog.wear.stepdetector.CrazyStepsUtils;
import com.velnenor.lifelog.wear.stepdetector.StepCounter;
import com.velnenor.lifelog.wear.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.wear.stepdetector.Steps;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Step counter using the Step Counter sensor
 *
 */
public class HardwareStepCounter extends DelegatingHandler implements StepCounter {

    /**
     * 60 seconds in milliseconds, the gap between two repeating reads.
     */
    private static final int REPORT_INTERVAL = (int) TimeUnit.SECONDS.toMillis(60);

    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    /**
     * Keyed by uuid.hashCode(); holds the wall-clock time and the sensor's running total at the
     * last read. Its key set is the set of running sessions.
     */
    private final Map<Integer, Pair<Long, Float>> mSessionsContinuesSensorValue = new ConcurrentHashMap<>();
    /**
     * Latest delta that passed the plausibility check during a one-shot read, taken by sessionEnd.
     */
    private final Map<Integer, Steps> mSessionsLastStepsValue = new ConcurrentHashMap<>();
    private final SensorEventListener mContinuesSensorEventListener = new ContinuesSensorEventListener();

    private Handler mContinuesHandler;
    private Handler mOneShotHandler;
    private Handler mRepeatingHandler;
    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private StepCounterCallback mCallback;
    private Handler mCallbackHandler;

    /**
     * Constructor of a Step Counter sensor based {@link StepCounter}
     * @param context The context to use to power up the functionality of the {@link StepCounter}
     */
    public HardwareStepCounter(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Bound to the constructing thread's looper, so the constructor must run on a thread with
        // a looper; step callbacks are posted there.
        mCallbackHandler = new Handler();
    }

    @Override
    public void setListener(StepCounterCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("StepCounterCallback must not be null");
        }
        mCallback = callback;
    }

    @Override
    public synchronized void sessionStart(UUID uuid) {
        // Does nothing when not started or when a session with the same hash code is already
        // tracked.
        if (mIsStarted.get() && !mSessionsContinuesSensorValue.containsKey(uuid.hashCode())) {
            Semaphore semaphore = new Semaphore(0);
            SensorEventListener oneshotListener = new OneShotSensorEventListener(uuid, semaphore);
            mSensorManager.registerListener(oneshotListener, mSensor, SensorManager.SENSOR_DELAY_UI, (int) TimeUnit.SECONDS.toMicros(60L), mOneShotHandler);
            // A timeout is not treated as an error: after at most 2 seconds the listener is
            // removed, and the session is only tracked if an event arrived.
            try {
                // Wait for the sensor event to get retrieved
                semaphore.tryAcquire(2, TimeUnit.SECONDS);
                // Already registered a new sensor value, unregistering from the sole purpose of the listener.
                mSensorManager.unregisterListener(oneshotListener);
                // Size 1 means this session's baseline was stored and no other session is running,
                // so the alarm chain starts here.
                if (mSessionsContinuesSensorValue.size() == 1) {
                    // Registering the other handler, only if this is the first activity type being added.
                    // If not then we are already receiving step count values through the repeating handler.
                    WakefulStepsCounterReceiver.registerUpdate(mContext, REPORT_INTERVAL,this);
                }
            } catch (InterruptedException ignore) {}
        }
    }

    @Override
    public void onMessage(boolean isDelayed) {
        // Reached through the alarm chain. Once stopped or without sessions it does not
        // reschedule, which ends the chain.
        if (mIsStarted.get() && !mSessionsContinuesSensorValue.isEmpty()) {
            // Read the current step count for all running sessions and schedule the next update.
            Semaphore semaphore = new Semaphore(0);
            SensorEventListener repeatingListener = new RepeatingSensorEventListener(semaphore);
            mSensorManager.registerListener(repeatingListener, mSensor, SensorManager.SENSOR_DELAY_UI, (int) TimeUnit.SECONDS.toMicros(60L), mRepeatingHandler);
            try {
                semaphore.tryAcquire(2, TimeUnit.SECONDS);
                mSensorManager.unregisterListener(repeatingListener);
                // Rescheduled even if the read timed out, so one missed event does not end the
                // updates.
                WakefulStepsCounterReceiver.registerUpdate(mContext, REPORT_INTERVAL,this);
            } catch (InterruptedException ignore) {
            }
        }
    }

    @Override
    public synchronized Steps sessionEnd(UUID uuid) {
        Steps lastSteps = null;
        // The final one-shot read stores the delta since this session's last baseline in
        // mSessionsLastStepsValue.
        if (mIsStarted.get() && mSessionsContinuesSensorValue.containsKey(uuid.hashCode())) {
            Semaphore semaphore = new Semaphore(0);
            SensorEventListener oneshotListener = new OneShotSensorEventListener(uuid, semaphore);
            mSensorManager.registerListener(oneshotListener, mSensor, SensorManager.SENSOR_DELAY_UI, (int) TimeUnit.SECONDS.toMicros(60L), mOneShotHandler);
            try {
                // Wait for the sensor event to get retrieved
                semaphore.tryAcquire(2, TimeUnit.SECONDS);
                // Already registered a new sensor value, unregistering from the sole purpose of the listener.
                mSensorManager.unregisterListener(oneshotListener);
                // The session is removed even if the read timed out, before the check below
                // decides on the alarm.
                Pair<Long, Float> lastRead = mSessionsContinuesSensorValue.remove(uuid.hashCode());
                lastSteps = mSessionsLastStepsValue.remove(uuid.hashCode());
                if (lastSteps == null && lastRead != null) {
                    // There were no values in the queue so get the last read value
                    lastSteps = new Steps(lastRead.first, System.currentTimeMillis(), 0);
                }
                if (mSessionsContinuesSensorValue.isEmpty()) {
                    // No sessions left, so the repeating updates should be stopped as well
                    WakefulStepsCounterReceiver.unregisterUpdate(mContext);
                }
            } catch (InterruptedException ignore) {}
        }
        // Also covers calls made while stopped or for an unknown session, so callers never get
        // null.
        if (lastSteps == null) {
            // Something has failed and no steps have been measured
            lastSteps = new Steps(System.currentTimeMillis(), System.currentTimeMillis() + 1, 0);
        }
        return lastSteps;
    }

    @Override
    public synchronized void start() {
        // compareAndSet turns repeated start() calls into no-ops until stop().
        if (mIsStarted.compareAndSet(false, true)) {
            // Creating new thread for one shot handler - the handler should be used when we need to ask for the step counter when we don't have or are awaiting Steps.
            HandlerThread ht = new HandlerThread("SensorEventThread - One Shot");
            ht.start();
            mOneShotHandler = new Handler(ht.getLooper());

            // Creating new thread for repeating handler - the handler should be used when we have to get the steps during the session
            ht  = new HandlerThread("SensorEventThread - Repeating");
            ht.start();
            mRepeatingHandler = new Handler(ht.getLooper());

            ht  = new HandlerThread("SensorEventThread - Continues");
            ht.start();
            mContinuesHandler = new Handler(ht.getLooper());
            // Keeping this listener registered keeps the step counter running between reads; its
            // events are ignored.
            mSensorManager.registerListener(mContinuesSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_UI, (int) TimeUnit.SECONDS.toMicros(60L), mContinuesHandler);
        }
    }
    @Override
    public synchronized void stop() {
        if (mIsStarted.compareAndSet(true, false)) {
            mSensorManager.unregisterListener(mContinuesSensorEventListener, mSensor);

            // Dropped sessions are unknown afterwards; sessionEnd for them returns the fallback
            // interval.
            mSessionsContinuesSensorValue.clear();
            mSessionsLastStepsValue.clear();
            mOneShotHandler.getLooper().quitSafely();
            mContinuesHandler.getLooper().quitSafely();
            WakefulStepsCounterReceiver.unregisterUpdate(mContext);
            mRepeatingHandler.getLooper().quitSafely();
        }
    }

    private class ContinuesSensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Keep the sensor active
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            // Keep the sensor active
        }
    }

    /**
     * Serves one session: records a plausible delta from the previous baseline, then always stores
     * a new baseline.
     */
    private class OneShotSensorEventListener implements SensorEventListener {

        private final Semaphore mSemaphore;
        private final UUID mUUID;

        private OneShotSensorEventListener(UUID uuid, Semaphore semaphore) {
            mUUID = uuid;
            mSemaphore = semaphore;

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            final float currentTotalNumberOfSteps = sensorEvent.values[0];
            final long currentTimestamp = System.currentTimeMillis();
            final Pair<Long, Float> previousRead = mSessionsContinuesSensorValue.get(mUUID.hashCode());
            if (previousRead != null) {
                final float previousTotalNumberOfSteps = previousRead.second;
                final long previousTimestamp = previousRead.first;
                // The sensor reports a running total, so steps are a difference. Example: 1200 at
                // the baseline and 1350 now gives 150 steps over that interval.
                final Steps lastSteps = new Steps(previousTimestamp, currentTimestamp, (int) (currentTotalNumberOfSteps - previousTotalNumberOfSteps));
                if (CrazyStepsUtils.isNumberOfStepsNormal(lastSteps)) {
                    // Implausible deltas are dropped, but the baseline below still moves forward.
                    mSessionsLastStepsValue.put(mUUID.hashCode(), lastSteps);
                }
            }
            Pair<Long, Float> lastRead = new Pair<>(currentTimestamp, currentTotalNumberOfSteps);

            // Stored even for an untracked session; this is how sessionStart adds a session.
            mSessionsContinuesSensorValue.put(mUUID.hashCode(), lastRead);
            mSemaphore.release();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            // Keep the sensor active
        }
    }

    /**
     * Applies one reading to every session, each against its own baseline.
     */
    private class RepeatingSensorEventListener implements SensorEventListener {
        private final Semaphore mSemaphore;

        private RepeatingSensorEventListener(Semaphore semaphore) {
            mSemaphore = semaphore;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            final float currentTotalNumberOfSteps = sensorEvent.values[0];
            final long currentTimestamp = System.currentTimeMillis();
            final Pair<Long, Float> lastRead = new Pair<>(currentTimestamp, currentTotalNumberOfSteps);

            final Set<Map.Entry<Integer, Pair<Long, Float>>> set = mSessionsContinuesSensorValue.entrySet();
            for (final Map.Entry<Integer, Pair<Long, Float>> entry : set) {
                final Pair<Long, Float> previousRead = entry.getValue();
                final float previousTotalNumberOfSteps = previousRead.second;
                final long previousTimestamp = previousRead.first;
                final Steps lastSteps = new Steps(previousTimestamp, currentTimestamp, (int) (currentTotalNumberOfSteps - previousTotalNumberOfSteps));
                if (CrazyStepsUtils.isNumberOfStepsNormal(lastSteps)) {
                    // The callback runs on mCallbackHandler's thread, not the sensor thread.
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onStepsChanged(lastSteps, entry.getKey());
                        }
                    });
                }
                // Replacing a value while iterating is allowed for a ConcurrentHashMap. The
                // baseline advances whether or not the delta was reported.
                mSessionsContinuesSensorValue.put(entry.getKey(), lastRead);
            }
            mSemaphore.release();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            // Keep the sensor active
        }
    }

}
