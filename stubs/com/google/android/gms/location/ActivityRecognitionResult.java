/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult:
 * the activities detected at one time, most probable first, carried in an Intent extra to the
 * PendingIntent given to ActivityRecognitionApi.requestActivityUpdates.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityRecognitionResult {

    static final String EXTRA_ACTIVITY_RESULT =
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private static final String KEY_TYPES = "types";
    private static final String KEY_CONFIDENCES = "confidences";
    private static final String KEY_TIME = "time";
    private static final String KEY_ELAPSED = "elapsed";

    private final List<DetectedActivity> mProbableActivities;

    private final long mTime;

    private final long mElapsedRealtimeMillis;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
            long elapsedRealtimeMillis) {
        // Only an empty or null list is rejected here. Play services also rejects a time or
        // elapsed realtime that is not positive, but this stub accepts any times.
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        List<DetectedActivity> sorted = new ArrayList<>(probableActivities);
        Collections.sort(sorted, new Comparator<DetectedActivity>() {
            @Override
            public int compare(DetectedActivity lh, DetectedActivity rh) {
                return Integer.compare(rh.getConfidence(), lh.getConfidence());
            }
        });
        mProbableActivities = Collections.unmodifiableList(sorted);
        mTime = time;
        mElapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getBundleExtra(EXTRA_ACTIVITY_RESULT) != null;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        Bundle bundle = intent == null ? null : intent.getBundleExtra(EXTRA_ACTIVITY_RESULT);
        if (bundle == null) {
            return null;
        }
        int[] types = bundle.getIntArray(KEY_TYPES);
        int[] confidences = bundle.getIntArray(KEY_CONFIDENCES);
        List<DetectedActivity> activities = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            activities.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(activities, bundle.getLong(KEY_TIME),
                bundle.getLong(KEY_ELAPSED));
    }

    /** Puts this result into {@code intent}, where hasResult and extractResult find it. */
    void writeTo(Intent intent) {
        int[] types = new int[mProbableActivities.size()];
        int[] confidences = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = mProbableActivities.get(i).getType();
            confidences[i] = mProbableActivities.get(i).getConfidence();
        }
        Bundle bundle = new Bundle();
        bundle.putIntArray(KEY_TYPES, types);
        bundle.putIntArray(KEY_CONFIDENCES, confidences);
        bundle.putLong(KEY_TIME, mTime);
        bundle.putLong(KEY_ELAPSED, mElapsedRealtimeMillis);
        intent.putExtra(EXTRA_ACTIVITY_RESULT, bundle);
    }

    public List<DetectedActivity> getProbableActivities() {
        return mProbableActivities;
    }

    public DetectedActivity getMostProbableActivity() {
        return mProbableActivities.get(0);
    }

    /** @return the confidence of {@code activityType}, 0 if it was not detected */
    public int getActivityConfidence(int activityType) {
        for (DetectedActivity activity : mProbableActivities) {
            if (activity.getType() == activityType) {
                return activity.getConfidence();
            }
        }
        return 0;
    }

    public long getTime() {
        return mTime;
    }

    public long getElapsedRealtimeMillis() {
        return mElapsedRealtimeMillis;
    }
}
