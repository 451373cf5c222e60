package com.velnenor.lifelog.logger.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.velnenor.lifelog.logger.debug.logging.LogcatCategory;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.engine.model.ActivityResult;
import com.velnenor.lifelog.logger.engine.model.ActivityType;
import com.velnenor.lifelog.logger.engine.motiondetector.MotionDetector;
import com.velnenor.lifelog.logger.engine.motiondetector.MotionDetectorFactory;
import com.velnenor.lifelog.logger.engine.motiondetector.MotionDetectorListener;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AbstractActivityEngine class has the task of handling the {@link ActivityDetectedListener} and
 * {@link ActivityChangedListener}, as well as checking if the algorithm should stop or not.
 */
public abstract class AbstractActivityEngine extends BroadcastReceiver {

    /**
     * Still detection needs STILL results spread over more than 20 s, then the stop fires 10 s
     * later. Example: STILL at t=0 and again at t=21000 arms the timer, so the engine stops near
     * t=31000 unless a non-STILL result comes first.
     */
    private static final String SESSIONS_THREAD_NAME = "SessionHandlerThread";
    private static final long STILL_DETECTION_TIME = TimeUnit.SECONDS.toMillis(20);
    private static final long STOP_DELAY = TimeUnit.SECONDS.toMillis(10);
    /**
     * The only message ever sent to mStopHandler; stop() and non-STILL results cancel it by this
     * value.
     */
    private static final int MSG_STILL = -1;

    protected final Context mContext;
    private MotionDetector mMotionDetector;
    private final String mEngineName;
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private Handler mSessionHandler;
    private HandlerThread mSessionHandlerThread;
    private long mStillTimestamp;
    /**
     * Built with the no-argument Handler constructor, so the engine must be created on a thread
     * that has a Looper, and the stop runs on that thread.
     */
    private final Handler mStopHandler = new StopHandler(this);
    private ActivityType mLastDetectedType;
    private ActivityDetectedListener mActivityDetectedListener;
    private ActivityChangedListener mActivityChangedListener;

    /**
     * Constructor for this class
     * @param context the current context
     * @param engineName name of the engine
     */
    protected AbstractActivityEngine(Context context, String engineName) {
        mContext = context;
        mEngineName = engineName;
    }

    /**
     * Registers a listener to be notified when an activity has been detected.
     * @param activityDetectedListener The listener to register.
     */
    public void setActivityDetectedListener(final ActivityDetectedListener activityDetectedListener) {
        mActivityDetectedListener = activityDetectedListener;
    }

    /**
     * Registers a listener to be notified when the detected activity type changes.
     * @param activityChangedListener The listener to register.
     */
    public void setActivityChangedListener(final ActivityChangedListener activityChangedListener) {
        mActivityChangedListener = activityChangedListener;
    }

    /**
     * Stops the motion detector and algorithm engine. Sends to the listener a signal to knows that the algorithm
     * has stopped.
     */
    public final void stop() {
        Logger.d(LogcatCategory.ACTIVITIES, "AbstractActivityEngine.stop started: "+mIsStarted.get());
        // compareAndSet makes STOPPED reported and onStop() called at most once per run, even if
        // stop() is called repeatedly.
        if (mIsStarted.compareAndSet(true, false)) {
            mSessionHandler.removeCallbacksAndMessages(null);
            activityDetected(new ActivityResult(ActivityType.STOPPED), System.currentTimeMillis());
            mStopHandler.removeMessages(MSG_STILL);
            onStop();
        }
        // The session thread is created by start() even when the algorithm never started.
        // quitSafely still delivers the STOPPED report posted above.
        if (mSessionHandlerThread != null) {
            mSessionHandlerThread.quitSafely();
        }
        // Runs even when not started: in AUTOMATIC mode the detector waits for motion while
        // mIsStarted is still false.
        if(mMotionDetector!=null) {
            mMotionDetector.cancelTrigger();
            mMotionDetector=null;
        }
    }

    /**
     * Starts the motion detector and the algorithm engine and sends a signal in the listener that the algorithm has
     * started.
     * @param mode {@link RunningMode} Manual or Automatic
     */
    public final void start(RunningMode mode) {
        Logger.d(LogcatCategory.ACTIVITIES, "AbstractActivityEngine.start started "+mIsStarted.get());
        if (!mIsStarted.get()) {
            final MotionDetectorListener motionDetectorListener = new MotionDetectorListener() {
                @Override
                public void onMotionDetected() {
                    // Only the first motion after a stop starts the algorithm. If onStart()
                    // returns false the engine stays stopped, and a later motion retries.
                    if (!mIsStarted.get()) {
                        mIsStarted.set(onStart());
                    }
                }
            };

            // Release what a previous start left behind while waiting for motion.
            if (mMotionDetector != null) {
                mMotionDetector.cancelTrigger();
            }
            if (mSessionHandlerThread != null) {
                mSessionHandlerThread.quitSafely();
            }
            mMotionDetector = MotionDetectorFactory.getMotionDetector(mContext, motionDetectorListener, mEngineName);
            mSessionHandlerThread = HandlerThreadFactory.createHandlerThread(SESSIONS_THREAD_NAME);
            mSessionHandlerThread.start();
            // Listener callbacks run on this thread in posting order, not on the caller's thread.
            mSessionHandler = new Handler(mSessionHandlerThread.getLooper());
            switch (mode) {
                // Start the algorithm once motion is detected
                case AUTOMATIC:
                    mMotionDetector.requestTrigger();
                    break;
                // Start the algorithm right away
                case MANUAL:
                    // The initial STILL report starts the still window, so a device that never
                    // moves is stopped by the still timer.
                    mIsStarted.set(onStart());
                    if (mIsStarted.get()) {
                        activityDetected(new ActivityResult(ActivityType.STILL), System.currentTimeMillis());
                    }
                    break;
            }
        }
    }

    /**
     * Sends a notification to the listener in case of activity is detected. If the activity is
     * {@link ActivityType#STILL} the algorithm engine has to stop.
     *
     * @param activityResult the resulting activity
     * @param time the timestamp of the activity
     */
    protected final void activityDetected(final ActivityResult activityResult, final long time) {
        Logger.d(LogcatCategory.ACTIVITIES, "ActivityDetected: " + activityResult.getMostProbableTypeAndScore().first + "(" +
                activityResult.getMostProbableTypeAndScore().second + ")" + " from engine:" + mEngineName);

        final ActivityType activityType = activityResult.getMostProbableTypeAndScore().first;
        // IGNORED results reach no listener and leave the still timer as it is.
        if (activityType != ActivityType.IGNORED) {
            mSessionHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActivityDetectedListener != null) {
                        mActivityDetectedListener.onActivityDetected(activityResult, time, mEngineName);
                    }
                }
            });

            // mLastDetectedType starts null, so the first non-IGNORED result is always reported as
            // a change.
            if (activityType != mLastDetectedType) {
                mSessionHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivityChangedListener != null) {
                            mActivityChangedListener.onActivityChanged(activityType, time, mEngineName);
                        }
                    }
                });
                mLastDetectedType = activityType;
            }
            switch (activityType) {
                case STILL:
                    // Zero means no still run is in progress; the first STILL result marks its
                    // start.
                    if (mStillTimestamp == 0) {
                        mStillTimestamp = time;
                    }
                    // hasMessages keeps later STILL results from arming a second stop.
                    if (((time - mStillTimestamp) > STILL_DETECTION_TIME) && !mStopHandler.hasMessages(MSG_STILL)) {
                        // We have been still more than 20 seconds. Start timer to stop algorithms
                        mStopHandler.sendEmptyMessageDelayed(MSG_STILL, STOP_DELAY);
                    }
                    break;
                default:
                    // Any non-STILL type, STOPPED included, ends the still run and cancels a
                    // pending stop.
                    mStillTimestamp = 0;
                    mStopHandler.removeMessages(MSG_STILL);
            }
        }
    }

    /**
     * Does nothing by default; subclasses may handle received broadcasts.
     * @param context a context
     * @param intent the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Should check if the algorithm engine have been started successfully.
     * @return true if the algorithm has been started, false otherwise
     */
    protected abstract boolean onStart();

    /**
     * Should stops the algorithm engine.
     */
    protected abstract void onStop();

    public enum RunningMode {
        AUTOMATIC, MANUAL
    }

    /**
     * Holds the engine weakly so a pending delayed stop does not keep it alive.
     */
    private static class StopHandler extends Handler {
        private final WeakReference<AbstractActivityEngine> mAbstractEngineRef;

        private StopHandler(AbstractActivityEngine abstractEngine) {
            mAbstractEngineRef = new WeakReference<>(abstractEngine);
        }

        @Override
        public void handleMessage(Message msg) {
            AbstractActivityEngine engine = mAbstractEngineRef.get();
            if (engine != null) {
                engine.mStillTimestamp = 0;
                // Unlike stop(), this keeps the session thread and detector and reports no
                // STOPPED. It re-arms the motion trigger so the next motion restarts the engine
                // through onMotionDetected.
                if (engine.mIsStarted.compareAndSet(true, false)) {
                    final MotionDetector motionDetector = engine.mMotionDetector;
                    if (motionDetector != null) {
                        motionDetector.requestTrigger();
                    }
                    Logger.d(LogcatCategory.ACTIVITIES, "AbstractEngine, StopHandler stopping engine.");
                    engine.onStop();
                }
            } else {
                Logger.d(LogcatCategory.ACTIVITIES, "AbstractEngine, StopHandler the engine is null.");
            }

        }
    }
}
