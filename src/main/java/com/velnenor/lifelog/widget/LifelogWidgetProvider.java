/*
 * Receives widget lifecycle broadcasts and app broadcasts and turns them into WidgetUtils calls
 * that set up, redraw or sync the widget. It also reports enable, disable and tile clicks to
 * analytics. Item clicks carry the tapped tile's activity type and open a matching screen above
 * the timeline in a new back stack.
 */
package com.velnenor.lifelog.widget;

import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.service.SyncManager;
import com.velnenor.lifelog.ui.BookmarkListActivity;
import com.velnenor.lifelog.ui.TimelineActivity;

public class LifelogWidgetProvider extends AppWidgetProvider {

    /**
     * {@link Intent} action name for to refresh the widget
     */
    static final String ACTION_REFRESH = "com.velnenor.lifelog.widget.ACTION_REFRESH";
    /**
     * {@link Intent} action name for a click on an item of the widget
     */
    static final String ACTION_ON_ITEM_CLICK = "com.velnenor.lifelog.widget.ACTION_ON_ITEM_CLICK";

    /**
     * Intent extra taken by {@link LifelogWidgetProvider#ACTION_ON_ITEM_CLICK} action
     */
    public static final String KEY_EXTRA_ACTIVITY_TYPE = "extra_activity_type";

    /**
     * request code for start application pendingintent
     */
    static final int REQUEST_CODE_START_APPLICATION = 1111;
    /**
     * request code for configuration activity
     */
    static final int REQUEST_CODE_CONFIGURATION = 2222;
    /**
     * request code for item click
     */
    static final int REQUEST_CODE_ITEM_CLICK = 3333;
    /**
     * request code for refresh button
     */
    static final int REQUEST_CODE_UPDATE = 4444;

    /**
     * Called when the first instance of this widget is placed; it draws the widget and reports an
     * ENABLED event.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WidgetUtils.update(context);
        Logger.d(LogcatCategory.WIDGET, "onEnabled");

        Event event = EventFactory.createEvent(EventCategory.WIDGET, EventAction.ENABLED);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Called when the last instance is removed; it calls WidgetUtils.stopSync, stops the shared
     * observer and reports DISABLED.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetUtils.stopSync(context);
        WidgetObserver.getInstance(context.getApplicationContext()).stopListening();
        Logger.d(LogcatCategory.WIDGET, "onDisabled");

        Event event = EventFactory.createEvent(EventCategory.WIDGET, EventAction.DISABLED);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Redraws through WidgetUtils.update for the whole context rather than per id, so widgetIds
     * only feed the log line.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        super.onUpdate(context, appWidgetManager, widgetIds);
        WidgetUtils.update(context);
        Logger.d(LogcatCategory.WIDGET, "onUpdate with size : " + widgetIds.length);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and the other callbacks, so those actions need no case below.
        super.onReceive(context, intent);

        String action = intent.getAction();

        Logger.d(LogcatCategory.WIDGET, "onReceive : " + intent);

        // A string switch throws NullPointerException on a null action, so every intent delivered
        // here must carry an action; unknown actions fall through with no effect.
        switch (action) {
            case ACTION_REFRESH:
            case "com.velnenor.lifelog.logger.ACTION_SCREEN_ON":
                // Sync is requested only when setup succeeds and WidgetUtils allows it; the
                // screen-on broadcast is treated exactly like a manual refresh.
                if (WidgetUtils.setup(context) && WidgetUtils.isSyncAllowed(context)) {
                    SyncManager.getInstance(context).flushAndSync(WidgetUtils.MIN_TIME_BETWEEN_SYNC);
                }
                break;
            case "com.velnenor.lifelog.ACTION_GOAL_UPDATE":
                WidgetUtils.update(context);
                break;
            case "com.velnenor.lifelog.ACTION_SYNC_STARTED":
                WidgetUtils.startSync(context);
                break;
            case "com.velnenor.lifelog.ACTION_SYNC_COMPLETED":
                // A missing extra counts as a failed sync.
                boolean success = intent.getBooleanExtra("sync_result", false);
                WidgetUtils.completedSync(context, success);
                break;
            // Login starts sync the same way as a sync-started broadcast, and logout stops it.
            case "com.velnenor.lifelog.ACTION_LOGIN":
                WidgetUtils.startSync(context);
                break;
            case "com.velnenor.lifelog.ACTION_LOGOUT":
                WidgetUtils.stopSync(context);
                break;
            // After an app update only setup runs, with no redraw or sync.
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                WidgetUtils.setup(context);
                break;
            case ACTION_ON_ITEM_CLICK:
                WidgetUtils.setup(context);

                // The tapped tile's activity type, also used as the label of the CLICK event.
                String dataType = intent.getStringExtra(KEY_EXTRA_ACTIVITY_TYPE);
                Event event = EventFactory.createEvent(EventCategory.WIDGET, EventAction.CLICK, dataType);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();

                final Intent nextIntent;
                // dataType must be non-null here because equals is called on it; bookmark tiles
                // open BookmarkListActivity, and every other type opens the graph screen through
                // an implicit action that carries the type.
                if (dataType.equals(ActivityType.BOOKMARK.getType())) {
                    nextIntent = new Intent(context, BookmarkListActivity.class);
                } else {
                    nextIntent = new Intent("com.velnenor.smartwear.intent.action.EDIT_GRAPH_ACTIVITY");
                    nextIntent.putExtra("data_type_extra", dataType);
                }

                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

                // Timeline is placed below the opened activity in the back stack
                final Intent timelineIntent = new Intent(context, TimelineActivity.class);
                // addNextIntentWithParentStack also adds any parent activities declared for
                // TimelineActivity ahead of it.
                taskStackBuilder.addNextIntentWithParentStack(timelineIntent);

                taskStackBuilder.addNextIntent(nextIntent);
                // Starts every queued intent together, so back navigation from the opened screen
                // walks down this stack.
                taskStackBuilder.startActivities();

                break;
        }
    }

    /**
     * Any size or option change on one widget is handed to WidgetUpdateHandler.doResize for that
     * id only.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        WidgetUpdateHandler.doResize(context, widgetId);
        Logger.d(LogcatCategory.WIDGET, "onAppWidgetOptionsChanged");
    }
}
