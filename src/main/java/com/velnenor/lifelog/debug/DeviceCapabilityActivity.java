/*
 * Lists a fixed set of three sensors (step counter, significant motion, accelerometer) in a
 * ListView built in code. SensorInfoAdapter renders each entry and is told which row was tapped.
 */
package com.velnenor.lifelog.debug;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velnenor.lifelog.debug.sensor.SensorInfo;
import com.velnenor.lifelog.debug.sensor.SensorInfoAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display the capabilities of sensors on this device.
 */
public class DeviceCapabilityActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // No layout resource is used: the list is created here and attached with addContentView,
        // filling the width and wrapping its height.
        ListView capabilityListView = new ListView(this);
        addContentView(capabilityListView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        List<SensorInfo> sensorList = new ArrayList<>();
        // getDefaultSensor returns null when the device has no sensor of the requested type, so an
        // entry may wrap null; the string passed with it is the label for that row.
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);

        //Routine to add sensors/capabilities to app
        sensorList.add(new SensorInfo(sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
            "TYPE_STEP_COUNTER"));
        sensorList.add(new SensorInfo(sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION),
            "TYPE_SIGNIFICANT_MOTION"));
        sensorList.add(new SensorInfo(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), "TYPE_ACCELEROMETER"));

        // The adapter is given the application context rather than this activity.
        final SensorInfoAdapter sensorInfoAdapter = new SensorInfoAdapter(getApplicationContext(),
            sensorList, true);

        capabilityListView.setAdapter(sensorInfoAdapter);
        capabilityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> sensorListView, View view, int index, long id) {
                // The adapter records the tapped row, and notifyDataSetChanged then makes the list
                // redraw so the change shows.
                sensorInfoAdapter.clickedPosition(index);
                sensorInfoAdapter.notifyDataSetChanged();
            }
        });
    }
}
