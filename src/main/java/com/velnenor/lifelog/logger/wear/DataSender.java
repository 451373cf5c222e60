package com.velnenor.lifelog.logger.wear;

import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_PHONE_IDENTITY;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_PHONE_MANUFACTURER_NAME;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_PHONE_MODEL;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_PHONE_OPERATOR_NAME;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_PHYSICAL_DATA_RUNNING_GOAL;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_SESSION;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_SESSIONS;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_SOURCE_INFO;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_TRIGGER_TIME;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH_UNIT;
import static com.velnenor.lifelog.logger.wear.WearConstants.KEY_USER_PROFILE_WEIGHT;
import static com.velnenor.lifelog.logger.wear.WearConstants.PATH_PHYSICAL_DATA_TO_WEAR;
import static com.velnenor.lifelog.logger.wear.WearConstants.PATH_RETRIEVE_DATA;
import static com.velnenor.lifelog.logger.wear.WearConstants.PATH_SESSIONS;
import static com.velnenor.lifelog.logger.wear.WearConstants.PATH_STOP_MICRO_APP_DATA;
import static com.velnenor.lifelog.logger.wear.WearConstants.PATH_TRIGGER_MICRO_APP_DATA;
import static com.velnenor.lifelog.logger.wear.WearConstants.PATH_USER_PROFILE_DATA;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Each send builds its own GoogleApiClient, connects it, puts one data item and reports the
 * outcome to an optional listener.
 */
public class DataSender {

    private final Context mContext;

    public DataSender(Context context) {
        mContext = context;
    }

    /**
     * Sends the user profile, along with the action to trigger micro app, to the Wear side.
     * @param weight the weight to send.
     * @param runningStrideLength the running stride length to send.
     * @param runningStrideLengthUnit the unit of the running stride length.
     * @param dataSendListener optional listener that will be called when data has been sent.
     */
    public void sendTriggerData(int weight, String runningStrideLength,
            int runningStrideLengthUnit, DataSendListener dataSendListener) {
        // The current time makes each trigger request differ from the stored data item. The
        // Wearable data layer only reports changed items to the receiving side, so this lets
        // repeated triggers with equal profile values get through.
        final PutDataMapRequest putDataMapReq = PutDataMapRequest.create(PATH_TRIGGER_MICRO_APP_DATA);
        putDataMapReq.getDataMap().putLong(KEY_TRIGGER_TIME, System.currentTimeMillis());
        // This is the same map the trigger time was just written to.
        final DataMap dataMap = putDataMapReq.getDataMap();
        dataMap.putInt(KEY_USER_PROFILE_WEIGHT, weight);
        dataMap.putString(KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH, runningStrideLength);
        dataMap.putInt(KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH_UNIT, runningStrideLengthUnit);
        // Phone identity fields go with the trigger so the Wear side knows which phone sent it.
        SourceInfo phoneSource = SourceInfo.newPhoneSourceInfo();
        dataMap.putString(KEY_PHONE_IDENTITY, phoneSource.getDeviceId());
        dataMap.putString(KEY_PHONE_MANUFACTURER_NAME, phoneSource.getManufacturerName());
        dataMap.putString(KEY_PHONE_MODEL, phoneSource.getDeviceName());
        dataMap.putString(KEY_PHONE_OPERATOR_NAME, phoneSource.getOperatorName());
        sendData(dataSendListener, putDataMapReq.asPutDataRequest());
    }

    /**
     * Sends a request to retrieve data back to the phone.
     * @param dataSendListener optional listener that will be called when data has been sent.
     */
    public void sendRetrieveDataRequest(DataSendListener dataSendListener) {
        final PutDataMapRequest putDataMapReq = PutDataMapRequest.create(PATH_RETRIEVE_DATA);
        // The timestamp is the only payload, and it keeps each request distinct from the previous
        // one.
        putDataMapReq.getDataMap().putLong(KEY_TRIGGER_TIME, System.currentTimeMillis());
        sendData(dataSendListener, putDataMapReq.asPutDataRequest());
    }

    /**
     * Sends the data used to stop the microapp on the Wear side.
     * @param dataSendListener optional listener that will be called when data has been sent.
     */
    public void sendStopMicroApp(DataSendListener dataSendListener) {
        final PutDataMapRequest putDataMapReq = PutDataMapRequest.create(PATH_STOP_MICRO_APP_DATA);
        putDataMapReq.getDataMap().putLong(KEY_TRIGGER_TIME, System.currentTimeMillis());
        sendData(dataSendListener, putDataMapReq.asPutDataRequest());
    }

    /**
     * Sends the user profile settings to the wear device.
     * @param weight the weight to send.
     * @param runningStrideLength the running stride length to send.
     * @param runningStrideLengthUnit the unit of the running stride length.
     * @param dataSendListener optional listener that will be called when data has been sent.
     */
    public void sendProfileData(int weight, String runningStrideLength,
            int runningStrideLengthUnit, DataSendListener dataSendListener) {
        // This request carries no trigger time, so the item's content depends only on the three
        // profile values.
        final PutDataMapRequest putDataMapReq = PutDataMapRequest.create(PATH_USER_PROFILE_DATA);
        final DataMap dataMap = putDataMapReq.getDataMap();
        dataMap.putInt(KEY_USER_PROFILE_WEIGHT, weight);
        dataMap.putString(KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH, runningStrideLength);
        dataMap.putInt(KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH_UNIT, runningStrideLengthUnit);
        sendData(dataSendListener, putDataMapReq.asPutDataRequest());
    }

    /**
     * Sends the running goal settings to the wear device.
     * @param runningGoal the value of the running goal.
     * @param dataSendListener optional listener that will be called when data has been sent.
     */
    public void sendRunningGoalData(int runningGoal, DataSendListener dataSendListener) {
        final PutDataMapRequest putDataMapReq = PutDataMapRequest.create(PATH_PHYSICAL_DATA_TO_WEAR);
        // The timestamp keeps a repeated, unchanged goal distinct from the stored item.
        putDataMapReq.getDataMap().putLong(KEY_TRIGGER_TIME, System.currentTimeMillis());
        putDataMapReq.getDataMap().putInt(KEY_PHYSICAL_DATA_RUNNING_GOAL, runningGoal);
        sendData(dataSendListener, putDataMapReq.asPutDataRequest());
    }

    protected final void sendData(
            final DataSendListener dataSendListener,
            final PutDataRequest putDataRequest) {
        // A new client per call means concurrent sends use independent connections.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Wearable.API)
                .build();

        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // putDataItem is only issued once the connection is up. The result
                        // callback fires after the data layer has accepted or rejected the item.
                        Wearable.DataApi.putDataItem(googleApiClient, putDataRequest).setResultCallback(
                                new ResultCallback<DataApi.DataItemResult>() {
                                    @Override
                                    public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                                        if (dataSendListener != null) {
                                            dataSendListener.onDataSent(dataItemResult.getStatus().isSuccess());
                                        }
                                        // Disconnects only after the result, so the put is not cut
                                        // off mid-request.
                                        googleApiClient.disconnect();
                                    }
                                });
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        if (dataSendListener != null) {
                            dataSendListener.onDataSent(false);
                        }
                    }
                }
        );

        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                // A failed connection is reported as a failed send, and the data item is never
                // put.
                if (dataSendListener != null) {
                    dataSendListener.onDataSent(false);
                }
            }
        });
        // connect() is asynchronous. This method returns before any callback fires.
        googleApiClient.connect();
    }

    /**
     * Returns a list that is never null. It is empty when the item's path does not contain
     * PATH_SESSIONS.
     */
    public static List<SessionStringHolder> getSessionHolders(DataEvent event) {
        final Uri uri = event.getDataItem().getUri();
        final String path = uri.getPath();
        final List<SessionStringHolder> sessionHolders = new ArrayList<>();
        // A substring match, so any path that embeds PATH_SESSIONS is accepted.
        if (path != null && path.contains(PATH_SESSIONS)) {
            final DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
            final ArrayList<DataMap> dataMaps = dataMapItem.getDataMap().getDataMapArrayList(KEY_SESSIONS);
            for (DataMap dataMap : dataMaps) {
                final String session = dataMap.getString(KEY_SESSION);
                final String sourceInfo = dataMap.getString(KEY_SOURCE_INFO);
                // One holder per map in KEY_SESSIONS, kept in array order.
                final SessionStringHolder holder = new SessionStringHolder(session, sourceInfo);
                sessionHolders.add(holder);
            }
        }
        return sessionHolders;
    }
}
