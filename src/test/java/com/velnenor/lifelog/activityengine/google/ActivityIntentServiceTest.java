/*
 * Robolectric tests check the activity-recognition intent service. detect registers a local
 * receiver for the service's change broadcast and requests activity updates with a PendingIntent
 * aimed at the service. It then delivers one ActivityRecognitionResult and runs the service on the
 * intent that delivery started. Each test inspects the broadcasts caught in mChanges: a confident
 * walk produces one change carrying WALK and the result's time, while a 50/50 split produces none.
 */
package com.velnenor.lifelog.activityengine.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityIntentServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * This is filled by the receiver registered in detect. A new test instance starts it empty for
     * each test.
     */
    private final List<Intent> mChanges = new ArrayList<>();

    /** Hands a result through the stand-in to the registered intent, then runs the service. */
    private void detect(int type, int confidence) {
        // The receiver is registered before the service runs so that it catches the change
        // broadcast the service sends.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mChanges.add(intent);
            }
        }, new IntentFilter(ActivityIntentService.ACTION_ACTIVITY_CHANGED));
        // Request code 0 and flags 0 are used, and the intent names the service class explicitly.
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getService(mContext, 0,
                new Intent(mContext, ActivityIntentService.class), 0);
        com.google.android.gms.common.api.GoogleApiClient client =
                new com.google.android.gms.common.api.GoogleApiClient.Builder(mContext)
                        .addApi(ActivityRecognition.API).build();
        client.blockingConnect();
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(client, 1000,
                pendingIntent);
        // Exactly one PendingIntent must receive the result. The result pairs the chosen type at
        // the given confidence with STILL at the remainder, so the two always sum to 100. Its time
        // is 5000 and its elapsed time 0.
        assertEquals(1, ActivityRecognition.deliver(new ActivityRecognitionResult(Arrays.asList(
                new DetectedActivity(type, confidence),
                new DetectedActivity(DetectedActivity.STILL, 100 - confidence)), 5000L, 0L)));
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(client, pendingIntent);
        // Robolectric records the service start instead of running it, so the recorded intent is
        // taken here and handled by hand.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService();
        Robolectric.buildIntentService(ActivityIntentService.class, started).create()
                .handleIntent();
    }

    @Test
    public void aConfidentWalkIsBroadcastAsAChange() {
        detect(DetectedActivity.WALKING, 80);
        assertEquals(1, mChanges.size());
        ActivityResult result = mChanges.get(0)
                .getParcelableExtra(ActivityIntentService.EXTRA_ACTIVITY);
        assertEquals(ActivityType.WALK, result.getMostProbableTypeAndScore().first);
        // The start-time extra carries the result's time, 5000.
        assertEquals(5000L, mChanges.get(0).getLongExtra(ActivityIntentService.EXTRA_START_TIME, 0));
    }

    @Test
    public void anEvenSplitIsNotAChange() {
        detect(DetectedActivity.RUNNING, 50);
        // RUNNING at 50 against STILL at 50 leaves no activity ahead, so no change is broadcast.
        assertEquals(0, mChanges.size());
    }
}
