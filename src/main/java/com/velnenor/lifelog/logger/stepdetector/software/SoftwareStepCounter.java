/*
 * Turns accelerometer events into per-minute step counts. Each event from the wakeful listener is
 * scaled, given a wall-clock time by InternalClock, resampled to 50 Hz by SamplingRateConverter,
 * and the samples are fed one at a time to StepDetector, whose popped counts add up in
 * mTotalNumOfSteps. Once at least mInterval has passed in converted event time, a nonzero total is
 * posted to the handler thread, checked with CrazyStepsUtils, delivered to the callback or
 * reported, and cleared. start() resets the clock before the sensor runs, and stop() clears the
 * total and the window.
 */
package com.velnenor.lifelog.logger.stepdetector.software;

import android.content.Context;
import android.hardware.SensorEvent;
import android.os.Handler;

import com.velnenor.lifelog.logger.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.logger.analytics.EventAction;
import com.velnenor.lifelog.logger.analytics.EventFactory;
import com.velnenor.lifelog.logger.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.logger.analytics.UsageEvent;
import com.velnenor.lifelog.logger.engine.accelerometer.WakefulAccelerometer;
import com.velnenor.lifelog.logger.stepdetector.CrazyStepsUtils;
import com.velnenor.lifelog.logger.stepdetector.StepCounter;
import com.velnenor.lifelog.logger.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Step counter that is based on software step detectors.
 */
public final class SoftwareStepCounter implements StepCounter,
        WakefulAccelerometer.WakefulSensorListener {

    private static final String TAG_STEP_COUNTER = "step-counter";
    private static final float REQUIRED_FREQUENCY_HZ = 50f;
    private static final long NO_TIMESTAMP = -1;
    /**
     * Raw readings are multiplied by this before detection, so StepDetector's THRESHOLD of 60
     * applies to values 100 times the sensor's units.
     */
    private static final int FACTOR = 100;

    private Context mContext;
    private UUID mUuid;
    /**
     * Window length in milliseconds, measured against converted event timestamps rather than
     * against when callbacks arrive.
     */
    private long mInterval = TimeUnit.MINUTES.toMillis(1);
    private WakefulAccelerometer mAccelerometer;
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private StepCounterCallback mCallback;
    private long mStartMillis = NO_TIMESTAMP;
    private int mTotalNumOfSteps = 0;
    /**
     * Created with no looper argument, so posted runnables run on the looper of the thread that
     * built this counter.
     */
    private final Handler mCallbackHandler = new Handler();
    // This clock works as system clock between hearings from sensor
    private final InternalClock mInternalClock = new InternalClock();
    private SamplingRateConverter mResampler;
    private StepDetector mDetector;

    /**
     * Utility class that provides a reliable method to provide a "system clock base" sync with & to
     * sensor timestamps. If sensor stops or delays its events (lifecycle etc.) this "clock" will
     * still move on if time is moving on on device
     */
    private static final class InternalClock {
        private long mSystemBaseNanos;
        private long mSensorBaseNanos;
        private static final long INVALID_TIME = -1;

        public void reset() {
            mSystemBaseNanos = INVALID_TIME;
            mSensorBaseNanos = INVALID_TIME;
        }

        /**
         * The first call after reset pairs the sensor time with the current wall time; later calls
         * add the sensor delta. Example: a first event at 5,000,000,000 ns with wall time 1,000 ms
         * gives base 1,000,000,000 ns, so an event at 5,020,000,000 ns maps to 1,020,000,000 ns.
         * The bases start at 0, not INVALID_TIME, so reset must run before the first convert.
         */
        public long convert(long eventNanos) {
            if (eventNanos == 0) {
                throw new IllegalArgumentException("Invalid timestamp");
            }
            if (mSystemBaseNanos == INVALID_TIME) {
                mSystemBaseNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
                mSensorBaseNanos = eventNanos;
            }
            return mSystemBaseNanos + (eventNanos - mSensorBaseNanos);
        }
    }

    public SoftwareStepCounter(Context context) {
        mContext = context;
        mDetector = new StepDetector();
        mResampler = new SamplingRateConverter(REQUIRED_FREQUENCY_HZ);

        // Building the counter reports an analytics event marking the hardware step detector as
        // disabled.
        UsageEvent ev = EventFactory.createSensorConfigurationUsageEvent(
            EventFactory.SensorConfiguration.HARDWARE_STEP_DETECTOR, EventAction.DISABLED);
        GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER).reportUsageEvent(
            ev);
    }

    @Override
    public void setListener(StepCounterCallback stepCounterCallback) {
        mCallback = stepCounterCallback;
    }

    private void startSensor() {
        DebugLog.time("START");
        mAccelerometer = new WakefulAccelerometer(mContext, TAG_STEP_COUNTER);
        mAccelerometer.start(this);
    }

    private void stopSensor() {
        DebugLog.d("STOP");
        mAccelerometer.stop();
        mTotalNumOfSteps = 0;
        mStartMillis = NO_TIMESTAMP;
    }

    @Override
    public void start() {
        // compareAndSet lets only one caller move from stopped to started, so a repeated start
        // does not open a second accelerometer.
        if (mIsStarted.compareAndSet(false, true)) {
            synchronized (this) {
                mInternalClock.reset();
                startSensor();
            }
        }
    }

    @Override
    public void stop() {
        if (mIsStarted.compareAndSet(true, false)) {
            synchronized (this) {
                stopSensor();
            }
        }
    }

    @Override
    public void sessionStart(UUID uuid) {
        mUuid = uuid;
    }

    @Override
    public Steps sessionEnd(UUID uuid) {
        final long startTime;
        if (mStartMillis != NO_TIMESTAMP) {
            startTime = mStartMillis;
        } else {
            // With no window begun yet, this makes the start one millisecond before the end time
            // taken on the next line.
            startTime = System.currentTimeMillis() - 1;
        }

        // The running total is read but not cleared, so the session result overlaps steps still
        // waiting to be posted.
        final Steps steps = new Steps(startTime, System.currentTimeMillis(), mTotalNumOfSteps);

        if (!CrazyStepsUtils.isNumberOfStepsNormal(steps)) {
            CrazyStepsUtils.reportCrazyStepsToAnalytics(
                mContext, steps, SoftwareStepCounter.class.getSimpleName());
            // An abnormal count is reported to analytics and replaced by a zero-step result over
            // the same span.
            return new Steps(startTime, System.currentTimeMillis(), 0);
        } else {
            return steps;
        }
    }

    @Override
    public void onWakefulSensorChanged(SensorEvent event) {
        // Scale input values to improve the precision of the algorithm
        final float x = event.values[0] * FACTOR;
        final float y = event.values[1] * FACTOR;
        final float z = event.values[2] * FACTOR;

        // Map sensor timestamps onto the system clock
        final long timeInNanos = mInternalClock.convert(event.timestamp);

        final SamplingRateConverter.SampleData sampledData =
                new SamplingRateConverter.SampleData(x, y, z, timeInNanos);

        // SamplingRateConverter resamples to sample rate 50 HZ
        mResampler.push(sampledData);
        // push adds to the head and pop takes from the tail, so samples reach the detector oldest
        // first; the loop drains every sample this event produced.
        while (!mResampler.isEmpty()) {
            SamplingRateConverter.SampleData data = mResampler.pop();
            if (data != null) {
                // Single-element arrays make each pass run the detector's filters on exactly one
                // sample. The detector returns null during its first second, and that return value
                // is not used here.
                mDetector.detectSteps(new float[] {
                    data.getX()
                }, new float[] {
                    data.getY()
                }, new float[] {
                    data.getZ()
                }, data.getTimestamp());
            }

            final int temp = mDetector.popNumberOfSteps();
            mTotalNumOfSteps = mTotalNumOfSteps + temp;
        }

        // Conversion truncates toward zero, dropping sub-millisecond precision.
        final long timeInMillis = TimeUnit.MILLISECONDS.convert(timeInNanos, TimeUnit.NANOSECONDS);
        // The first event only opens the window; no steps are reported for it.
        if (mStartMillis == NO_TIMESTAMP) {
            mStartMillis = timeInMillis;
        } else {
            final long elapsedMillis = timeInMillis - mStartMillis;
            // Example: window start 1,000 ms and an event at 61,005 ms give elapsed 60,005, which
            // is at least 60,000, so the window restarts at 61,005 and the posted interval covers
            // 1,000 to 61,005.
            if (elapsedMillis >= mInterval) {
                mStartMillis = timeInMillis;

                // An empty window still advances but posts nothing, and the total stays zero.
                if (mTotalNumOfSteps > 0) {
                    DebugLog.time(("STEP=" + mTotalNumOfSteps));
                    // Capture the interval values before they are reset below
                    final long intervalStartMillis = mStartMillis - elapsedMillis;
                    final int intervalSteps = mTotalNumOfSteps;
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Steps steps = new Steps(intervalStartMillis, timeInMillis,
                                    intervalSteps);
                            if (CrazyStepsUtils.isNumberOfStepsNormal(steps)) {
                                // Without a session UUID the callback receives 0 as the session
                                // key.
                                mCallback.onStepsChanged(steps, mUuid != null ? mUuid.hashCode() : 0);
                            } else {
                                CrazyStepsUtils.reportCrazyStepsToAnalytics(mContext, steps,
                                        SoftwareStepCounter.class.getSimpleName());
                            }
                        }
                    });
                    // Clearing after posting does not affect the runnable, which holds its own
                    // copy in intervalSteps.
                    mTotalNumOfSteps = 0;
                }
            }
        }
    }
}
