/*
 * Turns a stream of motion and no-motion reports from a MotionHandler into a stable IN_MOTION or
 * NOT_IN_MOTION status, notifying the listener only when that status changes. enable subscribes to
 * the handler, and onEnabled resets the counters, after which two consecutive reports of the same
 * kind are needed to switch status. The counters and the status share this object's monitor, and
 * listener callbacks run while it is held.
 */
package com.velnenor.lifelog.logger;

import com.velnenor.lifelog.logger.motion.MotionHandler;
import com.velnenor.lifelog.logger.util.DebugLog;

/**
 * A tracking mode manager regarding to motion detection. If motion or no motion is detected
 * {@code THRESHOLD_COUNT} times in a row, notify this to the listener.
 */
public class TrackingModeManager implements MotionHandler.MotionDetectionListener {
    private static final int THRESHOLD_COUNT = 2;
    private MotionHandler mDetector;
    private TrackingModeListener mListener;

    private boolean mMotionDetected = false;
    /**
     * Length of the current run of identical reports; mMotionDetected records which kind of report
     * the run is made of.
     */
    private int mMotionCount;
    /**
     * UNKNOWN after each onEnabled, so the first change is reported in whichever direction reaches
     * THRESHOLD_COUNT first.
     */
    private TrackingStatus mCurrentStatus = TrackingStatus.UNKNOWN;

    private boolean mEnabled;

    public enum TrackingStatus {
        UNKNOWN,
        IN_MOTION,
        NOT_IN_MOTION,
    }

    public TrackingModeManager(MotionHandler detector,
                               TrackingModeListener listener) {
        mDetector = detector;
        mListener = listener;
    }

    public void enable() {
        DebugLog.d("");
        synchronized (this) {
            if (!mEnabled) {
                mDetector.enable(this);
                mEnabled = true;
            }
        }
    }

    public void disable() {
        DebugLog.d("");
        synchronized (this) {
            if (mEnabled) {
                mDetector.disable(this);
                mEnabled = false;
            }
        }
    }

    public boolean isEnabled() {
        synchronized (this) {
            return mEnabled;
        }
    }

    private void onUserInMotion() {
        synchronized (this) {
            mCurrentStatus = TrackingStatus.IN_MOTION;
        }
        if (mListener != null) {
            mListener.onUserInMotion();
        }
    }

    private void onUserNotInMotion() {
        synchronized (this) {
            mCurrentStatus = TrackingStatus.NOT_IN_MOTION;
        }
        if (mListener != null) {
            mListener.onUserNotInMotion();
        }
    }

    public TrackingStatus getStatus() {
        synchronized (this) {
            return mCurrentStatus;
        }
    }

    @Override
    public void onEnabled() {
        synchronized (this) {
            mCurrentStatus = TrackingStatus.UNKNOWN;
            mMotionDetected = false;
            mMotionCount = 0;
        }
    }

    @Override
    public void onDisabled() {
    }

    @Override
    public boolean onMotionDetected() {
        synchronized (this) {
            // A switch from no-motion starts a new run at 1, and a continuing run just increments.
            // Example: motion, nothing, motion, motion gives counts 1, 1, 1, 2, and only the
            // fourth report calls onUserInMotion.
            if (!mMotionDetected) {
                mMotionCount = 0;
                mMotionCount++;
            } else {
                mMotionCount++;
            }
            mMotionDetected = true;

            // The status check keeps further motion reports from notifying again once IN_MOTION is
            // reached.
            if (mMotionCount >= THRESHOLD_COUNT
                    && mCurrentStatus != TrackingStatus.IN_MOTION) {
                onUserInMotion();
            }

            // Returns true until IN_MOTION is the status, and false from then on.
            return mCurrentStatus != TrackingStatus.IN_MOTION;
        }
    }

    @Override
    public boolean onNothingDetected() {
        synchronized (this) {
            if (mMotionDetected) {
                mMotionCount = 0;
                mMotionCount++;
            } else {
                mMotionCount++;
            }
            mMotionDetected = false;

            if (mMotionCount >= THRESHOLD_COUNT
                    && mCurrentStatus != TrackingStatus.NOT_IN_MOTION) {
                onUserNotInMotion();
            }
            // Mirrors onMotionDetected: returns true until NOT_IN_MOTION is the status.
            return mCurrentStatus != TrackingStatus.NOT_IN_MOTION;
        }
    }

    public interface TrackingModeListener {
        void onUserInMotion();
        void onUserNotInMotion();
    }
}
