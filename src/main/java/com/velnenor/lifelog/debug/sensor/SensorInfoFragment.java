/*
 * Shows every device sensor as text below four debug rows: the last significant-motion trigger
 * event, whether significant motion is supported, a row that arms or disarms a one-shot trigger,
 * and a frequency-checker launcher. onCreate looks up the significant-motion sensor that
 * onViewCreated uses to decide whether the arm row is clickable. mIsRegistred is shared by the
 * click handler, the trigger callback and onDestroy, so that a pending request is known and can be
 * cancelled.
 */
package com.velnenor.lifelog.debug.sensor;

import android.app.ListFragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetectorFactory;
import com.velnenor.lifelog.logger.debug.DebugUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is a list fragment used to display available sensors.
 */
public class SensorInfoFragment extends ListFragment {

    /**
     * True while a trigger request is pending. It is set on register, cleared on cancel or when
     * the trigger fires, and checked in onDestroy.
     */
    private final AtomicBoolean mIsRegistred = new AtomicBoolean(false);
    private TextView mRegisterListenerView;
    private TextView mTriggerSensorEventView;
    private TextView mFrequencyCheckerView;

    private SensorManager mSensorManager;
    private Sensor mSignificantMotionSensor;
    private final TriggerEventListener mTriggerEventListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            // A trigger sensor fires once and is then disarmed, so the flag is cleared and the row
            // again offers to register.
            mIsRegistred.set(false);
            // The views are assigned only in onViewCreated, so these checks cover a callback that
            // arrives while they are still unset.
            if (mTriggerSensorEventView != null) {
                mTriggerSensorEventView.setText(
                        "Sensor : " + event.sensor + " Timestamp : " + event.timestamp);
            }
            if (mRegisterListenerView != null) {
                mRegisterListenerView.setText("Click to register significant listener");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The one-argument constructor lists all sensors and shows no toggle rows.
        setListAdapter(new SensorInfoAdapter(getActivity()));
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without the sensor; onViewCreated and onDestroy both check for that.
        mSignificantMotionSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.debug_textviews_and_listview, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mTriggerSensorEventView = (TextView) view.findViewById(R.id.debug_textview0);
        mTriggerSensorEventView.setText("<No trigger event>");
        mTriggerSensorEventView.setVisibility(View.VISIBLE);

        // The label reports the support check from MotionDetectorFactory, which is separate from
        // the mSignificantMotionSensor lookup that decides whether the row below is clickable.
        boolean isSignificantUsed = MotionDetectorFactory.isSignificantMotionSensorSupported(getActivity());
        TextView significantView = (TextView) view.findViewById(R.id.debug_textview1);
        significantView.setVisibility(View.VISIBLE);
        significantView.setText("Is significant motion sensor detected ? " + isSignificantUsed);

        mRegisterListenerView = (TextView) view.findViewById(R.id.debug_textview2);
        mRegisterListenerView.setVisibility(View.VISIBLE);
        if (mSignificantMotionSensor != null) {
            mRegisterListenerView.setText("Click to register significant listener");
            mRegisterListenerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks alternate between cancelling and requesting the trigger, and the
                    // label always describes what the next click will do.
                    if (mIsRegistred.get()) {
                        mRegisterListenerView.setText("Click to register significant listener");
                        mSensorManager.cancelTriggerSensor(mTriggerEventListener, mSignificantMotionSensor);
                        mIsRegistred.set(false);
                    } else {
                        mRegisterListenerView.setText("Click to unregister significant listener");
                        mSensorManager.requestTriggerSensor(mTriggerEventListener, mSignificantMotionSensor);
                        if (mTriggerSensorEventView != null) {
                            // Clears the previous event so that any event shown belongs to the
                            // current request.
                            mTriggerSensorEventView.setText("<No trigger event>");
                        }
                        mIsRegistred.set(true);
                    }
                }
            });
        } else {
            mRegisterListenerView.setText("No Significant motion sensor found");
        }
        mFrequencyCheckerView = (TextView) view.findViewById(R.id.debug_textview3);
        mFrequencyCheckerView.setText("Trigger frequency checker");
        mFrequencyCheckerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checker receives the row's own view, alongside the context of the fragment's
                // root view.
                DebugUtils.runFrequencyChecker(view.getContext(), mFrequencyCheckerView);
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel a still pending trigger request
        if (mIsRegistred.get() && mSignificantMotionSensor != null) {
            mSensorManager.cancelTriggerSensor(mTriggerEventListener, mSignificantMotionSensor);
        }
    }
}
