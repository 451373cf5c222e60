/*
 * Wraps one instance of the activity analysis library in a small state machine guarded by the
 * object's lock. initializeLib creates, initializes and configures the library; prepare starts the
 * sensor; PushSensor feeds samples only while it is started; reset stops the sensor; finalizeLib
 * stops and releases it. mLibrary is non-null only after a fully successful setup, and mStarted is
 * true only after StartSensor succeeded, so every call checks these two fields before touching the
 * library. Results reach the listener through the anonymous subclass's onLCChanged.
 */
package com.velnenor.lifelog.activityrecognition;

import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Java side of the activity analysis library: drives {@link LCActivityAnalysisNativeLibrary}
 * through its life cycle (Initialize, SetConfig, StartSensor, PushSensor, StopSensor, Finalize)
 * and hands each result of the library to the {@link LCLibListener}.
 * <p>
 * The native library is loaded when the library class is first used. Where it cannot be loaded,
 * initializeLib returns false and the other calls do nothing.
 */
public class LCLib {
    private static final String TAG = "LCLib";

    /** User ID given to Initialize; the library tags its results with it. */
    private static final int USER_ID = 0;

    /** Frequency of the accelerometer, in Hz, given to StartSensor. */
    private static final int SENSOR_SAMPLING_RATE = 50;

    /** Error code of the library for success. */
    private static final int LC_OK = 0;

    private final LCLibListener mListener;

    /**
     * Non-null only once Initialize and SetConfig have both succeeded; finalizeLib sets it back to
     * null.
     */
    private ILCActivityAnalysis mLibrary;

    /**
     * True between a successful StartSensor and the next StopSensor.
     */
    private boolean mStarted;

    public LCLib(LCLibListener listener) {
        mListener = listener;
    }

    /**
     * Loads and initializes the library with its default parameters.
     *
     * @return true if the library is ready for prepare()
     */
    public synchronized boolean initializeLib() {
        // Repeated calls keep the existing instance instead of initializing a second one.
        if (mLibrary != null) {
            return true;
        }
        ILCActivityAnalysis library;
        try {
            library = new LCActivityAnalysisNativeLibrary() {
                @Override
                public void onLCChanged(int user, LCResult result) {
                    mListener.onLCLib__LCChanged(user, result);
                }
            };
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            // Linkage errors raised while the instance is created are caught, so the app keeps
            // running without activity analysis.
            Logger.e(TAG + " activity analysis library not available: " + e.getMessage());
            return false;
        }
        int result = library.Initialize(USER_ID);
        if (result != LC_OK) {
            Logger.e(TAG + " Initialize failed, code: " + result);
            return false;
        }
        LCConfig config = new LCConfig();
        config.setType(LCRcgType.LCRcg_Fast);
        config.setUseAccel(true);
        result = library.SetConfig(config, true, new LCParam(), false);
        if (result != LC_OK) {
            Logger.e(TAG + " SetConfig failed, code: " + result);
            // Undoes the successful Initialize before the instance is dropped.
            library.Finalize();
            return false;
        }
        mLibrary = library;
        return true;
    }

    /**
     * Starts the analysis of the accelerometer samples that follow.
     *
     * @return true if the library accepts samples
     */
    public synchronized boolean prepare() {
        if (mLibrary == null) {
            return false;
        }
        if (!mStarted) {
            int result = mLibrary.StartSensor(SENSOR_SAMPLING_RATE);
            // A failed start leaves mStarted false, so the next prepare retries StartSensor.
            mStarted = result == LC_OK;
            if (!mStarted) {
                Logger.e(TAG + " StartSensor failed, code: " + result);
            }
        }
        return mStarted;
    }

    /**
     * Stops the analysis; prepare() starts it again.
     */
    public synchronized void reset() {
        if (mLibrary != null && mStarted) {
            mLibrary.StopSensor();
            mStarted = false;
        }
    }

    /**
     * Stops the analysis and terminates the library.
     */
    public synchronized void finalizeLib() {
        if (mLibrary != null) {
            // Stops the sensor before Finalize. The nested synchronized call re-enters the lock
            // this thread already holds, which Java allows.
            reset();
            mLibrary.Finalize();
            mLibrary = null;
        }
    }

    /**
     * Hands one sample to the library. Samples before prepare() are dropped.
     *
     * @param sensorEvent the sample
     * @return the library's error code, or -1 if the library does not take samples now
     */
    public synchronized int PushSensor(LCSensorEvent sensorEvent) {
        if (mLibrary == null || !mStarted) {
            // While the library is not started, samples are dropped rather than queued.
            return -1;
        }
        return mLibrary.PushSensor(sensorEvent);
    }
}
