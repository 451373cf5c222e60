/*
 * Turns hardware step-counter readings into activity types and reports them through the base
 * engine. getInstance creates one shared engine. onStart registers it as listener of a
 * HardwareStepCounter and opens a session, or shows a toast and returns false when the device has
 * no step-counter sensor. Step callbacks, and the closing session in onStop, go through
 * onStepsChanged. It classifies spans of up to three minutes by cadence and hands the result to
 * activityDetected with the span's start time.
 */
package com.velnenor.lifelog.activityengine.aelight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Toast;

import com.velnenor.lifelog.activityengine.engine.AbstractActivityEngine;
import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounter;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.activityengine.stepdetector.hardware.HardwareStepCounter;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * ActivityEngine that uses step counter to track movements and then translate them into activity.
 */
public class AeLightEngine extends AbstractActivityEngine implements StepCounterCallback {

    private static final String TAG = "Lifelog." + AeLightEngine.class.getSimpleName();

    private static final String AE_LIGHT_NAME = "AE_LIGHT";

    @SuppressLint("StaticFieldLeak")
    private static AeLightEngine sInstance = null;

    private StepCounter mStepCounter;
    private final Context mContext;

    /**
     * Random per process and shared by sessionStart and sessionEnd, so both calls address the same
     * session; its hashCode serves as the callback id in onStop.
     */
    private static final UUID sUUID = UUID.randomUUID();

    private static final int MIN_STEPS_PER_MINUTE_FOR_RUN = 150;

    private static final int MIN_STEPS_PER_MINUTE_FOR_WALK = 40;

    private static final int MAX_STEP_COUNT_PER_MINUTE = 300;

    private static final int MIN_SECONDS_FOR_DETERMINE_ACTIVITY = 30;

    private AeLightEngine(Context context) {
        super(context, AE_LIGHT_NAME);
        mContext = context;
    }

    /**
     * Get an instance of this engine
     * @param context
     */
    public synchronized static AbstractActivityEngine getInstance(Context context) {
        // Only the first caller's context is kept; later calls return the existing engine and
        // ignore their argument.
        if (sInstance == null) {
            sInstance = new AeLightEngine(context);
        }
        return sInstance;
    }

    @Override
    protected boolean onStart() {
        boolean success = false;
        // The sensor check must come before creating the counter, so devices without the hardware
        // get no listener or session.
        SensorManager sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor != null) {
            mStepCounter = new HardwareStepCounter(mContext, AE_LIGHT_NAME);
            mStepCounter.setListener(this);
            mStepCounter.start();
            mStepCounter.sessionStart(sUUID);
            success = true;
        } else {
            Toast.makeText(mContext, "Device does not support Hardware step counter", Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    @Override
    protected void onStop() {
        if (mStepCounter != null) {
            Steps steps = mStepCounter.sessionEnd(sUUID);
            // The closing session's steps are fed through the normal callback before stopping, so
            // they are classified like any other span.
            onStepsChanged(steps, sUUID.hashCode());
            mStepCounter.stop();
        }
    }

    /**
     * Receives the steps callback.
     *
     * @param steps        the sum of the steps
     * @param uuidHashcode the hashcode of the unique id associated with the steps
     */
    @Override
    public void onStepsChanged(Steps steps, int uuidHashcode) {
        long duration = steps.getEndTime() - steps.getStartTime();
        if (duration <= TimeUnit.MINUTES.toMillis(3)) {
            // Step periods longer than 3 minutes are not reported as an activity.
            ActivityType activityType = translateActivityTypeFromSteps(steps);
            ActivityResult result = new ActivityResult(activityType);
            activityDetected(result, steps.getStartTime());
        }
    }

    /**
     * Returns IGNORED for null steps or spans of one second or less, and STILL for spans under 30
     * seconds. Otherwise the rounded steps per minute decide the type: 90 steps over 45 s is 0.75
     * min, giving 120 per minute and WALK; 20 steps over 60 s stays STILL.
     */
    public static ActivityType translateActivityTypeFromSteps(Steps steps) {
        ActivityType activityType = ActivityType.IGNORED;
        if (steps != null) {
            long durationInMillis = steps.getEndTime() - steps.getStartTime();
            if (durationInMillis > TimeUnit.SECONDS.toMillis(1)) {
                activityType = ActivityType.STILL;
                if (durationInMillis >= TimeUnit.SECONDS.toMillis(MIN_SECONDS_FOR_DETERMINE_ACTIVITY)) {
                    int nbrSteps = steps.getNumberOfSteps();
                    float durationInMinutes = ((float)durationInMillis / TimeUnit.MINUTES.toMillis(1));
                    int nbrStepsPerMin = Math.round(nbrSteps / durationInMinutes);
                    // Cadences above 300 per minute yield IGNORED, while exactly 300 still counts
                    // as RUN.
                    if (nbrStepsPerMin > MAX_STEP_COUNT_PER_MINUTE) {
                        activityType = ActivityType.IGNORED;
                    } else {
                        if (nbrStepsPerMin >= MIN_STEPS_PER_MINUTE_FOR_WALK) {
                            activityType = ActivityType.WALK;
                        }
                        // Checked after the walk threshold so that any cadence of 150 or more ends
                        // as RUN, overriding WALK.
                        if (nbrStepsPerMin >= MIN_STEPS_PER_MINUTE_FOR_RUN) {
                            activityType = ActivityType.RUN;
                        }
                    }
                }
            }
        }
        return activityType;
    }
}
