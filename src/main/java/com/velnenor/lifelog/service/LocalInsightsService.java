/*
 * Handles intents one at a time on the IntentService worker thread: the insights action generates
 * local insights for the timestamp in the intent, and every non-null action then refreshes
 * notifications through NotificationServiceHelper. A null intent or action returns before any work
 * is done.
 */
package com.velnenor.lifelog.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.service.notification.NotificationServiceHelper;
import com.velnenor.lifelog.utils.LocalInsightsUtils;

public class LocalInsightsService extends IntentService {
    public static final String ACTION_GENERATE_INSIGHTS = "action_insights";

    public static final String INSIGHT_TIMESTAMP_EXTRA = "timestamp_extra";

    public LocalInsightsService() {
        super(LocalInsightsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Intent is null");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Action is null");
            return;
        }

        Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Start generating insights");
        Context appContext = getApplicationContext();
        long timestamp;

        switch (action) {
        case ACTION_GENERATE_INSIGHTS:
            // The timestamp falls back to the current time when the extra is absent.
            timestamp = intent.getLongExtra(INSIGHT_TIMESTAMP_EXTRA, System.currentTimeMillis());
            LocalInsightsUtils.generateInsights(appContext, timestamp);
            break;

        default:
            break;
        }
        // This also runs for unrecognized actions, since the default case only breaks.
        NotificationServiceHelper.update(appContext);
    }
}
