/*
 * Builds Wearable Data Layer requests for phone info, flush and stop signals, user profile, goals
 * and session batches, and reports each outcome through a DataSendListener. Each send method
 * builds its own GoogleApiClient, registers callbacks and then calls connect(), so the put or
 * message happens later in onConnected and the listener is called from those callbacks, not before
 * the method returns. Session batches are nested as a list of DataMaps under one item on
 * PATH_SESSIONS, and getSessionHolders unpacks that same layout from an incoming DataEvent into
 * SessionStringHolder objects. A path counter kept in the "DataSender" SharedPreferences file is
 * the only mutable state shared across calls and instances.
 */
package com.velnenor.lifelog.activityengine.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.lifelog.activityengine.analytics.google.CharacterSetUtils;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class to help send data to host.
 */
public class DataSender {

    /**
     * Prefixes "Wear: " to the simple class name; used for the Log.e calls when a session is
     * dropped or a message fails.
     */
    private static final String TAG = "Wear: " + DataSender.class.getSimpleName();

    /**
     * Preference key under which getSessionDataPath persists the last session path number, so the
     * sequence continues across instances and process restarts.
     */
    private static final String KEY_PATH_COUNTER = "path_counter";

    /**
     * Used both to build every GoogleApiClient and to open the "DataSender" preferences file.
     */
    private final Context mContext;

    public DataSender(Context context) {
        mContext = context;
    }

    /**
     * Send phone info to Wear LifeLog app via Data Layer.
     *
     * @param sendListener listener to get notified if sent to host was successful or not
     */
    public void sendPhoneInfoToApp(DataSendListener sendListener) {
        // createWithAutoAppendedId appends a unique id to the path, so each call creates a new
        // data item instead of replacing the last one, and the receiver sees a change even when
        // the phone info is identical.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.
                createWithAutoAppendedId(WearConstants.PATH_PHONE_INFO_MICRO_APP);
        DataMap dataMap = putDataMapRequest.getDataMap();

        // Values are read from the phone's SourceInfo at call time and each is stored as a string
        // under its own key.
        SourceInfo sourceInfo = SourceInfo.newPhoneSourceInfo();

        dataMap.putString(WearConstants.KEY_PHONE_IDENTITY, sourceInfo.getDeviceId());
        dataMap.putString(WearConstants.KEY_PHONE_MANUFACTURER_NAME, sourceInfo.getManufacturerName());
        dataMap.putString(WearConstants.KEY_PHONE_MODEL, sourceInfo.getDeviceName());
        dataMap.putString(WearConstants.KEY_PHONE_OPERATOR_NAME, sourceInfo.getOperatorName());
        sendData(sendListener, putDataMapRequest.asPutDataRequest());
    }

    /**
     * Send a flush request to Wear LifeLog app via Data Layer.
     *
     * @param sendListener listener to get notified if sent to host was successful or not
     */
    public void sendFlushRequestToMicroApp(DataSendListener sendListener) {

        // The flush request carries an empty DataMap; the path alone is the signal, and the
        // auto-appended id keeps repeated requests distinct.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.
                createWithAutoAppendedId(WearConstants.PATH_REQUEST_FLUSH_FROM_MICRO_APP);
        sendData(sendListener, putDataMapRequest.asPutDataRequest());
    }

    /**
     * Sends STOP signal to Wear LifeLog.
     *
     * @param listener listener to get notified if sent to host was successful or not
     */
    public void sendStopMicroApp(DataSendListener listener) {
        // Like the flush request, no payload is added; only a unique item under the stop path is
        // put.
        PutDataMapRequest map = PutDataMapRequest.createWithAutoAppendedId(
                WearConstants.PATH_SEND_STOP_MICRO_APP);
        sendData(listener, map.asPutDataRequest());
    }

    /**
     * Send user profile data to Wear LifeLog app via Data Layer.
     *
     * @param weight  weight of the user
     * @param runningStrideLength running stride length of the user
     * @param unitSystem unit system
     * @param sendListener listener to get notified if sent to host was successful or not
     */
    public void sendUserProfileDataToMicroApp(final int weight,
                                              final int runningStrideLength,
                                              final int unitSystem,
                                              DataSendListener sendListener) {
        // The three ints are stored under fixed keys exactly as given; no range check happens
        // here.
        PutDataMapRequest map = PutDataMapRequest.createWithAutoAppendedId(
                WearConstants.PATH_SEND_USER_PROFILE_DATA_TO_MICRO_APP);
        DataMap dataMap = map.getDataMap();
        dataMap.putInt(WearConstants.KEY_USER_PROFILE_WEIGHT, weight);
        dataMap.putInt(WearConstants.KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH, runningStrideLength);
        dataMap.putInt(WearConstants.KEY_USER_PROFILE_UNIT_SYSTEM, unitSystem);
        sendData(sendListener, map.asPutDataRequest());
    }

    /**
     * Send goals settings from the user.
     *
     * @param stepGoal steps goal
     * @param walkingGoal walking goal
     * @param runningGoal running goal
     * @param sendListener listener to get notified if sent to host was successful or not
     */
    public void sendUsersGoalToMicroApp(final int stepGoal,
                                        final int walkingGoal,
                                        final int runningGoal,
                                        DataSendListener sendListener) {
        // getDataMap() returns the request's own map, so putting into it directly fills the
        // request that asPutDataRequest() converts below.
        PutDataMapRequest map = PutDataMapRequest.
                createWithAutoAppendedId(WearConstants.PATH_GOAL_DATA_TO_WEAR);

        map.getDataMap().putInt(WearConstants.KEY_PHYSICAL_DATA_STEPS_GOAL, stepGoal);
        map.getDataMap().putInt(WearConstants.KEY_PHYSICAL_DATA_WALKING_GOAL, walkingGoal);
        map.getDataMap().putInt(WearConstants.KEY_PHYSICAL_DATA_RUNNING_GOAL, runningGoal);

        sendData(sendListener, map.asPutDataRequest());
    }

    /**
     * Send data to Wear LifeLog app via Data Layer.
     *
     * @param sendListener listener to get notified if sent to host was successful or not
     * @param request data to send
     */
    protected void sendData(final DataSendListener sendListener,
                            final PutDataRequest request) {
        // A fresh client per call; disconnect() is called only from the put result callback, not
        // from the suspend or failure paths.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Wearable.API).build();

        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                // Runs only once connect() succeeds; the listener then receives isSuccess() of the
                // put result.
                Wearable.DataApi.putDataItem(googleApiClient, request).setResultCallback(
                        new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult result) {
                        if (sendListener != null) {
                            sendListener.onDataSent(result.getStatus().isSuccess());
                        }
                        googleApiClient.disconnect();
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // A suspended connection reports false to the listener without waiting for a
                // reconnect.
                if (sendListener != null) {
                    sendListener.onDataSent(false);
                }
            }
        });

        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (sendListener != null) {
                    sendListener.onDataSent(false);
                }
            }
        });

        // connect() returns at once; every outcome arrives later through the callbacks registered
        // above.
        googleApiClient.connect();
    }

    /**
     * Get the sessions holder objects.
     *
     * @param dataEvent the data event
     * @return list of sessions and additional info
     */
    public static List<SessionStringHolder> getSessionHolders(DataEvent dataEvent) {
        // Matching is by substring, so a path holding PATH_SESSIONS plus its auto-appended id is
        // accepted; any other event yields an empty list.
        String path = dataEvent.getDataItem().getUri().getPath();
        List<SessionStringHolder> sessions = new ArrayList<>();
        if (path != null && path.contains(WearConstants.PATH_SESSIONS)) {
            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
            // Each element is one session map as built by sendSessionToPhoneApp, holding
            // KEY_SESSION and KEY_SOURCE_INFO strings; list order is kept in the result.
            List<DataMap> dataMaps = dataMapItem.getDataMap()
                    .getDataMapArrayList(WearConstants.KEY_SESSIONS);
            for (DataMap dataMap : dataMaps) {
                String session = dataMap.getString(WearConstants.KEY_SESSION);
                String sourceInfo = dataMap.getString(WearConstants.KEY_SOURCE_INFO);
                SessionStringHolder holder = new SessionStringHolder(session, sourceInfo);
                sessions.add(holder);
            }
        }
        return sessions;
    }

    /**
     * Sends the sessions to the host via Data Layer. Sessions that are empty or
     * larger than the payload limit are skipped.
     *
     * @param dataSendListener listener for updates.
     * @param sessions list of sessions
     * @param sourceInfo source info attached to each session
     */
    public void sendSessionToPhoneApp(final DataSendListener dataSendListener,
                                      final ArrayList<String> sessions,
                                      final String sourceInfo) {

        // An empty list returns before any client is built, so the listener is not called in that
        // case.
        if (sessions.isEmpty()) {
            return;
        }

        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Wearable.API).build();

        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                final ArrayList<DataMap> sessionDataMapArrayList = new ArrayList<>();
                int sessionTotalLength = 0;
                for (String session : sessions) {
                    // Size is measured in UTF-8 bytes, not characters: for example a string of
                    // three 'é' characters counts as 6 bytes.
                    int sessionLength = session.getBytes(CharacterSetUtils.getUTF8CharSet()).length;
                    // Sessions from 1 to 81920 bytes (80 × 1024) are kept; an empty string (0
                    // bytes) or one of 81921 bytes is logged and skipped, and the rest of the
                    // batch still goes out.
                    if (sessionLength > 0 && sessionLength <= WearConstants.DATA_ITEM_PAYLOAD_MAX_SIZE) {
                        // Each accepted session advances the persisted path counter; its value
                        // names the request that supplies this session's DataMap.
                        String sessionDataPath = getSessionDataPath();
                        PutDataMapRequest sessionDataMapReq = PutDataMapRequest.create(sessionDataPath);
                        DataMap sessionDataMap = sessionDataMapReq.getDataMap();
                        sessionDataMap.putString(WearConstants.KEY_SOURCE_INFO, sourceInfo);
                        sessionDataMap.putString(WearConstants.KEY_SESSION, session);
                        // Only the DataMap is kept; it is nested in the single outer request
                        // below, so the whole batch travels as one data item.
                        sessionDataMapArrayList.add(sessionDataMap);
                        sessionTotalLength += sessionLength;
                    } else {
                        Log.e(TAG, "Size of session was to high " + sessionLength);
                    }
                }
                if (!sessionDataMapArrayList.isEmpty()) {
                    PutDataMapRequest sessionMapRequest = PutDataMapRequest.
                            createWithAutoAppendedId(WearConstants.PATH_SESSIONS);
                    // setUrgent asks the Data Layer to sync this item promptly rather than on its
                    // normal schedule.
                    sessionMapRequest.setUrgent();
                    DataMap sessionsDataMap = sessionMapRequest.getDataMap();
                    sessionsDataMap.putDataMapArrayList(WearConstants.KEY_SESSIONS, sessionDataMapArrayList);

                    PutDataRequest putDataReq = sessionMapRequest.asPutDataRequest();
                    Wearable.DataApi.putDataItem(googleApiClient, putDataReq).setResultCallback(
                            new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult result) {
                            if (dataSendListener != null) {
                                dataSendListener.onDataSent(result.getStatus().isSuccess());
                            }
                            googleApiClient.disconnect();
                        }
                    });
                } else if (dataSendListener != null) {
                    // Reached when every session was skipped: nothing is put, and the listener
                    // receives true.
                    dataSendListener.onDataSent(true);
                }
            }

            // No listener call here; only the put result or a connection failure reports back.
            @Override
            public void onConnectionSuspended(int cause) {
                //Do nothing
            }
        });

        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (dataSendListener != null) {
                    dataSendListener.onDataSent(false);
                }
            }
        });

        googleApiClient.connect();

    }

    /**
     * Gives a new path to use to store the physical data on device. The counter is stored
     * in preferences and wraps around after the maximum number of paths.
     * @return string which holds the complete path name
     */
    private String getSessionDataPath() {
        // Counter trace: stored 0 gives 1, stored 349 gives 350, stored 350 resets to 0, so paths
        // cycle through /session_0 to /session_350, starting at /session_1 on first use.
        SharedPreferences preferences = mContext.getSharedPreferences(
                "DataSender", Context.MODE_PRIVATE);
        int count = preferences.getInt(KEY_PATH_COUNTER, 0);

        if (count >= WearConstants.MAX_NO_OF_PHYSICAL_DATA_PATHS) {
            count = 0;
        } else {
            count++;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_PATH_COUNTER, count);
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value, so the next call in the same process reads it.
        editor.apply();

        return "/session_".concat(String.valueOf(count));
    }

    /**
     * Sends msgData as UTF-8 bytes in a message on OPEN_PHONE_ACTIVITY_MESSAGE_PATH to each
     * connected node; there is no listener, and failures are only logged.
     */
    public void sendOpenActivityToPhoneApp(final String msgData) {

        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Wearable.API).build();

        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnectionSuspended(int cause) {
                // Do nothing
            }

            @Override
            public void onConnected(Bundle bundle) {
                // getConnectedNodes(...).await() blocks until the node list arrives, so the lookup
                // and sends run on the AsyncTask's background thread instead of inside
                // onConnected.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        byte[] msgBytes = msgData.getBytes(CharacterSetUtils.getUTF8CharSet());
                        NodeApi.GetConnectedNodesResult result =
                                Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                        List<Node> nodes = result.getNodes();
                        // pending counts outstanding sends; each result callback decrements it and
                        // the one that reaches zero disconnects, e.g. with 2 nodes the second
                        // result closes the client.
                        final AtomicInteger pending = new AtomicInteger(nodes.size());
                        // With no nodes, pending starts at 0 and no callback would run to reach
                        // it, so the client is disconnected here directly.
                        if (nodes.isEmpty()) {
                            googleApiClient.disconnect();
                        }
                        for (Node node : nodes) {
                            Wearable.MessageApi.sendMessage(
                                    googleApiClient, node.getId(), WearConstants.OPEN_PHONE_ACTIVITY_MESSAGE_PATH,
                                    msgBytes).
                                    setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                        @Override
                                        public void onResult(MessageApi.SendMessageResult successful) {
                                            // A failed send is only logged with its status code;
                                            // it still counts toward pending, so the client is
                                            // disconnected either way.
                                            if (!successful.getStatus().isSuccess()) {
                                                Log.e(TAG,
                                                        "Failed to send message with status code: "
                                                                + successful.getStatus().getStatusCode());
                                            }
                                            if (pending.decrementAndGet() == 0) {
                                                googleApiClient.disconnect();
                                            }
                                        }
                                    });
                        }
                        return null;
                    }
                }.execute();
            }
        });

        // As in the other senders, connect() starts everything asynchronously; the method returns
        // before any node lookup.
        googleApiClient.connect();
    }
}
