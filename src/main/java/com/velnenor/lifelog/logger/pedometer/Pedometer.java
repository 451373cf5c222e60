/*
 * Runs a step counter from StepCounterFactory as a logger, storing filtered step counts through
 * LogHandler and reporting motion sessions to analytics. enable registers this object as the
 * counter's CountListener and disable unregisters it. suspend and restart are passed on only while
 * enabled, and mEnabled is guarded by this object's monitor. Counts from onStepCounted are stored
 * only inside the noise thresholds and are summed per session. onActivityChanged closes a session
 * when the motion changes, and a physical flush first flushes the counter and then marks pending
 * step logs with the flush group.
 */
package com.velnenor.lifelog.logger.pedometer;

import android.content.Context;

import com.velnenor.lifelog.logger.AbstractLogger;
import com.velnenor.lifelog.logger.LoggerConfig;
import com.velnenor.lifelog.logger.LoggerInitListener;
import com.velnenor.lifelog.logger.LoggerType;
import com.velnenor.lifelog.logger.Session;
import com.velnenor.lifelog.logger.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.logger.analytics.CollectionKey;
import com.velnenor.lifelog.logger.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.logger.analytics.Motion;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.physical.PhysicalLogger;
import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

/**
 * Pedometer is a logger which handles a StepCounter and stores the counted steps through LogHandler.
 */
public class Pedometer extends AbstractLogger implements
        CountListener,
        PhysicalLogger.FlushListener,
        PhysicalLogger.ActivityChangedListener {

    /**
     * The default log interval in milliseconds.
     */
    public static final int DEFAULT_INTERVAL_MILLIS = 60 * 1000;

    /**
     * The default sensor rate.
     */
    public static final int DEFAULT_SENSOR_RATE = 2;

    /**
     * Both bounds are exclusive: a count of 3 is dropped, 4 through 249 are stored, and 250 or
     * more is only reported as an anomaly.
     */
    private static final int LOWER_THRESHOLD_NOISY_STEPS = 3;
    private static final int UPPER_THRESHOLD_NOISY_STEPS = 250;

    /**
     * Every lifecycle call of this logger is forwarded to this counter.
     */
    private StepCounter mStepCounter;
    /**
     * Makes enable and disable idempotent, so this logger is registered with the counter at most
     * once.
     */
    private boolean mEnabled = false;
    private PedometerConfig mConfig;

    /**
     * Steps stored since the current session began; only counts that pass the noise filter are
     * added, and onActivityChanged resets it.
     */
    private int mSessionStepAggregation = 0;
    /**
     * Wall-clock milliseconds at which the current session began; it stays 0 until the first
     * tracked activity change.
     */
    private long mSessionStarted = 0;
    /**
     * UNTRACKED means no session is open, so the next activity change opens one without reporting
     * anything.
     */
    private Motion mCurrentMotion = Motion.UNTRACKED;

    /**
     * Creates a Pedometer object
     *
     * @param context a context
     * @param listener a listener
     */
    public Pedometer(Context context, LoggerInitListener listener) {
        super(context, listener);
        mStepCounter = StepCounterFactory.create(context);
        // The default config is only stored here; it reaches the step counter only through a later
        // setConfig call.
        setDefaultConfig();
        // Initialisation success is dispatched synchronously from the constructor, once the
        // counter and config exist.
        dispatchInitSucceeded();
    }

    /**
     * Default parameters are a 60000 ms logging interval and the DEFAULT_SENSOR_RATE value.
     */
    private void setDefaultConfig() {
        PedometerParams params = new PedometerParams();
        params.setInterval(DEFAULT_INTERVAL_MILLIS);
        params.setRate(DEFAULT_SENSOR_RATE);
        mConfig = new PedometerConfig(params);
    }

    @Override
    public LoggerType getType() {
        return LoggerType.PEDOMETER;
    }

    /**
     * @return the PedometerType, see {@link com.velnenor.lifelog.logger.pedometer.StepCounter#getPedometerType()}
     */
    public PedometerType getPedomterType() {
        return mStepCounter.getPedometerType();
    }

    @Override
    public boolean isEnabled() {
        synchronized (this) {
            return mEnabled;
        }
    }

    @Override
    public boolean enable() {
        synchronized (this) {
            if (!mEnabled) {
                // The listener is registered only on the first enable; later calls still return
                // true without registering again.
                DebugLog.d("");
                mStepCounter.registerListener(this);
                mEnabled = true;
            }
            return true;
        }
    }

    @Override
    public void disable() {
        DebugLog.d("");
        synchronized (this) {
            if (mEnabled) {
                mStepCounter.unregisterListener(this);
                mEnabled = false;
            }
        }
    }

    @Override
    public void suspend() {
        synchronized (this) {
            if (mEnabled) {
                // Suspending keeps this listener registered with the counter; only the counter's
                // sensing is paused.
                mStepCounter.suspend();
            }
        }
    }

    @Override
    public void restart() {
        synchronized (this) {
            if (mEnabled) {
                mStepCounter.restart();
            }
        }
    }

    @Override
    public void setConfig(LoggerConfig<?> config) {
        // A config that is not a PedometerConfig throws ClassCastException; the params are applied
        // to the counter at once.
        mConfig = (PedometerConfig) config;
        mStepCounter.setParams(mConfig.get());
    }

    @Override
    public LoggerConfig<?> getConfig() {
        return mConfig;
    }

    @Override
    public void destroy() {
        // Disabling first removes this listener before the counter is torn down.
        disable();
        mStepCounter.destroy();
    }

    @Override
    public boolean flush() {
        mStepCounter.flush();

        // Returns false even though a flush was requested from the counter.
        return false;
    }

    @Override
    public void onStepCounted(long timestamp, int interval, int numberOfSteps) {
        Object reportSteps = GoogleAnalyticsFactory
                .getManager(mContext, AnalyticsAccountType.LOGGER)
                .getCollectionValue(CollectionKey.REPORT_STEPS);

        // Only an exact Boolean.TRUE enables step reporting; null or any other value skips it.
        if (Boolean.TRUE.equals(reportSteps)) {
            GoogleAnalyticsFactory
                    .getManager(mContext, AnalyticsAccountType.LOGGER)
                    .reportSteps(numberOfSteps);
        }

        // Only counts inside the thresholds are stored and added to the session total.
        if (LOWER_THRESHOLD_NOISY_STEPS < numberOfSteps && numberOfSteps < UPPER_THRESHOLD_NOISY_STEPS) {
            LogHandler.insertStepLog(mContext, timestamp, interval, numberOfSteps);
            mSessionStepAggregation += numberOfSteps;
        } else if (numberOfSteps >= UPPER_THRESHOLD_NOISY_STEPS){
            // Oversized counts are reported to analytics but are neither stored nor added to the
            // session.
            Logger.toAnalytics(mContext, "[CrazyStep] @time : " + timestamp + " @interval : " + interval + " @numberOfSteps : " + numberOfSteps);
        }
    }

    @Override
    public void onPhysicalLogsFlushed(long timestamp, String flushGroupId) {
        // The counter is flushed before the pending step logs are updated with the flush timestamp
        // and group id.
        mStepCounter.flush();
        DebugLog.d("FLUSHED=" + TimestampFormatter.toIso8601(timestamp));
        LogHandler.updatePendingStepLogs(mContext, timestamp, flushGroupId);
    }

    @Override
    public void onActivityChanged(String activityName, String posture, String carrying) {
        Object reportSessions = GoogleAnalyticsFactory
                .getManager(mContext, AnalyticsAccountType.LOGGER)
                .getCollectionValue(CollectionKey.REPORT_SESSIONS);

        // Session state changes only while session reporting is enabled; otherwise the current
        // motion and its start time stay as they were.
        if(Boolean.TRUE.equals(reportSessions)) {
            Motion newMotion = Motion.fromName(activityName);

            if (mCurrentMotion != Motion.UNTRACKED) {
                // The same motion keeps the current session open and its step total growing.
                if (newMotion == mCurrentMotion)
                    return;

                // Rounds elapsed milliseconds to seconds, for example 1499 ms gives 1 s and is not
                // reported, while 1500 ms rounds to 2 s and is reported.
                int sessionTime = Math.round((System.currentTimeMillis() - mSessionStarted) / 1000f); // in seconds

                if (sessionTime > 1) {
                    Session session = new Session(mCurrentMotion, sessionTime, mSessionStepAggregation);
                    GoogleAnalyticsFactory
                            .getManager(mContext, AnalyticsAccountType.LOGGER)
                            .reportSession(session);
                } else {
                    Logger.toAnalytics(mContext, "Session less than one second " + sessionTime);
                }
            }

            // If the new motion is UNTRACKED, the next change opens a session without reporting
            // this one.
            mCurrentMotion = newMotion;
            mSessionStepAggregation = 0;
            mSessionStarted = System.currentTimeMillis();
        }
    }
}
