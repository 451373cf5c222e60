package com.velnenor.lifelog.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.login.StartActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Takes care of widget updates. All update data operations calls are added to an single
 * AsyncTask executor that queue their requests so that they are processed one by one.</p>
 *
 * <p>
 * Operations offered are: a simple update, an update for the sync progress status,
 * and a resize operation.
 * </p>
 */
public class WidgetUpdateHandler {
    private static final String WIDGET_SCHEME = "widget";
    private static final String WIDGET_AUTHORITY = "authority";
    private static final long WIDGET_RESIZE_DELAY_MILLIS = 200;
    private static final long ON_CHANGE_DELAY = 500;

    /**
     * One worker thread runs every update and resize task in the order submitted, so two tasks
     * never push RemoteViews for the same widget at once.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Counts delayed runnables posted but not yet run. doUpdate reads it to drop requests while
     * one is already pending.
     */
    private static final AtomicInteger sQueued = new AtomicInteger();

    private static final Handler sHandler = new Handler();
    /**
     * Last known state that was scheduled. Unknown never overwrites it, so a state can be compared
     * with the previous one.
     */
    private static WidgetSyncState sCurrentSyncState = WidgetSyncState.Unknown;
    @SuppressLint("StaticFieldLeak")
    private static WidgetResizeAsyncTask sResizeTask;

    /**
     * Queues a widget update request. If there are many requests in this short time only the
     * first
     * will be processed.
     *
     * @param context the context
     * @param widgetIds the ids of the widget that should be updated or disabled
     * @param newState the target widget sync state
     */
    public synchronized static void doUpdate(final Context context,
            final int[] widgetIds, final WidgetSyncState newState) {
        // A request is dropped only when one is pending and it brings no new known state. Three
        // Unknown calls within 500 ms give one task. Started followed by Completed gives two. A
        // dropped call's widget ids are not merged into the pending one.
        if (sQueued.get() < 1 ||
                ((newState != WidgetSyncState.Unknown) && (sCurrentSyncState != newState))) {
            sQueued.incrementAndGet();
            if (newState != WidgetSyncState.Unknown) {
                // Unknown leaves the stored state alone, so a later repeat of the same known state
                // is still treated as a duplicate.
                sCurrentSyncState = newState;
            }
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Decremented before the task is built, so a request arriving from here on
                    // schedules a new delayed run.
                    sQueued.decrementAndGet();
                    WidgetUpdateAsyncTask widgetUpdate =
                            new WidgetUpdateAsyncTask(context, widgetIds, newState);
                    widgetUpdate.executeOnExecutor(sExecutor);
                }
            }, ON_CHANGE_DELAY);
        }
    }

    /**
     * Adds a widget resize operation to the queue.
     *
     * @param context the context
     * @param widgetId the id of the widget that should be updated
     */
    public static synchronized void doResize(Context context, int widgetId) {
        // cancel(true) interrupts a resize that is sleeping, and that task then skips making the
        // content visible again. A task still waiting on the executor never starts. Only the
        // newest resize finishes.
        if (sResizeTask != null) {
            sResizeTask.cancel(true);
        }
        sResizeTask = new WidgetResizeAsyncTask(context, widgetId);
        sResizeTask.executeOnExecutor(sExecutor);
    }

    /**
     * AsyncTask used to update the widgets.
     */
    private static class WidgetUpdateAsyncTask extends WidgetAsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final int[] mWidgetIds;
        private final WidgetSyncState mSyncState;

        public WidgetUpdateAsyncTask(final Context context, final int[] widgetIds,
                final WidgetSyncState syncState) {
            super();
            mContext = context;
            mWidgetIds = widgetIds;
            mSyncState = syncState;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each widget gets its own RemoteViews because the adapter intents carry that widget's
            // id.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

            for (int widgetId : mWidgetIds) {
                RemoteViews rv = createWidgetView(mContext, mSyncState, widgetId);
                // Both grid adapters are told to reload before the new views are pushed, for
                // portrait and landscape alike.
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.activities_view);
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId,
                        R.id.activities_view_land);
                appWidgetManager.updateAppWidget(widgetId, rv);
            }
            return null;
        }
    }

    /**
     * AsyncTask used to resize the widget.
     */
    private static class WidgetResizeAsyncTask extends WidgetAsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final int mWidgetId;
        private final AppWidgetManager mAppWidgetManager;

        public WidgetResizeAsyncTask(Context context, int widgetId) {
            super();
            mContext = context;
            mWidgetId = widgetId;
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Built with Unknown because a resize carries no sync state.
            RemoteViews rv = createWidgetView(mContext, WidgetSyncState.Unknown, mWidgetId);

            // Hide content while sizing to avoid that contents look weird on somewhere on the
            // path to the computed size.
            rv.setViewVisibility(R.id.view_flipper, View.GONE);
            mAppWidgetManager.updateAppWidget(mWidgetId, rv);

            try {
                // cancel(true) from doResize lands here as an interrupt. The interrupt is logged
                // and then the cancellation is checked.
                Thread.sleep(WIDGET_RESIZE_DELAY_MILLIS);
            } catch (InterruptedException e) {
                Logger.w(e.getMessage());
            }

            if (!isCancelled()) {
                // The same RemoteViews is modified again and pushed a second time, now with the
                // flipper visible.
                rv.setViewVisibility(R.id.view_flipper, View.VISIBLE);
                mAppWidgetManager.notifyAppWidgetViewDataChanged(mWidgetId, R.id.activities_view);
                mAppWidgetManager
                        .notifyAppWidgetViewDataChanged(mWidgetId, R.id.activities_view_land);
                rv.showNext(R.id.view_flipper);
                mAppWidgetManager.updateAppWidget(mWidgetId, rv);
            }
            return null;
        }
    }

    /**
     * Shared base class so update and resize tasks build identical widget views.
     */
    private static abstract class WidgetAsyncTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {
        /**
         * Configures a RemoteViews object representing the widget layout.
         * Set the behavior of the widget like where to get the data, where to
         * switch to if the widget is clicked etc.
         *
         * @param context   the current context
         * @param syncState the sync state to show
         * @param widgetId  the id of the widget that should be configured
         * @return  the configured RemoteViews
         */
        protected RemoteViews createWidgetView(Context context, WidgetSyncState syncState,
                int widgetId) {
            LifelogWidgetViewBuilder builder = new LifelogWidgetViewBuilder(context);
            builder.displayActivityTiles(WidgetUtils.shallDisplayActivityTiles(context));

            Intent startAppIntent = new Intent(context, StartActivity.class);
            startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Each of the three PendingIntents has its own fixed request code, so every rebuild
            // reuses it. FLAG_UPDATE_CURRENT refreshes its extras instead of creating a new one.
            // The item click template is mutable, since each tile fills in its activity type.
            PendingIntent startAppPendingIntent = PendingIntent.getActivity(
                    context,
                    LifelogWidgetProvider.REQUEST_CODE_START_APPLICATION,
                    startAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setStaticContentPendingIntent(startAppPendingIntent);

            builder.setSyncState(syncState);

            Intent portraitIntent = new Intent(context, WidgetGridViewPortraitService.class);
            portraitIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            Intent landscapeIntent =
                    new Intent(context, WidgetGridViewLandscapeService.class);
            landscapeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            // Set the data for the intents as the widget ID is baked into the Intent
            // extras and it must not be ignored by the Intent equality check.
            portraitIntent.setData(Uri.parse(WIDGET_SCHEME + "://" + WIDGET_AUTHORITY + '/'
                    + widgetId));
            landscapeIntent.setData(Uri.parse(WIDGET_SCHEME + "://" + WIDGET_AUTHORITY + '/'
                    + widgetId));

            builder.setRemoteAdapter(portraitIntent, landscapeIntent);

            Intent manualConfigIntent = new Intent(
                    context, WidgetConfigurationActivity.class);
            manualConfigIntent.putExtra("manual_config", true);
            manualConfigIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent configurationPendingIntent = PendingIntent.getActivity(
                    context,
                    LifelogWidgetProvider.REQUEST_CODE_CONFIGURATION,
                    manualConfigIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setConfigurationPendingIntent(configurationPendingIntent);

            Intent onClickIntent = new Intent(context, LifelogWidgetProvider.class);
            onClickIntent.setAction("com.velnenor.lifelog.widget.ACTION_ON_ITEM_CLICK");

            PendingIntent onItemClickPendingIntent = PendingIntent
                    .getBroadcast(context,
                            LifelogWidgetProvider.REQUEST_CODE_ITEM_CLICK,
                            onClickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            builder.setItemPendingIntentTemplate(onItemClickPendingIntent);
            return builder.build();
        }
    }
}
