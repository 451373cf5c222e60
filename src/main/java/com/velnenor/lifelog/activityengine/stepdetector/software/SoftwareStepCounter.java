/*
 * Turns raw accelerometer events into periodic step counts. Each event is scaled, moved onto
 * wall-clock time by InternalClock, resampled to 50 Hz by SamplingRateConverter and fed sample by
 * sample to StepDetector, whose new steps are summed into a running total. When the reporting
 * interval has passed, any non-zero total is posted to the listener on the Handler's thread and
 * reset; sessionEnd returns and clears whatever total is left. start re-anchors the clock and stop
 * clears the total and window start, guarded by an atomic flag so a repeated start or stop does
 * not reset again.
 */
package com.velnenor.lifelog.activityengine.stepdetector.software;

import android.hardware.SensorEvent;
import android.os.Handler;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.stepdetector.CrazyStepsUtils;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounter;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Counts steps from accelerometer events using a software step counter
 * algorithm.
 */
public final class SoftwareStepCounter implements StepCounter {
    private static final String TAG = SoftwareStepCounter.class.getSimpleName();
    /**
     * Raw values are multiplied by this before detection, so StepDetector's threshold applies to
     * the scaled magnitude.
     */
    private static final int FACTOR = 100;
    private static final float REQUIRED_FREQUENCY_HZ = 50;
    private static final long NO_TIMESTAMP = -1;
    private static final long DEFAULT_REPORT_INTERVAL = TimeUnit.SECONDS.toMillis(60);

    private long mInterval = DEFAULT_REPORT_INTERVAL;
    private UUID mUuid;
    private StepCounterCallback mCallback;

    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private final StepDetector mDetector = new StepDetector();
    private final SamplingRateConverter mResampler = new SamplingRateConverter(REQUIRED_FREQUENCY_HZ);
    private long mStartMillis = NO_TIMESTAMP;
    private int mTotalNumOfSteps = 0;
    /**
     * Created with no Looper argument, so callbacks run on the thread that constructed this
     * counter, which must have a Looper.
     */
    private final Handler mCallbackHandler = new Handler();
    private final InternalClock mInternalClock = new InternalClock();

    @Override
    public void setListener(StepCounterCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setPreferredInterval(long interval) {
        if (mIsStarted.get()) {
            throw new IllegalStateException("setPreferredInterval cannot be called while StepCounter is running");
        }
        mInterval = interval;
    }

    @Override
    public void start() {
        Logger.d(LogcatCategory.STEPDETECTOR, TAG + " start");
        if (mIsStarted.compareAndSet(false, true)) {
            synchronized (SoftwareStepCounter.this) {
                mInternalClock.reset();
            }
        }
    }

    @Override
    public void stop() {
        Logger.d(LogcatCategory.STEPDETECTOR, TAG + " stop");
        if (mIsStarted.compareAndSet(true, false)) {
            synchronized (SoftwareStepCounter.this) {
                mTotalNumOfSteps = 0;
                mStartMillis = NO_TIMESTAMP;
            }
        }
    }

    @Override
    public void sessionStart(UUID uuid) {
        Logger.d(LogcatCategory.STEPDETECTOR, TAG + " sessionStart");
        mUuid = uuid;
    }

    @Override
    public Steps sessionEnd(UUID uuid) {
        Logger.d(LogcatCategory.STEPDETECTOR, TAG + " sessionEnd");
        long startTime = (mStartMillis != NO_TIMESTAMP)
                ? mStartMillis : System.currentTimeMillis() - 1;
        Steps result = new Steps(startTime, System.currentTimeMillis(), mTotalNumOfSteps);
        mTotalNumOfSteps = 0;
        // The total is cleared before the check, and a count that
        // CrazyStepsUtils.isNumberOfStepsNormal rejects is reported as zero over the same span.
        if (!CrazyStepsUtils.isNumberOfStepsNormal(result)) {
            result = new Steps(startTime, System.currentTimeMillis(), 0);
        }
        return result;
    }

    public void onSensorEvent(SensorEvent event) {
        float x = event.values[0] * FACTOR;
        float y = event.values[1] * FACTOR;
        float z = event.values[2] * FACTOR;
        long timestamp = mInternalClock.convert(event.timestamp);
        SamplingRateConverter.SampleData sample = new SamplingRateConverter.SampleData(x, y, z, timestamp);
        mResampler.push(sample);

        while (!mResampler.isEmpty()) {
            sample = mResampler.pop();
            if (sample != null) {
                mDetector.detectSteps(new float[] { sample.getX() },
                            new float[] { sample.getY() },
                            new float[] { sample.getZ() },
                        sample.getTimestamp()
                );
            }

            // Steps are taken after every sample, so popNumberOfSteps also clears the detector's
            // count each time.
            int temp = mDetector.popNumberOfSteps();
            mTotalNumOfSteps += temp;
        }

        long time = TimeUnit.MILLISECONDS.convert(timestamp, TimeUnit.NANOSECONDS);
        if (mStartMillis == NO_TIMESTAMP) {
            mStartMillis = time;
        } else {
            long duration = time - mStartMillis;
            // Example: window starts at 10,000 ms with an interval of 60,000 ms; an event at
            // 70,500 ms gives duration 60,500, moves the start to 70,500 and reports 10,000 to
            // 70,500. A window with no steps still moves the start forward.
            if (duration >= mInterval) {
                mStartMillis = time;
                // Fire callbacks for non-zero events if any.
                if (mTotalNumOfSteps > 0) {
                    final Steps steps = new Steps(mStartMillis - duration, time, mTotalNumOfSteps);
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The count is checked again on the Handler thread and dropped if not
                            // normal; the running total was already cleared either way.
                            if (CrazyStepsUtils.isNumberOfStepsNormal(steps)) {
                                mCallback.onStepsChanged(steps, mUuid != null ? mUuid.hashCode() : 0);
                            }
                        }
                    });
                    mTotalNumOfSteps = 0;
                }
            }
        }
    }

    /*
     * Converter for sensor to system time.
     */
    private static final class InternalClock {
        private static final long INVALID_TIME = -1;
        private long mSensorBaseNanos;
        private long mSystemBaseNanos;

        public void reset() {
            mSystemBaseNanos = INVALID_TIME;
            mSensorBaseNanos = INVALID_TIME;
        }

        /**
         * The first call after reset pairs the current wall-clock time with that event's sensor
         * time; later calls add the sensor delta. Example: anchors of 1,000 ms wall and
         * 5,000,000,000 ns sensor map an event at 5,020,000,000 ns to 1,020,000,000 ns.
         */
        public long convert(long sensorTimestampNanos) {
            if (mSystemBaseNanos == INVALID_TIME) {
                mSystemBaseNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
                mSensorBaseNanos = sensorTimestampNanos;
            }
            return mSystemBaseNanos + (sensorTimestampNanos - mSensorBaseNanos);
        }
    }
}
