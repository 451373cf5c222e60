/*
 * Receives data items changed by the phone app and dispatches on each item's path. Phone details,
 * the user profile and goals are copied into WearSharedPreferencesHelper, while other paths start,
 * stop or flush WearManagerService. Paths are matched by prefix in a fixed order, so the first
 * matching branch wins; the debug running-threshold path must match exactly. Deleted data items
 * and unknown paths are ignored.
 */
package com.velnenor.lifelog.wear;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.wear.utils.WearSharedPreferencesHelper;
import com.velnenor.lifelog.wear.utils.WearUtils;

import java.util.List;

/**
 * Handles event sent from phone app.
 */
public class WearListenerService extends WearableListenerService {
    /*Tag for logging*/
    private static final String TAG = "Wear: " + WearListenerService.class.getSimpleName();

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // Takes frozen copies of the events so the list stays usable independently of the buffer
        // the callback received.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        for (DataEvent evt : events) {
            // Only changed items are handled; a deleted item produces no action.
            if (evt.getType() == DataEvent.TYPE_CHANGED) {
                Uri uri = evt.getDataItem().getUri();

                final String path = uri.getPath();
                // Phone details are saved before the service is started, so a newly created
                // WearManagerService reads them in onCreate when building the phone SourceInfo.
                if (path.startsWith("/lifelog/phone_info_micro_app")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(evt.getDataItem());

                    String phoneOperatorName = dataMapItem.getDataMap().getString(
                            "phone_operator_name");
                    String phoneModel = dataMapItem.getDataMap().getString("phone_model");
                    String phoneIdentity = dataMapItem.getDataMap().getString(
                            "phone_identity");
                    String manufacturerName = dataMapItem.getDataMap().getString(
                            "phone_manufacturer");

                    //save it to shared preference
                    WearSharedPreferencesHelper.setPhoneOperatorName(this, phoneOperatorName);
                    WearSharedPreferencesHelper.setPhoneModel(this, phoneModel);
                    WearSharedPreferencesHelper.setPhoneIdentity(this, phoneIdentity);
                    WearSharedPreferencesHelper.setPhoneManufacturerName(this, manufacturerName);

                    //start the WearManagerService
                    WearUtils.startServiceWithExceptionHandling(getApplicationContext(),
                            new Intent(getApplicationContext(), WearManagerService.class));

                } else if (path.startsWith("/lifelog/stop_micro_app")) {
                    Intent serviceIntent = new Intent(this, WearManagerService.class);
                    // The flag is written before stopping so that any later onStartCommand of
                    // WearManagerService reads false and stops the service again instead of
                    // continuing.
                    WearSharedPreferencesHelper.setShouldServiceRun(getApplicationContext(), false);
                    WearUtils.stopServiceWithExceptionHandling(this, serviceIntent);

                } else if (path.startsWith("/lifelog/request_flush")) {
                    // WearManagerService.onStartCommand checks for this action; while the service
                    // should run, it ends the current session and sends the collected sessions to
                    // the phone. Setting the package keeps the implicit intent within this app.
                    Intent serviceIntent = new Intent(
                            "com.velnenor.lifelog.wear.intent.action.SEND_DATA_TO_HOST");
                    serviceIntent.setPackage(getPackageName());
                    WearUtils.startServiceWithExceptionHandling(this, serviceIntent);

                } else if (path.startsWith("/lifelog/user_profile_data")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(evt.getDataItem());

                    // Weight and running stride length feed the calorie and distance figures in
                    // WearManagerService's running notification; stride is divided by 100 there to
                    // give metres.
                    int weight = dataMapItem.getDataMap().getInt("user_profile_weight");
                    int runningStrideLength = dataMapItem.getDataMap().getInt(
                            "user_profile_running_stride_length");
                    int unitSystem = dataMapItem.getDataMap().getInt(
                            "key_user_profile_unit_system");

                    // The raw int unit system is converted to the UserProfileContract enum before
                    // being stored.
                    UserProfileContract.UnitSystem unitSystemEnum =
                            UserProfileContract.UnitSystem.fromValue(unitSystem);
                    // Set the user's weight and running stride length
                    WearSharedPreferencesHelper.setUserWeight(this, weight);
                    WearSharedPreferencesHelper.setUserRunningStrideLength(this, runningStrideLength);
                    WearSharedPreferencesHelper.setUnitSystem(this, unitSystemEnum);

                } else if (path.startsWith("/lifelog/goal_to_micro_app")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(evt.getDataItem());

                    // Each goal is stored as soon as it is read. A nonzero running goal is what
                    // lets WearManagerService show the running notification.
                    int stepsGoal = dataMapItem.getDataMap().getInt(
                            "key_physical_data_steps_goal");
                    WearSharedPreferencesHelper.setStepsGoal(this, stepsGoal);
                    int walkingGoal = dataMapItem.getDataMap().getInt(
                            "key_physical_data_walking_goal");
                    WearSharedPreferencesHelper.setWalkingGoal(this, walkingGoal);
                    int runningGoal = dataMapItem.getDataMap().getInt(
                            "user_running_goal");
                    WearSharedPreferencesHelper.setRunningGoal(this, runningGoal);
                } else if ("/lifelog/debug_set_running_threshold".equals(path)) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(evt.getDataItem());
                    // Sets the steps-per-minute rate at or above which WearManagerService
                    // classifies a step interval as running.
                    int runningThreshold = dataMapItem.getDataMap().getInt(
                            "key_running_threshold");
                    WearSharedPreferencesHelper.setRunningThreshold(getApplicationContext(),
                            runningThreshold);
                }
            }
        }
    }
}
