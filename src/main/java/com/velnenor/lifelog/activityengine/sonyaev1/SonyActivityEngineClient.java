/*
 * Feeds accelerometer samples into the LCLib recognition library and turns its results into
 * activity reports for the base engine. Only one instance is built, lazily, through getInstance.
 * onStart initializes and prepares LCLib before starting the wakeful accelerometer, so samples
 * pushed in onWakefulSensorChanged reach a ready library. onStop undoes these steps in reverse
 * order. LCLib reports back through onLCLib__LCChanged, where PhysicalActivityUtils decodes the
 * packed activity int and the timestamp is converted from seconds to milliseconds.
 */
package com.velnenor.lifelog.activityengine.sonyaev1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorEvent;

import com.velnenor.lifelog.activityengine.engine.AbstractActivityEngine;
import com.velnenor.lifelog.activityengine.engine.accelerometer.WakefulAccelerometer;
import com.velnenor.lifelog.activityrecognition.LCLib;
import com.velnenor.lifelog.activityrecognition.LCLibListener;
import com.velnenor.lifelog.activityrecognition.LCResult;
import com.velnenor.lifelog.activityrecognition.LCSensorEvent;

import java.util.concurrent.TimeUnit;

/**
 * The Sony Activity Engine connects to the Activity Engine provided by Sony's IP
 * for physical activity recognition.
 *
 */
public class SonyActivityEngineClient extends AbstractActivityEngine
        implements LCLibListener, WakefulAccelerometer.WakefulSensorListener {

    public static final String SONY_ENGINE_NAME = "SONY_LibAM";

    /**
     * Process-wide singleton, assigned only inside getInstance under the class lock.
     */
    @SuppressLint("StaticFieldLeak")
    private static SonyActivityEngineClient sInstance = null;
    private final LCLib mLCLib = new LCLib(this);
    private final static String TAG = SonyActivityEngineClient.class.getSimpleName();
    private final WakefulAccelerometer mWakefulAccelerometer;

    /**
     * Locking on the class lets concurrent first calls build one instance; the context passed by
     * any later call is ignored.
     */
    public static SonyActivityEngineClient getInstance(Context context) {
        synchronized (SonyActivityEngineClient.class) {
            if (sInstance == null) {
                sInstance = new SonyActivityEngineClient(context);
            }
        }
        return sInstance;
    }

    private SonyActivityEngineClient(final Context context) {
        super(context, SONY_ENGINE_NAME);

        mWakefulAccelerometer = new WakefulAccelerometer(context, SONY_ENGINE_NAME);
    }

    @Override
    public boolean onStart() {
        mLCLib.initializeLib();
        mLCLib.prepare();

        mWakefulAccelerometer.start(this);

        return true;
    }

    @Override
    public void onStop() {
        // Stopping the sensor first means no more samples reach LCLib while it is reset and
        // finalized.
        mWakefulAccelerometer.stop();
        mLCLib.reset();
        mLCLib.finalizeLib();
    }


    @Override
    public void onLCLib__LCChanged(int user, LCResult lcResult) {
        int activityResults = lcResult.getActivity();
        // The cast drops the fraction of the double seconds, so 12.9 s becomes 12000 ms.
        long timeSeconds = (long) lcResult.getTimestamp();
        long timeMillis = TimeUnit.SECONDS.toMillis(timeSeconds);
        activityDetected(PhysicalActivityUtils.extractResult(activityResults), timeMillis);
    }

    @Override
    public void onWakefulSensorChanged(SensorEvent event) {
        LCSensorEvent lcEvent = new LCSensorEvent();
        lcEvent.setValue(event.values);
        lcEvent.setType(event.sensor.getType());
        lcEvent.setTimestamp(event.timestamp);

        mLCLib.PushSensor(lcEvent);
    }

    @Override
    public void onMessageDelayed() {
        if (mMessageDelayedListener != null) {
            mMessageDelayedListener.onMessageDelayed();
        }
    }
}
