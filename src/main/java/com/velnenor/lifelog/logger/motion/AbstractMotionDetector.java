/*
 * Base for motion detectors that report to a MotionListener. Subclasses supply start, stop,
 * destroy and update, and they keep the shared mDetected flag, which isDetected reads under the
 * instance lock. A listener callback that returns true asks the detector to run update later.
 */
package com.velnenor.lifelog.logger.motion;

import android.content.Context;

public abstract class AbstractMotionDetector {

    protected Context mContext;
    protected final MotionListener mMotionListener;

    /**
     * Written by subclasses while they hold the instance lock. isDetected reads it under the same
     * lock, so the reader always sees the latest value.
     */
    protected boolean mDetected = false;

    public AbstractMotionDetector(Context context, MotionListener listener) {
        mContext = context;
        mMotionListener = listener;
    }

    /**
     * Starts this detector.
     */
    public abstract void start();

    public boolean isDetected() {
        synchronized (this) {
            return mDetected;
        }
    }

    /**
     * Stops this detector.
     */
    public abstract void stop();

    /**
     * Destroys this detector.
     */
    public abstract void destroy();

    /**
     * Updates the detector if necessary.
     */
    abstract void update();

    /**
     * Interface definition for a callback to be invoked when a change in motion state of
     * a user is detected.
     */
    public static interface MotionListener {

        /**
         * Called when a significant motion is detected.
         * In this case, a motion could be {@link android.hardware.Sensor#TYPE_SIGNIFICANT_MOTION}
         * or {@link android.hardware.Sensor#TYPE_ACCELEROMETER}.
         *
         * @return an update flag.
         * That is, if true is returned, the implementation method of
         * {@link AbstractMotionDetector#update()} will be called later.
         */
        public boolean onMotionDetected();

        /**
         * Called when nothing has been detected for a certain period.
         *
         * @return an update flag.
         * That is, if true is returned, the implementation method of
         * {@link AbstractMotionDetector#update()} will be called later.
         */
        public boolean onNothingDetected();
    }
}
