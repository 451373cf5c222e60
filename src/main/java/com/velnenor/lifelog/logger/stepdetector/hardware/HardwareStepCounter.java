/*
 * Turns the cumulative hardware step counter into per-session step deltas by keeping, for each
 * session's UUID hash, the time and sensor total of its latest read. start must come first: it
 * creates three handler threads and registers a continuous listener that only logs. sessionStart
 * and sessionEnd register a one-shot listener and block up to two seconds for a reading. While any
 * session is open, a 60-second wake-up alarm sends a message to onMessage, which takes one
 * reading, posts each session's delta to the callback and re-arms the alarm. Deltas above 300
 * steps per minute go to analytics instead.
 */
package com.velnenor.lifelog.logger.stepdetector.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.velnenor.lifelog.logger.debug.logging.LogcatCategory;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.stepdetector.CrazyStepsUtils;
import com.velnenor.lifelog.logger.stepdetector.StepCounter;
import com.velnenor.lifelog.logger.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HardwareStepCounter extends DelegatingHandler implements StepCounter{

    /**
     * 60000 ms between alarm-driven reads. The alarm is re-armed after each read, so reads repeat
     * about once a minute while sessions are open.
     */
    private static final int REPORT_INTERVAL = (int)TimeUnit.SECONDS.toMillis(60);

    //Indicates if this step counter is already started
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);

    /**
     * Keyed by the session UUID's hashCode, each entry holds the wall-clock time and cumulative
     * sensor total of that session's latest read. A key being present is what marks a session as
     * open. The map's size decides when the alarm is registered and when it is cancelled.
     */
    private final Map<Integer, Pair<Long, Float>> mSessionsContinuesSensorValue =
            new ConcurrentHashMap<>();

    /**
     * Delta produced by a one-shot read for a session. It is written only when the session already
     * had a read and the rate passed the sanity check. sessionEnd removes it and returns it.
     */
    private final Map<Integer, Steps> mSessionsLastStepsValue = new ConcurrentHashMap<>();

    /**
     * Handlers used to read steps and execute the event listeners in the same thread.
     */
    private Handler mOneShotHandler;
    /**
     * Each handler is bound to its own HandlerThread created in start, so listener callbacks run
     * on a different thread from the caller waiting on the semaphore. They stay null until start
     * runs.
     */
    private Handler mRepeatingHandler;
    private Handler mContinuesHandler;
    //Used to post messages back to the callbacks in the right thread
    private Handler mCallbackHandler;

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    private StepCounterCallback mCallback;

    /**
     * The implicit DelegatingHandler constructor and the new Handler below both bind to the
     * calling thread's Looper, so this must be constructed on a thread that has one. onMessage and
     * the posted callbacks run on that thread, and onMessage blocks it for up to two seconds per
     * read.
     */
    public HardwareStepCounter(Context context){
        mContext = context;
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        mCallbackHandler = new Handler();
    }

    @Override
    public void setListener(StepCounterCallback callback) {
        // The repeating read calls mCallback without a null check, so a listener is expected to be
        // set before sessions start.
        if(callback==null){
            throw new IllegalArgumentException("StepCounterCallback must not be null");
        }
        this.mCallback = callback;
    }

    @Override
    public synchronized void start() {
        // compareAndSet makes repeated starts no-ops. stop clears the flag, so a later start
        // creates fresh threads and registers again.
        if(mIsStarted.compareAndSet(false,true)) {
            Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter start");
            //Sensor event handlers for various types of listeners in different threads
            HandlerThread ht = new HandlerThread("SensorEventThread - One Shot");
            ht.start();
            mOneShotHandler = new Handler(ht.getLooper());

            HandlerThread ht1 = new HandlerThread("SensorEventThread - Repeating");
            ht1.start();
            mRepeatingHandler = new Handler(ht1.getLooper());

            // After the third thread, the continuous listener is registered on it with a 60-second
            // batching latency; its readings feed no session state.
            HandlerThread ht2 = new HandlerThread("SensorEventThread - Continues");
            ht2.start();
            mContinuesHandler = new Handler(ht2.getLooper());

            //Register the main continues listener
            mSensorManager.registerListener(mContinuesSensorEventListener, mSensor,
                    SensorManager.SENSOR_DELAY_UI,
                    (int) TimeUnit.SECONDS.toMicros(60),
                    mContinuesHandler);
        }
    }

    @Override
    public synchronized void sessionStart(UUID sessionUUID) {
        Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter session start " +
                sessionUUID);
        // Without start, this only logs and records nothing. sessionEnd then returns a zero-step
        // placeholder for the session.
        if(mIsStarted.get()) {
            // A second start for an open session keeps the existing baseline instead of resetting
            // it.
            if(!mSessionsContinuesSensorValue.containsKey(sessionUUID.hashCode())) {
                //Register a new event listener for this session, that will be removed
                // as soon as we get a step read
                final Semaphore semaphore = new Semaphore(0);
                // A new session has no previous read, so this listener only stores the baseline
                // total and time and then releases the semaphore.
                SensorEventListener oneshotListener =
                        new OneShotSensorEventListener(sessionUUID, semaphore);
                mSensorManager.registerListener(oneshotListener, mSensor,
                        SensorManager.SENSOR_DELAY_UI,
                        (int) TimeUnit.SECONDS.toMicros(60),
                        mOneShotHandler);
                // The tryAcquire result is ignored. If no reading arrives within two seconds, the
                // listener is still unregistered and the session gets no entry, so later calls
                // treat it as not started. The alarm is registered only when this session is the
                // sole entry: the first session gives size 1, a second concurrent one gives size 2
                // and reuses the running alarm, and a timed-out first read leaves size 0 and no
                // alarm.
                try {
                    //Wait for the first step read of this session
                    semaphore.tryAcquire(2, TimeUnit.SECONDS);

                    //Once the callback has been executed. Immediately unregister the listener.
                    mSensorManager.unregisterListener(oneshotListener);

                    //When the first session is open, register for updates at alarms
                    if (mSessionsContinuesSensorValue.size() == 1) {
                        // Passing this, a Handler, lets the alarm's messenger deliver its message
                        // back to onMessage.
                        WakefulStepsCounterReceiver.registerUpdate(mContext, REPORT_INTERVAL, this);
                    }
                }catch(InterruptedException e){
                    Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter " +e.getMessage());
                }
            }else{
                Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter Session " +
                        sessionUUID + " is already started ");
            }
        }else{
            Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter sessionStart, " +
                    "you need to call start first");
        }
    }

    @Override
    public void onMessage(boolean isDelayed) {
        if(mIsStarted.get()) {
            // Once every session has ended, no new registration happens here, so the alarm chain
            // stops.
            if (!mSessionsContinuesSensorValue.isEmpty()) {
                final Semaphore semaphore = new Semaphore(0);
                SensorEventListener repeatingListener = new RepeatingSensorEventListener(semaphore);
                mSensorManager.registerListener(repeatingListener, mSensor,
                        SensorManager.SENSOR_DELAY_UI,
                        (int) TimeUnit.SECONDS.toMicros(60), mRepeatingHandler);

                try {
                    // The alarm is re-armed whether or not a reading arrived in the two seconds.
                    // The delayed flag does not change this path.
                    semaphore.tryAcquire(2, TimeUnit.SECONDS);
                    //Once the callback has been executed. Immediately unregister the
                    // listener, it will be registered again at the next update
                    mSensorManager.unregisterListener(repeatingListener);
                    WakefulStepsCounterReceiver.registerUpdate(mContext, REPORT_INTERVAL, this);
                }catch(InterruptedException e){
                    Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter " +e.getMessage());
                }
            } else {
                Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter got message " +
                        "but we have no sessions");
            }
        }
    }

    private class OneShotSensorEventListener implements SensorEventListener {

        private final UUID mUUID;
        private final Semaphore mSemaphore;

        private OneShotSensorEventListener(UUID sessionUUID, Semaphore semaphore){
            mUUID = sessionUUID;
            mSemaphore = semaphore;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[0] is the step counter's running total, so only differences between reads are
            // meaningful. The float difference is truncated to int.
            float currentTotalNumberOfSteps = sensorEvent.values[0];
            long currentTimestamp = System.currentTimeMillis();

            Logger.d(LogcatCategory.SENSOR,
                    "HardwareStepCounter onSensorChanged - OneShotSensorEventListener " +
                    currentTotalNumberOfSteps + " uuid " + mUUID.hashCode());
            Pair<Long, Float> previousRead =
                    mSessionsContinuesSensorValue.get(mUUID.hashCode());

            if(previousRead!=null) {
                float previousTotalNumberOfSteps = previousRead.second;
                long previousTimestamp = previousRead.first;

                // Example: a previous read of 1000 at time T and a current read of 1120 at T+60000
                // ms give Steps(T, T+60000, 120), which is 120 per minute and accepted. 400 steps
                // in the same minute would go to analytics and not be stored. A negative
                // difference or a zero-length interval also fails the check.
                Steps lastSteps = new Steps(previousTimestamp, currentTimestamp,
                        (int)(currentTotalNumberOfSteps - previousTotalNumberOfSteps));

                if(CrazyStepsUtils.isNumberOfStepsNormal(lastSteps)) {
                    mSessionsLastStepsValue.put(mUUID.hashCode(), lastSteps);
                }else{
                    CrazyStepsUtils.reportCrazyStepsToAnalytics(mContext, lastSteps,
                            HardwareStepCounter.class.getSimpleName());
                }
            }

            // The baseline advances even when the delta was rejected, so rejected steps are
            // dropped rather than carried into the next delta.
            Pair<Long, Float> lastRead = new Pair<>(currentTimestamp, currentTotalNumberOfSteps);
            mSessionsContinuesSensorValue.put(mUUID.hashCode(), lastRead);
            mSemaphore.release();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    private class RepeatingSensorEventListener implements SensorEventListener{

        private final Semaphore mSemaphore;

        private RepeatingSensorEventListener(final Semaphore semaphore){
            mSemaphore = semaphore;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float currentTotalNumberOfSteps = sensorEvent.values[0];
            long currentTimestamp = System.currentTimeMillis();
            Logger.d(LogcatCategory.SENSOR,
                    "HardwareStepCounter onSensorChanged - RepeatingSensorEventListener " +
                    currentTotalNumberOfSteps);

            Pair<Long, Float> lastRead = new Pair<>(currentTimestamp, currentTotalNumberOfSteps);

            // Every open session gets the same current total, but each delta is measured from that
            // session's own previous read.
            for(final Map.Entry<Integer, Pair<Long, Float>> entry:
                    mSessionsContinuesSensorValue.entrySet()){
                Pair<Long, Float> previousRead = entry.getValue();
                float previousTotalNumberOfSteps = previousRead.second;
                long previousTimestamp = previousRead.first;
                final Steps lastSteps = new Steps(previousTimestamp, currentTimestamp,
                        (int) (currentTotalNumberOfSteps - previousTotalNumberOfSteps));

                // Accepted deltas are posted to mCallbackHandler so onStepsChanged runs on the
                // constructing thread, with the session's UUID hash as its key.
                if (CrazyStepsUtils.isNumberOfStepsNormal(lastSteps)) {
                    //Use the handler here because this callback is executed
                    // in the sensor event thread
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onStepsChanged(lastSteps, entry.getKey());
                        }
                    });
                }else{
                    CrazyStepsUtils.reportCrazyStepsToAnalytics(mContext, lastSteps,
                            HardwareStepCounter.class.getSimpleName());
                }

                // Writing to an existing key while iterating is allowed by ConcurrentHashMap.
                // Because the baseline moves on after every report, sessionEnd's final delta
                // covers only the steps since this read.
                mSessionsContinuesSensorValue.put(entry.getKey(), lastRead);
            }
            mSemaphore.release();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Its readings are only logged; no session state changes here.
     */
    private class ContinuesSensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float currentTotalNumberOfSteps = sensorEvent.values[0];
            long currentTimestamp = System.currentTimeMillis();
            Logger.d(LogcatCategory.SENSOR,
                    "HardwareStepCounter onSensorChanged - ContinuesSensorEventListener "+
                    currentTotalNumberOfSteps+" Timestamp "+currentTimestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    private final SensorEventListener mContinuesSensorEventListener =
            new ContinuesSensorEventListener();


    @Override
    public synchronized Steps sessionEnd(UUID sessionUUID) {

        Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter sessionEnd "+sessionUUID.hashCode());

        Steps sessionSteps = null;

        if(mIsStarted.get()) {
            if(mSessionsContinuesSensorValue.containsKey(sessionUUID.hashCode())) {
                final Semaphore semaphore = new Semaphore(0);

                // The session already has a read, so this listener stores the delta since that
                // read in mSessionsLastStepsValue, which becomes the return value.
                SensorEventListener oneshotListener = new OneShotSensorEventListener(sessionUUID,
                        semaphore);
                mSensorManager.registerListener(oneshotListener, mSensor,
                        SensorManager.SENSOR_DELAY_UI, (int) TimeUnit.SECONDS.toMicros(60),
                        mOneShotHandler);
                try {
                    //Wait for the last step read of this session
                    semaphore.tryAcquire(2, TimeUnit.SECONDS);

                    //Once the callback has been executed. Immediately unregister the listener.
                    mSensorManager.unregisterListener(oneshotListener);

                    // Example: a last read of 1000 at time T and a final read of 1030 at T+20 s
                    // give Steps(T, T+20000, 30), returned once both entries are removed.
                    Pair<Long, Float> lastRead =
                            mSessionsContinuesSensorValue.remove(sessionUUID.hashCode());
                    sessionSteps = mSessionsLastStepsValue.remove(sessionUUID.hashCode());
                    if (sessionSteps == null) {
                        Logger.d(LogcatCategory.SENSOR,
                                "HardwareStepCounter Trying to end a session but we failed to get " +
                                        "remaining steps, we will default to 0 steps");
                        if (lastRead != null) {
                            // Reached when the final read timed out or was rejected: a zero-step
                            // interval from the stored read's time up to now.
                            sessionSteps = new Steps(lastRead.first, System.currentTimeMillis(), 0);
                        } else {
                            Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter " +
                                    "Trying to end a session but we failed to get any step read value.");
                        }
                    }

                    // Removing the last open session cancels the alarm.
                    if (mSessionsContinuesSensorValue.isEmpty()) {
                        WakefulStepsCounterReceiver.unregisterUpdate(mContext);
                    }
                }catch(InterruptedException e){
                    Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter " +e.getMessage());
                }
            }else{
                Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter trying to end session" +
                        sessionUUID+" but it was never started");
            }
        }

        // Covers calls made before start, sessions that were never opened, a final read with no
        // stored value, and an interrupted wait.
        if(sessionSteps == null){
            // A one-millisecond interval keeps the duration positive; CrazyStepsUtils treats a
            // zero-length interval as not normal.
            sessionSteps = new Steps(System.currentTimeMillis(), System.currentTimeMillis()+1, 0);
        }

        return sessionSteps;
    }

    @Override
    public synchronized void stop() {
        // Acts only once per start. Clearing both maps forgets every session, and quitSafely lets
        // messages already due run before each thread ends.
        if(mIsStarted.compareAndSet(true,false)) {
            Logger.d(LogcatCategory.SENSOR, "HardwareStepCounter stop");
            mSensorManager.unregisterListener(mContinuesSensorEventListener,mSensor);
            mSessionsContinuesSensorValue.clear();
            mSessionsLastStepsValue.clear();
            mOneShotHandler.getLooper().quitSafely();
            mContinuesHandler.getLooper().quitSafely();
            WakefulStepsCounterReceiver.unregisterUpdate(mContext);
            mRepeatingHandler.getLooper().quitSafely();
        }
    }
}
