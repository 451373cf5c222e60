/*
 * Turns a list of sensor descriptions into flat text lines and shows them in a list, optionally
 * preceded by two checkable rows that toggle debug settings. Both constructors fill mData once
 * through createDataList, and the adapter never changes it afterwards. getCount and getView shift
 * positions by ADDITIONAL_ITEM_NUMBER so that the toggle rows, when shown, sit at positions 0 and
 * 1 ahead of the text lines. clickedPosition writes the same DebugUtils settings that getView
 * reads, so the list has to be redrawn after a click to show the new check state.
 */
package com.velnenor.lifelog.debug.sensor;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.logger.debug.DebugUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter class for displaying available sensors.
 */
public class SensorInfoAdapter extends BaseAdapter {
    /**
     * Number of toggle rows placed before the sensor lines; getCount adds it and getView shifts by
     * it, so both depend on this one value.
     */
    private static final int ADDITIONAL_ITEM_NUMBER = 2;
    /**
     * FIRST and SECOND are the switch cases for the engine toggle row and the session-logging row,
     * in both getView and clickedPosition.
     */
    private static final int FIRST = 0;
    private static final int SECOND = 1;
    /**
     * One display string per list row, so a single sensor spans several entries: separators,
     * property lines or an error line.
     */
    private final ArrayList<String> mData = new ArrayList<String>();
    private final Context mContext;
    private final boolean mShowDebugOptions;

    /**
     * Constructor of this class. Creates a data model for available sensors.
     *
     * @param context The context of the view using this adapter.
     */
    @TargetApi(21)
    public SensorInfoAdapter(Context context) {
        mContext = context;
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ALL returns every sensor on the device, and each one becomes a SensorInfo with a
        // non-null sensor, so this constructor never produces "could not find" lines.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        List<SensorInfo> sensorInfoList = new ArrayList<>();
        for (Sensor sensor : sensors) {
            sensorInfoList.add(new SensorInfo(sensor, sensor.getName()));
        }
        mShowDebugOptions = false;
        createDataList(sensorInfoList);
    }

    /**
     * Constructor of this class. Creates a data model for the provided SensorInfo list.
     *
     * @param context The context of the view using this adapter.
     * @param sensorInfoList available sensors and their information.
     */
    @TargetApi(21)
    public SensorInfoAdapter(Context context, List<SensorInfo> sensorInfoList, boolean showDebugOptions) {
        mContext = context;
        mShowDebugOptions = showDebugOptions;
        createDataList(sensorInfoList);
    }

    /**
     * A common method used to create a data model based on a list of SensorInfo.
     *
     * @param sensorInfoList a list of SensorInfo objects.
     */
    private void createDataList(List<SensorInfo> sensorInfoList) {
        // Each SensorInfo yields a separator followed by either property lines or one error line.
        // For example, two found sensors on API 21 or later give 2 × (1 + 6) = 14 entries, and a
        // missing sensor adds 2.
        for (SensorInfo sensorInfo : sensorInfoList) {
            mData.add("----------------------------");
            if (sensorInfo.mSensor != null) {
                mData.add(" getName : " + sensorInfo.mSensor.getName());
                mData.add(" getPower : " + sensorInfo.mSensor.getPower());
                mData.add(" getFifoMaxEventCount : " + sensorInfo.mSensor.getFifoMaxEventCount());
                mData.add(" getFifoReservedEventCount : " + sensorInfo.mSensor.getFifoReservedEventCount());
                // isWakeUpSensor and getStringType exist only from API 21, so older devices get 4
                // property lines per sensor instead of 6.
                if (Build.VERSION.SDK_INT >= 21) {
                    mData.add(" isWakeUpSensor : " + sensorInfo.mSensor.isWakeUpSensor());
                    mData.add(" getStringType : " + sensorInfo.mSensor.getStringType());
                }
            } else {
                // A null sensor means the caller's lookup failed, and mSensorName then carries the
                // requested type for the message.
                mData.add(" Could not find any sensor of type " + sensorInfo.mSensorName);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return mShowDebugOptions ? mData.size() + ADDITIONAL_ITEM_NUMBER
                : mData.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without debug options, the shift moves every position past FIRST and SECOND into
        // default, which subtracts it again. With debug options on, positions 0 and 1 are the
        // toggles and position 2 reads mData index 0.
        if (!mShowDebugOptions) {
            position += ADDITIONAL_ITEM_NUMBER;
        }

        switch (position) {
            case FIRST:
                // A recycled view may be a plain TextView from a text row that lacks the title
                // view, so the row layout is inflated again in that case.
                if (convertView == null || convertView.findViewById(R.id.list_item_row_title) == null) {
                    LayoutInflater vi = (LayoutInflater)
                            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.list_item_debug_details_row, parent, false);
                }
                CheckedTextView heuristicBox = (CheckedTextView) convertView
                        .findViewById(R.id.list_item_row_title);
                heuristicBox.setText("Use AE Light ?");
                // The box is checked only when the stored engine type string equals the name of
                // AE_LIGHT.
                heuristicBox.setChecked(ActivityEngineType.AE_LIGHT.name()
                        .equals(DebugUtils.getActivityEngineType(mContext)));
                break;
            case SECOND:
                if (convertView == null || convertView.findViewById(R.id.list_item_row_title) == null) {
                    LayoutInflater vi = (LayoutInflater)
                            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.list_item_debug_details_row, parent, false);
                }
                CheckedTextView button = (CheckedTextView) convertView
                        .findViewById(R.id.list_item_row_title);
                button.setText("Log sessions to file ?");
                button.setChecked(DebugUtils.shouldSaveSessionToFile(mContext));
                break;
            default:
                position -= ADDITIONAL_ITEM_NUMBER;
                if (convertView == null) {
                    convertView = new TextView(mContext);
                }
                ((TextView) convertView).setText(getItem(position).toString());
                break;
        }
        return convertView;
    }

    /**
     * Invoked when a user has clicked on a list item.
     *
     * @param position The position of the list item clicked on.
     */
    public void clickedPosition(int position) {
        switch (position) {
            case FIRST:
                // Clicking the first row toggles the engine: from AE_LIGHT back to SONY_AEV2,
                // otherwise towards AE_LIGHT.
                boolean alreadySetToAELight = ActivityEngineType.AE_LIGHT.name()
                        .equals(DebugUtils.getActivityEngineType(mContext));
                if (alreadySetToAELight) {
                    DebugUtils.switchActivityEngine(mContext, ActivityEngineType.SONY_AEV2);
                } else {
                    SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
                    // AE_LIGHT is chosen only when the device reports a hardware step counter;
                    // without one, a toast is shown and SONY_AEV2 is set instead.
                    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                    if (sensor != null) {
                        DebugUtils.switchActivityEngine(mContext, ActivityEngineType.AE_LIGHT);
                    } else {
                        Toast.makeText(mContext,
                                "Device does not support Hardware step counter, using "
                                        + ActivityEngineType.SONY_AEV2, Toast.LENGTH_SHORT).show();
                        DebugUtils.switchActivityEngine(mContext, ActivityEngineType.SONY_AEV2);
                    }
                }
                break;
            case SECOND:
                // Flips the stored session-logging flag that getView reads for the second row's
                // check mark.
                boolean value = DebugUtils.shouldSaveSessionToFile(mContext);
                DebugUtils.setSaveSessionToFile(mContext, !value);
                break;
            default:
                break;
        }
    }
}
