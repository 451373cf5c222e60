package com.velnenor.lifelog.activityengine.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetector;
import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetectorFactory;
import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetectorListener;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This abstract class controls the flow for using an Activity Engine. The basic usage is:
 * <ul>
 * <li>{@link #setActivityDetectedListener(ActivityDetectedListener)} : Should be the first thing to
 * do. Set the callback which will pass the most important callbacks.</li>
 * <li> {@link #start(RunningMode)} : Starts the Activity Engine in the specified
 * {@link RunningMode}.
 * <li>{@link #onStart()} : will be the first thing to be called.
 * </ul>
 * 
 * Note: If the running mode was set to {@link RunningMode#AUTOMATIC} then the engine will be
 * started automatically when motion is detected and stopped after a still period.
 * <ul>
 * <li>{@link ActivityDetectedListener#onActivityDetected(ActivityResult, long, String)}</li>
 * <li>{@link #stop()} : Should be called when to stop Activity Engine. This is needed due to that
 * the engine will keep analyzing data and in order to save battery the engine should be stopped
 * when not needing it.</li>
 * </ul>
 */
public abstract class AbstractActivityEngine extends BroadcastReceiver implements
        StepCounterCallback {
    /**
     * The different types of running modes tells how the Activity engine starts it's motion
     * detection.
     */
    public enum RunningMode {
        /**
         * Automatic means that the ActivityEngine will monitor the sensor data and based on that
         * data the engine will be started. The engine should be stopped by this engine.
         * <p>
         * Note: It is recommended that when this running mode is used then features like Steps
         * should be enabled in this mode due to that after a still period the engine will be
         * stopped.
         */
        AUTOMATIC,

        /**
         * Manual means that the ActivityEngine will not try to analyze the sensor data, instead
         * the engine should be triggered and stopped only by the user of the engine. This mode
         * consumes more battery than using {@link #AUTOMATIC}.
         */
        MANUAL
    }
    /**
     * The only message StopHandler receives; checked and removed to know whether an automatic stop
     * is pending.
     */
    private static final int MSG_STILL = -1;
    private static final String TAG = AbstractActivityEngine.class.getSimpleName();

    /**
     * A still run must last more than 20000 ms of result timestamps before a stop is scheduled,
     * and the stop then fires 10000 ms later by the handler clock.
     */
    private static final long STILL_DETECTION_TIME = TimeUnit.SECONDS.toMillis(20);
    private static final long STOP_DELAY = TimeUnit.SECONDS.toMillis(10);

    private final String mEngineName;

    protected final Context mContext;

    /**
     * Set by start(), stop(), the motion listener and StopHandler; compareAndSet in stop paths
     * makes onStop() run once per start.
     */
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);

    private ActivityDetectedListener mActivityDetectedListener;
    private ActivityChangedListener mActivityChangedListener;

    /**
     * Handler() binds to the constructing thread's Looper, so the engine must be constructed on a
     * thread that has one.
     */
    private final Handler mStopHandler = new StopHandler(this);

    /**
     * Null until the first non-IGNORED result, which therefore always counts as a change; flush()
     * falls back to STILL.
     */
    private ActivityType mLastDetectedType;
    /**
     * Zero means no still run is in progress.
     */
    private long mStillTimestamp;

    private Handler mSessionHandler;
    private MotionDetector mMotionDetector;

    protected MessageDelayedListener mMessageDelayedListener;

    /**
     * Steps gathered since the last activity change; emptied each time a change is sent.
     */
    private final List<Steps> mCurrentSteps = new ArrayList<>();

    protected AbstractActivityEngine(Context context, String engineName) {
        super();
        mContext = context;
        mEngineName = engineName;
    }

    /**
     * This is the callback where most information can be received. When {@link AbstractActivityEngine}
     * have made a classification of the detected motion then this {@link ActivityResult} object
     * will pass the result to the user of the Activity engine.
     * 
     * @see ActivityDetectedListener
     * @param activityDetectedListener the listener receiving detected activities
     */
    public void setActivityDetectedListener(
            ActivityDetectedListener activityDetectedListener) {
        mActivityDetectedListener = activityDetectedListener;
    }

    /**
     * Sets the listener that will receive callbacks when a new activity has been detected OR when
     * the device changes activity state e.g from Transportation directly to Running. The steps
     * collected since the previous change are passed along with the new activity.
     *
     * @param activityChangedListener the listener receiving activity changes
     */
    public void setActivityChangedListener(ActivityChangedListener activityChangedListener) {
        mActivityChangedListener = activityChangedListener;
    }

    public void setMessageDelayedListener(MessageDelayedListener messageDelayedListener) {
        mMessageDelayedListener = messageDelayedListener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

    }

    /**
     * Should be called when the Activity Engine is not in use. Do not use the same instance
     * of Activity Engine after this method has been called. Already created instances must be
     * stopped and should not be used again. In order to get a new instance depending on the actual
     * engine instance a get or create request must be done again.
     * <p>
     * Note: When creating a new instance of a certain Activity engine the first thing that needs
     * to be done in order to receive information is:
     * <ul>
     * <li>{@link #setActivityDetectedListener(ActivityDetectedListener)}
     * </ul>
     */
    public final synchronized void stop() {
        Logger.d(LogcatCategory.ACTIVITIES, TAG + " stop started: " + mIsStarted.get());
        // compareAndSet so onStop() runs only once even if StopHandler or another stop() races
        // this one.
        if (mIsStarted.compareAndSet(true, false)) {

            mSessionHandler.removeCallbacksAndMessages(null);
            // Report still before the engine is stopped
            activityDetected(new ActivityResult(ActivityType.STILL), System.currentTimeMillis());
            // Drops a pending automatic stop so it does not fire after this explicit stop.
            mStopHandler.removeMessages(MSG_STILL);
            onStop();
        }

        // Runs even when not started, for example in AUTOMATIC mode while still waiting for
        // motion.
        if (mMotionDetector != null) {
            mMotionDetector.cancelTrigger();
            mMotionDetector = null;
        }
    }

    /**
     * @return TRUE if the engine is currently started.
     */
    public final boolean isStarted() {
        return mIsStarted.get();
    }

    /**
     * Sends the current activity, together with the steps collected so far, to the
     * {@link ActivityChangedListener} marked as forced.
     */
    public final synchronized void flush() {
        Logger.d(LogcatCategory.ACTIVITIES, TAG + " flush. Current activity: " + mLastDetectedType);
        // Sends forced=true and hands over, then clears, the steps collected so far.
        sendOnActivityChanged(
                System.currentTimeMillis(),
                mLastDetectedType != null ? mLastDetectedType : ActivityType.STILL, true);
    }


    /**
     * @param mode how the engine is started
     */
    public synchronized void start(final RunningMode mode) {
        Logger.d(LogcatCategory.ACTIVITIES, TAG + " start started " + mIsStarted.get());
        // A started engine ignores further start() calls.
        if (!mIsStarted.get()) {

            // On motion the engine starts only if onStart() returns true; false leaves it stopped.
            MotionDetectorListener motionDetectorListener = new MotionDetectorListener() {
                @Override
                public void onMotionDetected() {
                    if (!mIsStarted.get()) {
                        mIsStarted.set(onStart());
                    }
                }
            };

            mMotionDetector = MotionDetectorFactory.getMotionDetector(mContext, motionDetectorListener, mEngineName);
            // Listener callbacks run on the main thread, in the order they were posted.
            mSessionHandler = new Handler(mContext.getMainLooper());
            switch (mode) {
                case AUTOMATIC:
                    // onStart() is deferred until the motion detector fires.
                    mMotionDetector.requestTrigger();
                    break;
                case MANUAL:
                    // A successful manual start reports STILL at once so listeners get an initial
                    // state.
                    mIsStarted.set(onStart());
                    if(mIsStarted.get()) {
                        activityDetected(new ActivityResult(ActivityType.STILL), System.currentTimeMillis());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only if the engine really started; that value becomes the started flag.
     */
    protected abstract boolean onStart();
    protected abstract void onStop();

    /**
     * This callback is executed by the Activity Engine when an activity has been recognized.
     * 
     * @param result the result from recognition of activity.
     * @param timestampInMillis the timestamp in millis of when the result was detected.
     */
    protected final synchronized void activityDetected(final ActivityResult result,
            final long timestampInMillis) {

        Logger.d(LogcatCategory.ACTIVITIES, TAG + " ActivityDetected: "
                + result.getMostProbableTypeAndScore().first
                + "(" + result.getMostProbableTypeAndScore().second + ") from engine:"
                + mEngineName);

        final ActivityType mostProbableType = result.getMostProbableTypeAndScore().first;
        // IGNORED results give no callbacks and leave still tracking untouched.
        if (mostProbableType != ActivityType.IGNORED) {
            mSessionHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActivityDetectedListener != null) {
                        mActivityDetectedListener.onActivityDetected(
                                result, timestampInMillis, mEngineName);
                    }
                }
            });

            if (mostProbableType != mLastDetectedType) {
                sendOnActivityChanged(timestampInMillis, mostProbableType, false);
                mLastDetectedType = mostProbableType;
            }

            switch (mostProbableType) {
                case STILL:
                    if (mStillTimestamp == 0) {
                        mStillTimestamp = timestampInMillis;
                    }
                    // Example: STILL at 1000 marks the run; STILL at 22000 gives 21000 > 20000 and
                    // schedules one stop. Any non-STILL result before it fires resets the run and
                    // cancels it.
                    if (timestampInMillis - mStillTimestamp > STILL_DETECTION_TIME &&
                            !mStopHandler.hasMessages(MSG_STILL)) {
                        mStopHandler.sendEmptyMessageDelayed(MSG_STILL, STOP_DELAY);
                    }
                    break;

                default:
                    mStillTimestamp = 0;
                    mStopHandler.removeMessages(MSG_STILL);
                    break;
            }
        }
    }

    /**
     * Sends the activity changed callback in chronological order, using sessionHandler
     * @param timestamp The timestamp of the change
     * @param activityType The new activity type
     * @param forced True if the call was due to flush
     */
    private void sendOnActivityChanged(
            final long timestamp, final ActivityType activityType, final boolean forced) {
        // Copied before clearing so the posted callback keeps these steps while later steps go to
        // the next change.
        final List<Steps> clonedSteps = new ArrayList<>(mCurrentSteps);
        mCurrentSteps.clear();
        // Read once so the posted runnable uses the listener set when the change happened.
        final ActivityChangedListener localListener = mActivityChangedListener;
        if (localListener != null) {
            mSessionHandler.post(new Runnable() {
                @Override
                public void run() {
                    localListener.onActivityChanged(activityType, clonedSteps, timestamp,
                            mEngineName, forced);
                }
            });
        }
    }

    /**
     * Collects the reported steps. They are passed on with the next activity change.
     * 
     * @param steps the detected steps
     * @param uuidHashcode hash code of the reporting source
     */
    @Override
    public synchronized void onStepsChanged(Steps steps, int uuidHashcode) {
        Logger.d(LogcatCategory.ACTIVITIES, TAG + " onStepsChanged " + steps);
        // Steps accumulate until the next activity change or flush().
        mCurrentSteps.add(steps);
    }

    public String getEngineName() {
        return mEngineName;
    }

    /**
     * Static, with a weak reference, so a delayed message does not keep the engine alive.
     */
    private static class StopHandler extends Handler {

        private final WeakReference<AbstractActivityEngine> mAbstractEngineRef;

        private StopHandler(AbstractActivityEngine engine) {
            mAbstractEngineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            AbstractActivityEngine engine = mAbstractEngineRef.get();
            if (engine != null) {
                engine.mStillTimestamp = 0;
                // Unlike stop(), this neither reports STILL nor clears the session handler. The
                // motion detector is re-armed so motion can start the engine again.
                if (engine.mIsStarted.compareAndSet(true, false)) {
                    MotionDetector motionDetector = engine.mMotionDetector;
                    if (motionDetector != null) {
                        motionDetector.requestTrigger();
                    }

                    Logger.d(LogcatCategory.ACTIVITIES, TAG + " StopHandler stopping engine.");
                    engine.onStop();
                }
            } else {
                Logger.d(LogcatCategory.ACTIVITIES, TAG + " StopHandler the engine is null.");
            }
        }
    }
}
