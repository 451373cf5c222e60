package com.velnenor.lifelog.logger.outofbox;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounter;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.activityengine.stepdetector.hardware.HardwareStepCounter;
import com.velnenor.lifelog.logger.outofbox.wakeful.WakefulOutOfBoxReceiver;
import com.velnenor.lifelog.logger.provider.SessionUtils;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Counts the phone's steps while the out-of-box experience runs: the hardware step counter's steps
 * go into a phone session that is stored every hour (every minute in test mode), so that
 * {@link OutOfBoxService} can read a period's steps from the stored sessions.
 */
public class SessionProcessor implements StepCounterCallback {

    private static final String TAG = "OutOfBox";
    private static final String CATEGORY = "sessions";
    private static final int MSG_STORE_SESSION = 0;
    private static final long SESSION_LENGTH = TimeUnit.HOURS.toMillis(1);
    private static final long TEST_MODE_SESSION_LENGTH = TimeUnit.MINUTES.toMillis(1);

    private final Context mContext;
    private final Handler mHandler;
    private long mSessionLength = SESSION_LENGTH;
    private StepCounter mStepCounter;
    private Session mSession;

    public SessionProcessor(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_STORE_SESSION) {
                    storeSession();
                }
            }
        };
    }

    /**
     * @return true if the phone has a step counter to count the steps with.
     */
    public boolean isSupported() {
        SensorManager sensorManager =
                (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /**
     * Stores the sessions every minute, for the test mode's two-minute checks. Takes effect on the
     * next start.
     */
    public void setTestMode() {
        mSessionLength = TEST_MODE_SESSION_LENGTH;
    }

    /**
     * Starts counting steps into a new session, unless already counting.
     */
    public synchronized void start() {
        if (mStepCounter == null) {
            mStepCounter = new HardwareStepCounter(mContext, TAG);
            mStepCounter.setListener(this);
            mStepCounter.setPreferredInterval(mSessionLength);
            mStepCounter.start();
            startSession();
            Logger.d(LogcatCategory.OUT_OF_BOX, "SessionProcessor started");
        }
    }

    /**
     * Stores the steps counted so far and stops counting.
     */
    public synchronized void stop() {
        if (mStepCounter != null) {
            WakefulOutOfBoxReceiver.unregisterUpdate(mContext, CATEGORY, MSG_STORE_SESSION);
            endSession();
            mStepCounter.stop();
            mStepCounter = null;
            Logger.d(LogcatCategory.OUT_OF_BOX, "SessionProcessor stopped");
        }
    }

    @Override
    public synchronized void onStepsChanged(Steps steps, int sessionId) {
        if (mSession != null && mSession.getUUID().hashCode() == sessionId) {
            addSteps(steps);
        }
    }

    private synchronized void storeSession() {
        if (mStepCounter != null) {
            endSession();
            startSession();
        }
    }

    private void startSession() {
        mSession = new Session(ActivityType.STILL, SourceInfo.newPhoneSourceInfo().toJSON(),
                System.currentTimeMillis());
        mStepCounter.sessionStart(mSession.getUUID());
        WakefulOutOfBoxReceiver.registerUpdate(mContext,
                System.currentTimeMillis() + mSessionLength, mHandler, CATEGORY,
                MSG_STORE_SESSION);
    }

    /**
     * Ends the current session with the steps since the last update; a session with steps is
     * stored.
     */
    private void endSession() {
        UUID uuid = mSession.getUUID();
        addSteps(mStepCounter.sessionEnd(uuid));
        if (mSession.getTotalNumberOfSteps() > 0) {
            mSession.setEndTime(System.currentTimeMillis());
            SessionUtils.persistSession(mContext, mSession);
        }
        mSession = null;
    }

    private void addSteps(Steps steps) {
        if (steps != null && steps.getNumberOfSteps() > 0) {
            mSession.addStepContent(new StepContent(steps));
        }
    }
}
