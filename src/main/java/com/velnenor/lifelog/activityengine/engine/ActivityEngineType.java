package com.velnenor.lifelog.activityengine.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.support.v4.util.Pair;

import com.velnenor.lifelog.activityengine.aelight.AeLightEngine;
import com.velnenor.lifelog.activityengine.engine.model.SensorManager;
import com.velnenor.lifelog.activityengine.engine.model.SensorManagerFactory;
import com.velnenor.lifelog.activityengine.google.GoogleActivityRecognitionClient;
import com.velnenor.lifelog.activityengine.sonyaev2.SonyActivityEngineV2Client;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the main class that can be used as an handler for Activity Engines. The purpose of
 * this class is to handle which engine to be used. All supported Activity Engines will be
 * implemented as an instance of {@link AbstractActivityEngine}.
 *
 */
public enum ActivityEngineType {
    /**
     * Indicates the Sony Activity Engine v2
     */
    SONY_AEV2,
    /**
     * Indicates the Google Play Services Activity Engine
     */
    GOOGLE,
    /**
     * Indicates the Sony Activity Engine Light
     */
    AE_LIGHT,
    /**
     * Indicates no engine due to Google is disabled and/or the hardware does not feature an
     * accelerometer.
     */
    NONE;

    public static final int NUMBER_OF_MIN_SECONDS_FOR_BATCH = 2;
    public static final int MOST_COMMON_SAMPLE_RATE = 50;
    /**
     * 2 s x 50 Hz = 100 events; the accelerometer FIFO must hold more than 100 for Aev2 to be
     * preferred.
     */
    public static final int REQUIRED_FIFO_SIZE = NUMBER_OF_MIN_SECONDS_FOR_BATCH *
            MOST_COMMON_SAMPLE_RATE;

    /**
     * Determines which ActivityEngineType to use given the available sensors in the hardware.
     * The choice is made according to the table below.
     * +----------------------------------------+
     * | buffer \ step |    yes    |     no     |
     * |----------------------------------------|
     * |  > 100 sensor | Aev2 step |   Aev2     |
     * | <= 100 sensor | AeLight   | No engine  |
     * +----------------------------------------+
     *
     * @param context The context
     * @param google  True if the GoogleActivity service should be added as a secondary engine
     * @return An array of supported ActivityEngineType and the preferred engine
     */
    public static Pair<ActivityEngineType[], ActivityEngineType> getSupportedEngineTypes(
            Context context, boolean google) {

        SensorManager sensorManager = SensorManagerFactory.createNewSensorManager(
                context, SensorManagerFactory.SensorManagerType.DEFAULT);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        boolean isSafeBuffer;
        if (accelerometer != null) {
            // getFifoMaxEventCount() is 0 for a sensor without batching, which counts as not safe.
            isSafeBuffer = accelerometer.getFifoMaxEventCount() > REQUIRED_FIFO_SIZE;
        } else {
            isSafeBuffer = false;
        }
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        boolean isPervasiveStep = stepCounter != null;

        ActivityEngineType preferred;
        List<ActivityEngineType> engineTypeList = new ArrayList<>();
        // NONE is always listed first, then GOOGLE if requested, then engines chosen from the
        // sensors.
        engineTypeList.add(NONE);
        if (google) {
            engineTypeList.add(GOOGLE);
        }

        // With an accelerometer SONY_AEV2 is always listed, even when it is not the preferred
        // engine.
        if (accelerometer != null) {
            if (isSafeBuffer) { // Case with high security of active scheduler => Aev2 always.
                preferred = SONY_AEV2;
                engineTypeList.add(SONY_AEV2);
                if (isPervasiveStep) {
                    engineTypeList.add(AE_LIGHT);
                }
            } else {
                if (isPervasiveStep) { // Low security+ Pervasive step => AeLight always
                    preferred = AE_LIGHT;
                    engineTypeList.add(SONY_AEV2);
                    engineTypeList.add(AE_LIGHT);
                } else { // Low security + no pervasive step => none.
                    preferred = NONE;
                    engineTypeList.add(SONY_AEV2);
                }
            }
        } else {
            // Without an accelerometer only AE_LIGHT can be listed, and only with a step counter.
            if (isPervasiveStep) { // No accelerometer => step only
                preferred = AE_LIGHT;
                engineTypeList.add(AE_LIGHT);
            } else { // none case
                preferred = NONE;
            }
        }
        return new Pair<>(
                engineTypeList.toArray(new ActivityEngineType[engineTypeList.size()]), preferred);
    }

    /**
     * @param context            the application context.
     * @param activityEngineType the type of engine that is being used.
     * @return A raw instance of {@link AbstractActivityEngine}.
     */
    public static AbstractActivityEngine createFromType(
            Context context, ActivityEngineType activityEngineType) {
        // NONE returns null, so callers must handle a missing engine.
        AbstractActivityEngine activityEngine = null;
        switch (activityEngineType) {
            case AE_LIGHT:
                activityEngine = AeLightEngine.getInstance(context);
                break;
            case SONY_AEV2:
                activityEngine = SonyActivityEngineV2Client.getInstance(context);
                break;
            case GOOGLE:
                activityEngine = GoogleActivityRecognitionClient.getInstance(context);
                break;
            case NONE:
                break;
            default:
                // Only reached by a constant not listed above.
                activityEngine = SonyActivityEngineV2Client.getInstance(context);
                break;
        }
        return activityEngine;
    }
}
