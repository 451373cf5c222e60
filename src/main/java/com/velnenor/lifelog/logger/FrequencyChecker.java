/*
 * Measures how often the accelerometer actually delivers events. It starts a WakefulAccelerometer,
 * feeds each event into the nested FrequencyCalculator, and once enough one-second windows have
 * been averaged it hands the rounded rate to the listener and stops itself. start and stop share
 * one lock and do nothing when repeated, and a start after a stop resets the calculator so each
 * measurement begins empty. The result is delivered on whichever thread delivers accelerometer
 * callbacks.
 */
package com.velnenor.lifelog.logger;

import android.content.Context;

import com.velnenor.lifelog.logger.motion.AccelerationEvent;
import com.velnenor.lifelog.logger.motion.WakefulAccelerometer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A simple class which determines sensor frequency.
 */
public class FrequencyChecker implements WakefulAccelerometer.AccelerationEventListener {
    /**
     * Threshold in hertz that PhysicalLogManager uses to choose between its two accelerometer
     * configurations; the checker itself does not compare against it.
     */
    public static final int BASE_FREQUENCY_HZ = 15;

    private static final String TAG_FREQENCY_CHECKER = "frequency-checker";

    /**
     * Number of one-second windows the calculator must collect before reporting, so a measurement
     * takes a little over ten seconds of events.
     */
    private static final int MAX_TIME_OF_TRIALS = 10; // 10 secs (sum of time to get frequency)

    private FrequencyCheckListener mListener;
    private WakefulAccelerometer mAccelerometer;
    private FrequencyCalculator mCalculator;

    private boolean mStarted = false;
    private final Object mStartLock = new Object();

    public FrequencyChecker(
            Context context,
            FrequencyCheckListener listener) {
        // Rejected up front because the measured frequency is only delivered through this
        // listener.
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null to obtain result");
        }

        mListener = listener;
        mAccelerometer = new WakefulAccelerometer(context, TAG_FREQENCY_CHECKER);
        mCalculator = new FrequencyCalculator(MAX_TIME_OF_TRIALS);
    }

    /**
     * Only destroys the accelerometer; PhysicalLogManager.destroy calls stop before this so the
     * listener is removed first.
     */
    public void destroy() {
        synchronized (mStartLock) {
            mAccelerometer.destroy();
        }
    }

    public boolean isStarted() {
        synchronized (mStartLock) {
            return mStarted;
        }
    }

    public void start() {
        synchronized (mStartLock) {
            if (!mStarted) {
                // The reset happens before the listener is registered, so no event can land in
                // windows left over from an earlier run.
                mCalculator.reset();
                mAccelerometer.addEventListener(this);
                mAccelerometer.start(2, false);
                mStarted = true;
            }
        }
    }

    public void stop() {
        synchronized (mStartLock) {
            if (mStarted) {
                mAccelerometer.stop();
                mAccelerometer.removeEventListener(this);
                mStarted = false;
            }
        }
    }

    @Override
    public void onAccelerationChanged(AccelerationEvent event) {
        // The calculator returns NO_FREQUENCY for every event except the one that completes the
        // measurement, so only that event reaches onFrequencyCalculated.
        int frequency = mCalculator.get(event);
        if (frequency != FrequencyCalculator.NO_FREQUENCY) {
            onFrequencyCalculated(frequency);
        }
    }

    @Override
    public void onFlushCompleted() {
        // Nothing to do
    }

    /**
     * Dispatches before stopping, so the listener runs while the accelerometer is still
     * registered; stop then detaches this object, which ends the measurement.
     */
    public void onFrequencyCalculated(int frequency) {
        dispatchFrequency(frequency);
        stop();
    }

    private void dispatchFrequency(int frequency) {
        if (mListener != null) {
            mListener.onFrequencyAcquired(frequency);
        }
    }

    /**
     * A window closes on the first event that arrives more than INTERVAL_MILLIS after the window's
     * opening event, and the counts are averaged once mNumOfTrials windows exist. Both public
     * methods are synchronized, and mFinishLock additionally guards the report-once flag.
     */
    private static final class FrequencyCalculator {
        private static final int NO_FREQUENCY = -1;

        private static final long NO_TIMESTAMP = -1;

        private static final int INTERVAL_MILLIS = 1000;

        /**
         * Millisecond timestamp of the event that opened the current window; NO_TIMESTAMP means
         * the next event opens the first window.
         */
        private long mStartTimestamp = NO_TIMESTAMP;

        /**
         * One entry per closed window, holding that window's event count.
         */
        private List<Integer> mEvents = new ArrayList<>();

        private int mNumOfEvents;
        private int mNumOfTrials;

        private boolean mFinished = false;
        private final Object mFinishLock = new Object();

        public FrequencyCalculator(int numOfTrials) {
            mNumOfTrials = numOfTrials;
        }

        public synchronized void reset() {
            synchronized (mFinishLock) {
                mFinished = false;
                mStartTimestamp = NO_TIMESTAMP;
                mNumOfEvents = 0;
                mEvents.clear();
            }
        }

        public synchronized int get(AccelerationEvent event) {
            long timeNanos = event.getTimestamp();
            // Event timestamps are in nanoseconds; the conversion to milliseconds drops any
            // sub-millisecond part before comparison with INTERVAL_MILLIS.
            long timestamp = TimeUnit.MILLISECONDS.convert(timeNanos, TimeUnit.NANOSECONDS);
            int frequency = NO_FREQUENCY;

            // The event that closes a window is counted in the old window, while its timestamp
            // opens the new one and the new count restarts at zero.
            mNumOfEvents++;

            if (mStartTimestamp == NO_TIMESTAMP) {
                // Set base time if it is the first event
                mStartTimestamp = timestamp;
            } else {
                // If `interval` millis passed
                if (timestamp - mStartTimestamp > INTERVAL_MILLIS) {
                    // Record event that is number of `INTERVAL_MILLIS` events
                    mEvents.add(mNumOfEvents);
                    // Reset sum of events
                    mNumOfEvents = 0;
                    // Reset base time
                    mStartTimestamp = timestamp;
                }

                // Worked example: ten windows of 15, 16, 15, 15, 16, 15, 15, 15, 15 and 16 events
                // sum to 153, and calculateAverage returns round(15.3) = 15 on the event that
                // closes the tenth window.
                int count = mEvents.size();
                if (count >= mNumOfTrials) {
                    // Get frequency if acquired enough trial
                    frequency = calculateAverage();

                    // After the first report mFinished stays true until reset, so later events
                    // that still see ten or more windows fall through and return NO_FREQUENCY.
                    synchronized (mFinishLock) {
                        // Return calculated frequency once
                        if (!mFinished) {
                            mFinished = true;
                            return frequency;
                        }
                    }
                    // Already reported
                    frequency = NO_FREQUENCY;
                }
            }

            return frequency;
        }

        /**
         * Only reached once mEvents holds at least mNumOfTrials entries, so size is not zero here;
         * Math.round on a float rounds halves up, so 15.5 becomes 16.
         */
        private int calculateAverage() {
            int size = mEvents.size();
            int sumOfEvents = 0;

            for (int numOfEvents : mEvents) {
                sumOfEvents += numOfEvents;
            }

            float frequency = (float)sumOfEvents / (float)size;
            return Math.round(frequency);
        }
    }

    public interface FrequencyCheckListener {
        /**
         * Called when valid or invalid frequency acquired.
         * When invalid, frequency will be negative value.
         */
        void onFrequencyAcquired(int frequency);
    }
}
