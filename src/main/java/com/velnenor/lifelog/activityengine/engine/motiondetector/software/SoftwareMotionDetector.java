/*
 * Detects motion by sampling the accelerometer in short bursts, for devices without a hardware
 * trigger. Each sample starts its own HandlerThread, which holds a partial wake lock and listens
 * for five seconds. It then unregisters and asks the listener whether the readings varied. On
 * motion it calls the MotionDetectorListener once; otherwise it sets a wakeful alarm 20 seconds
 * ahead, and that alarm comes back through onMessage to sample again. The mStarted flag gates each
 * step, so cancelTrigger stops the cycle.
 */
package com.velnenor.lifelog.activityengine.engine.motiondetector.software;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetector;
import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetectorListener;
import com.velnenor.lifelog.activityengine.engine.wakeful.DelegatingHandler;
import com.velnenor.lifelog.activityengine.engine.wakeful.WakefulReceiver;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Software implementation of MotionDetector.
 */
public class SoftwareMotionDetector extends DelegatingHandler implements MotionDetector {

    /**
     * Prefix for the alarm and wake lock tag.
     */
    private static final String MOTION = "MOTION";

    /**
     * Interval for idle sleep between samples of motion sensor.
     */
    private static final int ELAPSE_TIME_TO_NEXT_ALARM = 20 * 1000;

    /**
     * Time to accept variance from the motion sensor.
     */
    private static final int ELAPSE_TIME_TO_ACCEPT_MOTION = 5;

    /**
     * Set by requestTrigger and cleared by cancelTrigger. It is checked before a sample starts and
     * again when the window ends, so a cancel during the five seconds suppresses both the callback
     * and the next alarm.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean(false);

    private final MotionDetectorListener mMotionDetectorListener;

    private final AccelerometerSensorListener mEventListener;

    private final Sensor mSensor;

    private final Context mContext;

    private final PowerManager.WakeLock mWakeLock;

    private final SensorManager mSensorManager;

    private final String mTag;

    public SoftwareMotionDetector(Context context,
                                  MotionDetectorListener motionDetectorListener,
                                  String tag) {
        Logger.d(LogcatCategory.SENSOR, "Creating SoftwareMotionDetector");
        mContext = context;
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mEventListener = new AccelerometerSensorListener();
        mMotionDetectorListener = motionDetectorListener;
        // Spaces become underscores because the tag names the wake lock and is parsed as the URI
        // that identifies the alarm. Detectors with different sources therefore keep separate
        // alarms.
        mTag = MOTION + tag.replace(" ", "_");

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                mTag + "-softwaremotiondetector");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestTrigger() {

        Logger.d(LogcatCategory.SENSOR, "SoftwareMotionDetector requestTrigger");
        mStarted.set(true);
        sample();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelTrigger() {
        Logger.d(LogcatCategory.SENSOR, "SoftwareMotionDetector cancelTrigger");

        // getAndSet runs the cleanup only once, so a repeated cancel or a cancel before any
        // request does nothing.
        if (mStarted.getAndSet(false)) {
            WakefulReceiver.unregisterUpdate(mContext, mTag);
            mSensorManager.unregisterListener(mEventListener, mSensor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessage(boolean isDelayed) {
        // Reached when the alarm set in the listening window fires. The delayed flag is ignored
        // and a new burst starts.
        sample();
    }

    private void sample() {

        if (mStarted.get()) {

            Logger.d(LogcatCategory.SENSOR, "SoftwareMotionDetector sample");

            Thread thread = new HandlerThread("SoftwareMotionDetector") {
                @Override
                protected void onLooperPrepared() {
                    super.onLooperPrepared();
                    // Held for the whole listening window and released in the runnable below,
                    // after the window ends.
                    mWakeLock.acquire();

                    // Events are delivered on this thread's looper, so onSensorChanged and the
                    // delayed runnable run on the same thread and never touch mVectors at the same
                    // time.
                    mSensorManager.registerListener(mEventListener, mSensor,
                            SensorManager.SENSOR_DELAY_UI, new Handler(getLooper()));

                    new Handler(getLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If a cancel arrived during the window, the listener is already
                            // unregistered, so only the wake lock and thread cleanup below run.
                            if ( mStarted.get()) {
                                mSensorManager.unregisterListener(mEventListener, mSensor);
                                if (mEventListener.isMoving()) {

                                    Logger.d(LogcatCategory.SENSOR, "SoftwareMotionDetector moving");
                                    mMotionDetectorListener.onMotionDetected();

                                } else {

                                    WakefulReceiver.registerUpdate(mContext,
                                            ELAPSE_TIME_TO_NEXT_ALARM,
                                            SoftwareMotionDetector.this, mTag);
                                }
                                // Emptied so the next window's variance uses only its own
                                // readings.
                                mEventListener.clear();
                            }
                            mWakeLock.release();
                            // Each sample creates a new thread, so this one is ended after the
                            // window whether or not motion was found.
                            quitSafely();
                        }
                    }, TimeUnit.SECONDS.toMillis(ELAPSE_TIME_TO_ACCEPT_MOTION));
                }
            };
            thread.start();
        }
    }

    private static class AccelerometerSensorListener implements SensorEventListener {

        private static final float THRESHOLD_NO_MOTION = 0.1f;

        private static final int COUNT_SKIP_VECTORS = 10;

        private final List<Double> mVectors = new ArrayList<>();

        private double mSum;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            // Magnitude of the acceleration vector, which includes gravity. A phone lying flat
            // reading (0, 0, 9.81) gives 9.81.
            double vector = Math.sqrt((x*x) + (y*y) + (z*z));
            mSum += vector;
            mVectors.add(vector);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            // No implementation.
        }

        private boolean isMoving() {

            List<Double> list = new ArrayList<>(mVectors);
            Collections.sort(list);
            int size = list.size();

            // With fewer than ten readings in the window, there is too little data, and the result
            // is "not moving".
            if (size < COUNT_SKIP_VECTORS) {
                return false;
            }

            // The two largest and two smallest readings are set aside so single spikes do not
            // count as motion. With ten readings, six remain.
            Double biggest1 = list.get(size -1);
            Double biggest2 = list.get(size -2);
            Double smallest1 = list.get(0);
            Double smallest2 = list.get(1);

            list.remove(biggest1);
            list.remove(biggest2);
            list.remove(smallest1);
            list.remove(smallest2);

            int length = list.size();

            double suppressedSum = biggest1 + biggest2 + smallest1 + smallest2;
            // The mean of the kept readings comes from the running sum minus the four removed
            // values, rather than from summing the list again.
            double rest = mSum - suppressedSum;
            double avg = rest / length;

            double diffSum = 0;
            for (double value : list) {
                diffSum += (value - avg) * (value - avg);
            }

            // Variance of the kept readings against the threshold. For example, 9.8, 9.8, 9.8,
            // 10.4, 10.4, 10.4 have a mean of 10.1 and a variance of 0.09, so this counts as not
            // moving.
            return (diffSum / length) > THRESHOLD_NO_MOTION;
        }

        private void clear() {
            mVectors.clear();
            mSum = 0;
        }
    }
}
