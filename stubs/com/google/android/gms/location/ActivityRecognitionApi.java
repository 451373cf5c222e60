/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionApi:
 * keeps the PendingIntents that asked for activity updates (see ActivityRecognition).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface ActivityRecognitionApi {

    PendingResult<Status> requestActivityUpdates(GoogleApiClient client,
            long detectionIntervalMillis, PendingIntent callbackIntent);

    PendingResult<Status> removeActivityUpdates(GoogleApiClient client,
            PendingIntent callbackIntent);
}
