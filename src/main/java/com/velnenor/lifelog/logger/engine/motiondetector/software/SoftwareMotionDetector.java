package com.velnenor.lifelog.logger.engine.motiondetector.software;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.logger.analytics.CollectionKey;
import com.velnenor.lifelog.logger.analytics.EventLabel;
import com.velnenor.lifelog.logger.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.engine.motiondetector.MotionDetector;
import com.velnenor.lifelog.logger.engine.motiondetector.MotionDetectorListener;
import com.velnenor.lifelog.logger.engine.wakeful.DelegatingHandler;
import com.velnenor.lifelog.logger.engine.wakeful.WakefulReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An implementation of a MotionDetector.
 * <p>
 * This is the implementation for a device that does not have a significant motion
 * sensor. It samples the accelerometer for a few seconds and, if no motion was found,
 * checks again after an interval. This interval is 20 seconds.
 * This means that if motion occurs, it might take up to 20 seconds for motion to be
 * detected if at the moment when motion occurred, no motion was being checked.
 * </p>
 */
public class SoftwareMotionDetector extends DelegatingHandler implements MotionDetector {

    private static final String MOTION = "MOTION";

    /**
     * Milliseconds from the end of a still sample to the next sample, passed as the alarm eta.
     */
    private static final int ELAPSE_TIME_TO_NEXT_ALARM = 20000;

    /**
     * In seconds and converted with TimeUnit at postDelayed, so each sampling window lasts 5000
     * ms.
     */
    private static final int ELAPSE_TIME_TO_ACCEPT_MOTION = 5;

    /**
     * Set by requestTrigger and cleared by cancelTrigger. A window or alarm that ends after a
     * cancel does not evaluate or reschedule.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean(false);

    private final Context mContext;

    private final SensorManager mSensorManager;

    private final Sensor mSensor;

    private final AccelerometerSensorListener mEventListener;

    private final MotionDetectorListener mMotionDetectorListener;

    private final String mTag;

    private final PowerManager.WakeLock mWakeLock;

    /**
     * Creates a new instance of this class.
     *
     * @param context The context to use.
     * @param motionDetectorListener Event notification when motion is detected.
     * @param tag A name used to tag the wake lock and alarm registration.
     */
    public SoftwareMotionDetector(Context context,
            MotionDetectorListener motionDetectorListener, String tag) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mEventListener = new AccelerometerSensorListener(context);
        mMotionDetectorListener = motionDetectorListener;
        // For example, tag "Step count" gives "MOTIONStep_count". It is used as the alarm token
        // URI and in the wake lock name, so it must differ between detectors.
        mTag = MOTION + tag.replace(" ", "_");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag + "-softwaremotiondetector");
    }

    @Override
    public void requestTrigger() {
        // This must be set before sample(), which does nothing while it is false.
        mStarted.set(true);
        sample();
    }

    @Override
    public void cancelTrigger() {
        // getAndSet makes the unregistering happen once. A repeated cancel is a no-op.
        if (mStarted.getAndSet(false)) {
            WakefulReceiver.unregisterUpdate(mContext, mTag);
            mSensorManager.unregisterListener(mEventListener, mSensor);
        }
    }

    @Override
    public void onMessage(boolean wasDelayed) {
        // Reached when the alarm scheduled by a still sample fires. wasDelayed does not change the
        // behaviour.
        sample();
    }

    private void sample() {
        if (mStarted.get()) {
            // Each sample gets a new thread. Sensor events and the final evaluation both run in
            // order on this thread's looper.
            HandlerThread handlerThread =
                    new HandlerThread("SoftwareMotionDetector") {
                        @Override
                        protected void onLooperPrepared() {
                            super.onLooperPrepared();
                            // Keeps the CPU awake for the whole window. It is released at the end
                            // of the delayed runnable.
                            mWakeLock.acquire();
                            mSensorManager.registerListener(mEventListener, mSensor,
                                    SensorManager.SENSOR_DELAY_UI,
                                    new Handler(getLooper()));
                            new Handler(getLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Cancelling during the window skips evaluation; cancelTrigger
                                    // has already unregistered the listener.
                                    if (mStarted.get()) {
                                        mSensorManager.unregisterListener(mEventListener, mSensor);
                                        if (mEventListener.isMoving()) {
                                            // After reporting motion no alarm is scheduled, so
                                            // sampling stops until requestTrigger is called again.
                                            mMotionDetectorListener.onMotionDetected();
                                        } else {
                                            // With no motion, the next sample is scheduled 20 s
                                            // later and arrives through onMessage on this handler.
                                            WakefulReceiver.registerUpdate(mContext,
                                                    ELAPSE_TIME_TO_NEXT_ALARM,
                                                    SoftwareMotionDetector.this,
                                                    mTag);
                                        }
                                        // Empties the samples so the next window starts fresh,
                                        // with mSum kept in step with mVectors.
                                        mEventListener.clear();
                                    }
                                    // This is outside the mStarted check so every acquire in
                                    // onLooperPrepared is paired with a release.
                                    mWakeLock.release();
                                    quitSafely();
                                }
                            }, TimeUnit.SECONDS.toMillis(ELAPSE_TIME_TO_ACCEPT_MOTION));
                        }
                    };
            handlerThread.start();
        }
    }

    private static class AccelerometerSensorListener implements SensorEventListener {

        /**
         * With fewer than 10 samples the result is no motion. Four are dropped as outliers, which
         * leaves at least 6.
         */
        private static final int COUNT_SKIP_VECTORS = 10;

        /**
         * Variance of the acceleration magnitude in (m/s²)². Anything above this counts as motion.
         */
        private static final double THRESHOLD_NO_MOTION = 0.004;

        private List<Double> mVectors = new ArrayList<>();

        /**
         * Running total of every value in mVectors. isMoving relies on this to avoid summing
         * again.
         */
        private double mSum;

        private final boolean mShouldSendVarianceToGA;

        private final Context mContext;

        public AccelerometerSensorListener(Context context) {
            Object value = GoogleAnalyticsFactory.getManager(context,
                    AnalyticsAccountType.LOGGER).getCollectionValue(
                    CollectionKey.REPORT_SOFTWARE_MOTION_VARIANCE);
            // Only an exact Boolean.TRUE enables reporting. Null or any other value leaves it off.
            mShouldSendVarianceToGA = Boolean.TRUE.equals(value);
            mContext = context;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            // The magnitude includes gravity, about 9.8 at rest; only its spread over the window
            // matters.
            double vector = Math.sqrt(x * x + y * y + z * z);
            mSum += vector;
            mVectors.add(vector);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        private boolean isMoving() {
            // A sorted copy is used so mVectors keeps arrival order.
            List<Double> sortedVectors = new ArrayList<>(mVectors);
            Collections.sort(sortedVectors);
            final int size = sortedVectors.size();
            boolean motion;
            if (size < COUNT_SKIP_VECTORS) {
                motion = false;
            } else {
                // Drop the two highest and two lowest samples before computing the variance.
                Double maxOne = sortedVectors.get(size - 1);
                Double maxTwo = sortedVectors.get(size - 2);
                Double minOne = sortedVectors.get(0);
                Double minTwo = sortedVectors.get(1);
                // remove(Object) drops the first equal element. For [1.0, 1.0, ...], removing
                // minOne and minTwo removes both 1.0 values, so exactly four elements always go.
                sortedVectors.remove(maxOne);
                sortedVectors.remove(maxTwo);
                sortedVectors.remove(minOne);
                sortedVectors.remove(minTwo);
                int countOfVectors = sortedVectors.size();
                // mSum covers all of mVectors, so subtracting the dropped four leaves the sum of
                // the remaining values.
                double vectorsSkippedSum = maxOne + minOne + maxTwo + minTwo;
                double sumOfVectors = mSum - vectorsSkippedSum;
                // countOfVectors is at least 6 here, so there is no division by zero.
                double mean = sumOfVectors / countOfVectors;

                // Despite the name, this accumulates the sum of squared deviations.
                double stdDeviation = 0;
                for (double vector : sortedVectors) {
                    stdDeviation = stdDeviation + (vector - mean) * (vector - mean);
                }

                // Population variance. For example, 9.80, 9.81 and 9.79 give mean 9.80 and
                // variance about 0.000067, which is below 0.004, so the device counts as still.
                double variance = stdDeviation / countOfVectors;
                motion = variance > THRESHOLD_NO_MOTION;

                final int START_ACCEPTANCE_HOUR = 3;
                final int END_ACCEPTANCE_HOUR = 4;
                // Reports only while the hour is 3 or 4, that is 03:00 to 04:59 local time.
                if (mShouldSendVarianceToGA
                        && isPeriodWithInHoursOfDay(START_ACCEPTANCE_HOUR, END_ACCEPTANCE_HOUR)) {
                    Logger.toAnalytics(mContext,
                            EventLabel.SOFTWARE_MOTION_VARIANCE.name() + variance);
                }
            }
            return motion;
        }

        private void clear() {
            mVectors.clear();
            mSum = 0.0;
        }

        /**
         * Use this method to define a period of the day during when the code that minds this
         * period will be enabled. The period is inclusive so endHour is also enabled.
         * Hour: 0 - 24.
         *
         * @param startHour Start of the period of time as hour
         * @param endHour End of the period of time as hour.
         * @return true if now is inside the given hours of the day otherwise false.
         */
        private boolean isPeriodWithInHoursOfDay(int startHour, int endHour) {
            // End hours are inclusive, so (3, 4) covers every minute of hours 3 and 4.
            if (startHour < 0 || endHour > 24) {
                throw new IllegalArgumentException(
                        "Time period is not within 0 < = hour < = 24 : "
                                + startHour + " < = hour < = " + endHour);
            }
            if (startHour >= endHour) {
                throw new IllegalArgumentException("Time period is impossible");
            }
            // HOUR_OF_DAY is 0 to 23, so an endHour of 24 is never reached.
            final int currentHourOfDay = Calendar.getInstance(Locale.getDefault())
                    .get(Calendar.HOUR_OF_DAY);
            return currentHourOfDay >= startHour
                    && currentHourOfDay <= endHour;
        }
    }
}
