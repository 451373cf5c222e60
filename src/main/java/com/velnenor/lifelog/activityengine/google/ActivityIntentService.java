/*
 * Turns activity recognition intents from Google Play services into this app's activity model and
 * passes confident results on inside the app. For each delivered intent, onHandleIntent maps every
 * probable DetectedActivity to an ActivityType through translateDetectedActivity and adds it, with
 * its confidence, to one ActivityResult. Only when the best score is above 50 does it send a local
 * ACTION_ACTIVITY_CHANGED broadcast carrying that result and the detection time.
 * GoogleActivityRecognitionClient receives the broadcast.
 */
package com.velnenor.lifelog.activityengine.google;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;

public class ActivityIntentService extends IntentService {
    /** Name of the Intent for detected activity changed.  */
    public static final String ACTION_ACTIVITY_CHANGED = "activity_changed";

    /** Name of the Intent extra for the probable activity. */
    public static final String EXTRA_ACTIVITY = "probable_activity";

    /** Name of the Intent extra for the start time of the detected activity. */
    public static final String EXTRA_START_TIME = "start_time";

    /**
     * The name given to the superclass names the worker thread on which onHandleIntent runs. With
     * redelivery on, an intent whose handling is cut short by the process dying is delivered again
     * after restart.
     */
    public ActivityIntentService() {
        super("Google ActivityIntentService");
        // Make sure we don't discard any data
        setIntentRedelivery(true);
    }

    /**
     * UNKNOWN and every Google type without its own case, such as TILTING or ON_FOOT, become
     * IGNORED. Several Google types can therefore map to the same ActivityType.
     */
    private ActivityType translateDetectedActivity(DetectedActivity activity) {
        ActivityType type;
        switch (activity.getType()) {

            case DetectedActivity.WALKING:
                type = ActivityType.WALK;
                break;

            case DetectedActivity.STILL:
                type = ActivityType.STILL;
                break;

            case DetectedActivity.RUNNING:
                type = ActivityType.RUN;
                break;

            case DetectedActivity.IN_VEHICLE:
                type = ActivityType.TRANSPORTATION;
                break;

            case DetectedActivity.ON_BICYCLE:
                type = ActivityType.BICYCLE;
                break;

            case DetectedActivity.UNKNOWN:
                // intentional fallthrough
            default:
                type = ActivityType.IGNORED;
                break;
        }
        return type;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are dropped silently and nothing is broadcast.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult
                    .extractResult(intent);
            ActivityResult activityResult = new ActivityResult();
            for (DetectedActivity activity : result.getProbableActivities()) {
                ActivityType type = translateDetectedActivity(activity);
                // The confidence is looked up by the original Google type, not the translated one.
                // Because of the IGNORED fallback, IGNORED may be added more than once for a
                // single result.
                activityResult.addType(type, result.getActivityConfidence(activity.getType()));

            }

            // The comparison is strict. A top score of 50 is dropped and a score of 51 is
            // broadcast.
            if (activityResult.getMostProbableTypeAndScore().second > 50) {
                Intent updateIntent = new Intent(ACTION_ACTIVITY_CHANGED);
                updateIntent.putExtra(EXTRA_ACTIVITY, activityResult);
                // This is the detection time taken from the recognition result. The receiver reads
                // it back with -1 as the default.
                updateIntent.putExtra(EXTRA_START_TIME, result.getTime());
                // A local broadcast stays inside this app's process. Only receivers registered for
                // ACTION_ACTIVITY_CHANGED, such as the engine client, get it.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
            }
        }
    }
}
