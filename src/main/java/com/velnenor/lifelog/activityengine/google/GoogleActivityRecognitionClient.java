/*
 * Acts as a single-instance activity engine built on Google activity recognition. Calls run in
 * this order: onStart checks Play services, connects a GoogleApiClient and registers this object
 * as a local broadcast receiver. onConnected then asks for updates every 10 seconds, delivered
 * through a PendingIntent to ActivityIntentService. That service broadcasts confident results
 * back, and onReceive passes them to the base class through activityDetected. onStop reverses
 * these steps: it unregisters the receiver, removes the updates and disconnects.
 */
package com.velnenor.lifelog.activityengine.google;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.velnenor.lifelog.activityengine.engine.AbstractActivityEngine;
import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;

import java.util.concurrent.TimeUnit;

public class GoogleActivityRecognitionClient extends AbstractActivityEngine implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    /** Name of engine. */
    public static final String GOOGLE_ENGINE_NAME = "GOOGLE_AR";

    /** Log tag. */
    private static final String TAG = GoogleActivityRecognitionClient.class.getSimpleName();

    /** Interval between detect activity calls. **/
    private static final long DETECTION_INTERVAL = TimeUnit.SECONDS.toMillis(10);

    /**
     * The instance keeps the context from the first getInstance call for as long as the class
     * stays loaded.
     */
    @SuppressLint("StaticFieldLeak")
    private static GoogleActivityRecognitionClient sInstance = null;

    /**
     * Get the current instance of the engine.
     *
     * @param context Any context.
     * @return Instance of the created engine.
     */
    public static AbstractActivityEngine getInstance(Context context) {
        // Locking on the class makes concurrent first calls create only one instance. Later calls
        // ignore their context argument.
        synchronized (GoogleActivityRecognitionClient.class) {
            if (sInstance == null) {
                sInstance = new GoogleActivityRecognitionClient(context);
            }
        }
        return sInstance;
    }

    /** The context that was given to this client. */
    private final Context mContext;

    /**
     * Client to connect with Google recognition service.
     */
    private final GoogleApiClient recognitionClient;

    /**
     * Pending intent used together with recognitionClient for registering a IntentService
     * container to handle the intents sent by google services.
     */
    private final PendingIntent recognitionIntent;

    /**
     * Filter for the in-app broadcaster.
     */
    private static final IntentFilter sIntentFilter = new IntentFilter();

    static {
        // The receiver registered in onStart reacts only to the action sent by
        // ActivityIntentService.
        sIntentFilter.addAction(ActivityIntentService.ACTION_ACTIVITY_CHANGED);
    }

    /**
     * Implementation of the Google engine.
     *
     * @param context A context used to check if the google services are up and running.
     */
    private GoogleActivityRecognitionClient(Context context) {
        super(context, GOOGLE_ENGINE_NAME);
        mContext = context;

        // Connection events come back to this object, so the update request in onConnected runs
        // only once the connect call from onStart succeeds.
        recognitionClient = new GoogleApiClient.Builder(mContext)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        Intent intent = new Intent(mContext, ActivityIntentService.class);
        // The same PendingIntent field is passed to both requestActivityUpdates and
        // removeActivityUpdates, so removal targets the same registration.
        recognitionIntent = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean servicesAvailable() {
        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(mContext);
        // User-resolvable errors also count as available. onStart can therefore return true and
        // try to connect while Play services still need user action, and a failed connection then
        // reaches onConnectionFailed.
        return ConnectionResult.SUCCESS == resultCode
                || GoogleApiAvailability.getInstance().isUserResolvableError(resultCode);
    }

    @Override
    public boolean onStart() {
        boolean available = servicesAvailable();
        // The guard stops a repeated onStart from connecting again or registering the receiver
        // twice. The availability result is returned even when nothing new is started.
        if (available && !isConnectingOrConnected()) {
            recognitionClient.connect();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(this, sIntentFilter);
        }
        return available;
    }

    @Override
    public void onStop() {
        // Unregistering first means no more results reach activityDetected once stopping has
        // begun.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        if (isConnectingOrConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(recognitionClient,
                    recognitionIntent);
            recognitionClient.disconnect();
        }
    }

    private boolean isConnectingOrConnected() {
        return recognitionClient.isConnected() || recognitionClient.isConnecting();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // DETECTION_INTERVAL is 10 000 ms. Updates are requested on every successful connection.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(recognitionClient,
                DETECTION_INTERVAL, recognitionIntent);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Do nothing
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Do nothing
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives a null activity. A missing start time gives -1. Both values go
        // straight to activityDetected.
        ActivityResult activity = intent.getParcelableExtra(ActivityIntentService.EXTRA_ACTIVITY);
        long startTime = intent.getLongExtra(ActivityIntentService.EXTRA_START_TIME, -1);
        activityDetected(activity, startTime);
    }
}
