/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognition. There
 * is no activity recognition service here: the stand-in delivers what it is given. A result passed
 * to deliver() is sent, as the Intent extra that ActivityRecognitionResult.extractResult reads, to
 * every PendingIntent registered with requestActivityUpdates on a connected client.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityRecognition {

    /** Status code of a request made on a client that is not connected. */
    private static final int ERROR_NOT_CONNECTED = 4;

    public static final Api API = new Api("ActivityRecognition.API");

    private static final Map<PendingIntent, Context> sRegistrations = new LinkedHashMap<>();

    public static final ActivityRecognitionApi ActivityRecognitionApi =
            new ActivityRecognitionApi() {
                @Override
                public PendingResult<Status> requestActivityUpdates(GoogleApiClient client,
                        long detectionIntervalMillis, PendingIntent callbackIntent) {
                    // The detectionIntervalMillis argument is ignored here. In Play services it
                    // sets how often updates are wanted; here an update arrives only when deliver
                    // is called.
                    if (!client.isConnected()) {
                        return PendingResult.of(new Status(ERROR_NOT_CONNECTED));
                    }
                    synchronized (sRegistrations) {
                        sRegistrations.put(callbackIntent, client.getContext());
                    }
                    return PendingResult.of(Status.RESULT_SUCCESS);
                }

                @Override
                public PendingResult<Status> removeActivityUpdates(GoogleApiClient client,
                        PendingIntent callbackIntent) {
                    synchronized (sRegistrations) {
                        sRegistrations.remove(callbackIntent);
                    }
                    return PendingResult.of(Status.RESULT_SUCCESS);
                }
            };

    private ActivityRecognition() {
    }

    /**
     * The stand-in's input: hands {@code result} to every registered PendingIntent.
     *
     * @return the number of PendingIntents it was sent to
     */
    public static int deliver(ActivityRecognitionResult result) {
        Map<PendingIntent, Context> registrations;
        synchronized (sRegistrations) {
            registrations = new LinkedHashMap<>(sRegistrations);
        }
        int sent = 0;
        for (Map.Entry<PendingIntent, Context> registration : registrations.entrySet()) {
            Intent fillIn = new Intent();
            result.writeTo(fillIn);
            try {
                registration.getKey().send(registration.getValue(), 0, fillIn);
                sent++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (sRegistrations) {
                    sRegistrations.remove(registration.getKey());
                }
            }
        }
        return sent;
    }
}
