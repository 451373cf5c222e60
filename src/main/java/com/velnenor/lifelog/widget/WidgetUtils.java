package com.velnenor.lifelog.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.DeviceUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

/**
 * Contains utils for the Lifelog widget.
 */
public class WidgetUtils {
    /**
     * Minimum time between sync requests in milliseconds.
     */
    static final long MIN_TIME_BETWEEN_SYNC = 1000 * 60 * 10;

    /**
     * Refresh alarm interval: 1000 * 60 * 15 = 900000 ms, which is 15 minutes.
     */
    private static final long SYNC_TIME_INTERVAL = 1000 * 60 * 15;

    private WidgetUtils() {
        // Utils class - shall not be instantiated.
    }

    /**
     * Updates the content of all Lifelog widgets.
     *
     * @param context the application context
     */
    static void updateContent(Context context) {
        int[] widgetIds = getLifelogWidgetIds(context);
        // With no widgets placed, nothing is queued. The same guard appears in each sync* helper
        // below.
        if (widgetIds.length > 0) {
            WidgetUpdateHandler.doUpdate(context, widgetIds, WidgetSyncState.Unknown);
        }
    }

    /**
     * Handle the sync started.
     *
     * @param context the application context
     */
    static void syncStarted(Context context) {
        int[] widgetIds = getLifelogWidgetIds(context);
        if (widgetIds.length > 0) {
            WidgetUpdateHandler.doUpdate(context, widgetIds, WidgetSyncState.Started);
        }
    }

    /**
     * Handle the sync completed.
     *
     * @param context the application context
     * @param syncSucceeded true if sync was successful, false if not
     */
    static void syncCompleted(Context context, boolean syncSucceeded) {
        int[] widgetIds = getLifelogWidgetIds(context);
        if (widgetIds.length > 0) {
            WidgetUpdateHandler.doUpdate(context, widgetIds, syncSucceeded
                    ? WidgetSyncState.Completed
                    : WidgetSyncState.Failed);
        }
    }

    /**
     * Handle the sync stopped.
     *
     * @param context the application context
     */
    private static void syncStopped(Context context) {
        int[] widgetIds = getLifelogWidgetIds(context);
        if (widgetIds.length > 0) {
            WidgetUpdateHandler.doUpdate(context, widgetIds, WidgetSyncState.Off);
        }
    }

    /**
     * Tiles are shown only when a username is stored, no login request is pending, and the current
     * user is the owner. All three must hold.
     */
    public static boolean shallDisplayActivityTiles(Context context) {
        return !TextUtils.isEmpty(UserSharedPreferencesHelper.getLoggedInUsername(context))
                && !SharedPreferencesHelper.getLoginRequest(context)
                && DeviceUtils.isOwnerUser(context);
    }

    /**
     * Returns the number of rows and number of columns for a widget as a Pair.
     *
     * @param context the context
     * @return the number of rows and columns
     */
    static Pair<Integer, Integer> getNumberOfCells(Context context, boolean isPortrait, int widgetId) {
        // Widget options are in dp. They are multiplied by density to get pixels, then divided by
        // pixel cell dimensions. Portrait uses max height and min width, and landscape uses min
        // height and max width.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle widgetBundle = appWidgetManager.getAppWidgetOptions(widgetId);
        int minWidth = widgetBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = widgetBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxWidth = widgetBundle.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = widgetBundle.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // A missing or zero option falls back to the out-of-box dimension. The max values fall
        // back to the same min dimensions.
        minWidth = minWidth > 0
                ? minWidth
                : context.getResources().getDimensionPixelSize(
                R.dimen.widget_oob_minWidth);
        minHeight = minHeight > 0
                ? minHeight
                : context.getResources().getDimensionPixelSize(
                R.dimen.widget_oob_minHeight);

        maxWidth = maxWidth > 0
                ? maxWidth
                : context.getResources().getDimensionPixelSize(
                R.dimen.widget_oob_minWidth);
        maxHeight = maxHeight > 0
                ? maxHeight
                : context.getResources().getDimensionPixelSize(
                R.dimen.widget_oob_minHeight);

        float displayMultiplier = context.getResources().getDisplayMetrics().density;

        int numberOfRows, aggressiveNumberOfColumns, conservativeNumberOfColumns;

        // Example, portrait at density 2 with maxHeight 300 and minWidth 250: 600 px / 200 px cell
        // height = 3 rows. 500 px / 180 px preferred width = 2, and 500 px / 120 px column width =
        // 4. The result is (3, 2).
        if (isPortrait) {
            numberOfRows = (int) ((maxHeight * displayMultiplier) /
                    context.getResources().getDimensionPixelSize(
                            R.dimen.preferred_widget_cell_height));
            aggressiveNumberOfColumns = (int) ((minWidth * displayMultiplier)
                    / context.getResources().getDimensionPixelSize(
                    R.dimen.preferred_widget_cell_width));
            conservativeNumberOfColumns = (int) ((minWidth * displayMultiplier)
                    / context.getResources().getDimensionPixelSize(
                    R.dimen.min_widget_grid_column_width));
        } else {
            numberOfRows = (int) ((minHeight * displayMultiplier) /
                    context.getResources().getDimensionPixelSize(
                            R.dimen.preferred_widget_cell_height_land));
            aggressiveNumberOfColumns = (int) ((maxWidth * displayMultiplier)
                    / context.getResources().getDimensionPixelSize(
                    R.dimen.preferred_widget_cell_width_land));
            conservativeNumberOfColumns = (int) ((maxWidth * displayMultiplier)
                    / context.getResources().getDimensionPixelSize(
                    R.dimen.min_widget_grid_column_width_land));
        }
        // Each count is floored at 1, because getCellSize divides by these values.
        numberOfRows = Math.max(numberOfRows, 1);
        aggressiveNumberOfColumns = Math.max(aggressiveNumberOfColumns, 1);
        conservativeNumberOfColumns = Math.max(conservativeNumberOfColumns, 1);
        // Returns (rows, columns), and columns is the smaller of the two estimates.
        return new Pair<>(
                numberOfRows, Math.min(aggressiveNumberOfColumns, conservativeNumberOfColumns));
    }

    /**
     * Returns a Pair with the width and height as ints for a widget cell.
     *
     * @param context the context
     * @return a Pair with the width and height of a widget cell
     */
    static Pair<Integer, Integer> getCellSize(Context context, boolean isPortrait, int widgetId) {
        // Unlike getNumberOfCells, no out-of-box fallback is applied here. A zero option yields a
        // zero cell size, which then falls back to the preferred dimension.
        Pair<Integer, Integer> numberOfCells = getNumberOfCells(context, isPortrait, widgetId);
        int cellWidth = 0;
        int cellHeight = 0;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle widgetBundle = appWidgetManager.getAppWidgetOptions(widgetId);
        int minWidth = widgetBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = widgetBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxWidth = widgetBundle.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = widgetBundle.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        float displayMultiplier = context.getResources().getDisplayMetrics().density;

        if (isPortrait) {
            // Example: minWidth 250 dp at density 2 is 500 px; divided over 2 columns that gives a
            // 250 px cell width.
            cellWidth = (int) ((minWidth * displayMultiplier) / numberOfCells.second);
            cellHeight = (int) ((maxHeight * displayMultiplier) / numberOfCells.first);
            cellWidth = cellWidth > 0
                    ? cellWidth
                    : context.getResources().getDimensionPixelSize(R.dimen.preferred_widget_cell_width);
            cellHeight = cellHeight > 0
                    ? cellHeight
                    : context.getResources().getDimensionPixelSize(R.dimen.preferred_widget_cell_height);
        } else {
            cellWidth = (int) ((maxWidth * displayMultiplier) / numberOfCells.second);
            cellHeight = (int) ((minHeight * displayMultiplier) / numberOfCells.first);
            cellWidth = cellWidth > 0
                    ? cellWidth
                    : context.getResources().getDimensionPixelSize(R.dimen.preferred_widget_cell_width_land);
            cellHeight = cellHeight > 0
                    ? cellHeight
                    : context.getResources().getDimensionPixelSize(R.dimen.preferred_widget_cell_height_land);
        }
        return new Pair<>(cellWidth, cellHeight);
    }

    /**
     * Returns 0 when no widget exists. Only the first widget's options are read, and any other
     * widgets are not considered.
     */
    static int getHeightForOneRow(Context context, boolean isPortrait) {
        int oneRowHeight = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = WidgetUtils.getLifelogWidgetIds(context);
        if (widgetIds.length > 0) {
            Bundle widgetBundle = appWidgetManager.getAppWidgetOptions(widgetIds[0]);
            float displayMultiplier = context.getResources().getDisplayMetrics().density;
            int widgetHeightInPixel = (int) (
                    widgetBundle.getInt(isPortrait ?
                            AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                            : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                            * displayMultiplier);
            int preferredCellHeightInPixel = context.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preferred_widget_cell_height: R.dimen.preferred_widget_cell_height_land);
            // Example: 600 px height with a 200 px preferred cell gives 3 rows of 200 px. Any
            // division result below one row is raised to 1 row. A missing option gives a height of
            // 0 and returns 0.
            int numberOfRows = Math.max(
                    1, widgetHeightInPixel / preferredCellHeightInPixel);
            oneRowHeight = widgetHeightInPixel / numberOfRows;
        }
        return oneRowHeight;
    }

    /**
     * Returns all the widget ids for the Lifelog widget.
     *
     * @param context the context.
     * @return an arrays with integers where each integer represents a ID for one widget that was
     * added to the launcher.
     */
    private static int[] getLifelogWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName componentName = new ComponentName(context, LifelogWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);

        return widgetIds;
    }

    /**
     * Executes General tasks needed for the Lifelog widget.
     * Only execute these tasks if there are any Lifelog widgets added.
     *
     * @param context the application context
     * @return true if the widget exists, otherwise false.
     */
    public static boolean setup(Context context) {
        // The refresh alarm is only ensured when a widget exists and tiles are shown. The return
        // value depends only on widget existence.
        boolean anyInstanceExists = getLifelogWidgetIds(context).length > 0;
        if (anyInstanceExists) {
            WidgetObserver.getInstance(context.getApplicationContext()).startListening();
        }
        if (anyInstanceExists && shallDisplayActivityTiles(context)) {
            startActionRefreshIfNeeded(context);
        }
        return anyInstanceExists;
    }

    /**
     * Check if sync is allowed.
     *
     * @return True if sync is allowed, otherwise false
     */
    public static boolean isSyncAllowed(Context context) {
        // Sync is allowed only while the device is interactive.
        return isInteractive(context);
    }

    private static void startActionRefreshIfNeeded(Context context) {
        Intent alarmIntent = new Intent(context, LifelogWidgetProvider.class)
                .setAction("com.velnenor.lifelog.widget.ACTION_REFRESH");

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks for
        // the alarm without creating it. The action and request code 4444 must match
        // stopActionRefresh.
        PendingIntent pending = PendingIntent.getBroadcast(context,
                LifelogWidgetProvider.REQUEST_CODE_UPDATE, alarmIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (pending == null) {
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            pending = PendingIntent.getBroadcast(context,
                    LifelogWidgetProvider.REQUEST_CODE_UPDATE, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // ELAPSED_REALTIME does not wake the device. The first fire comes one interval from
            // now and repeats about every 15 minutes, inexactly.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + SYNC_TIME_INTERVAL,
                    SYNC_TIME_INTERVAL, pending);

            Logger.d(LogcatCategory.WIDGET,
                    " scheduled alarm com.velnenor.lifelog.widget.ACTION_REFRESH");
        } else {
            Logger.d(LogcatCategory.WIDGET,
                    " alarm com.velnenor.lifelog.widget.ACTION_REFRESH  already exists");
        }
    }

    private static void stopActionRefresh(Context context) {
        Intent alarmIntent = new Intent(context, LifelogWidgetProvider.class)
                .setAction("com.velnenor.lifelog.widget.ACTION_REFRESH");

        PendingIntent pending = PendingIntent.getBroadcast(context,
                LifelogWidgetProvider.REQUEST_CODE_UPDATE, alarmIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        // only do if it exist
        if (pending != null) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup returns null,
            // so startActionRefreshIfNeeded schedules the alarm again.
            alarm.cancel(pending);
            pending.cancel();
            Logger.d(LogcatCategory.WIDGET,
                    " stopped com.velnenor.lifelog.widget.ACTION_REFRESH");
        } else {
            Logger.d(LogcatCategory.WIDGET, " no need to stop anything");
        }
    }

    /**
     * Stops sync.
     *
     * @param context Context of the application
     */
    static void stopSync(Context context) {
        Logger.d(LogcatCategory.WIDGET, " stopSync called");
       // The Off state is queued for the widgets before the refresh alarm is removed.
       syncStopped(context);
        stopActionRefresh(context);
    }

    /**
     * Starts sync.
     *
     * @param context Context of the application
     */
    static void startSync(Context context) {
        Logger.d(LogcatCategory.WIDGET, " startSync called ");
        // setup also schedules the refresh alarm when needed. startSync, completedSync and update
        // all have this side effect.
        boolean anyInstanceExists = setup(context);
        if (anyInstanceExists) {
            syncStarted(context);
        }
    }

    /**
     * Can be executed when a sync is completed, failed or cancelled.
     *
     * @param context Context of the application
     * @param successful If the sync was successful.
     */
    static void completedSync(Context context, boolean successful) {
        Logger.d(LogcatCategory.WIDGET, " completedSync called with result : " + successful);
        boolean anyInstanceExists = setup(context);
        if (anyInstanceExists) {
            syncCompleted(context, successful);
        }
    }

    /**
     * Updates every Lifelog widget, if any widget exists.
     *
     * @param context Context of the application
     */
    static void update(Context context) {
        Logger.d(LogcatCategory.WIDGET, " update called");
        boolean anyInstanceExists = setup(context);
        if (anyInstanceExists) {
            updateContent(context);
        }
    }


    /**
     * Returns whether the interactive state of the device.
     *
     * @param context The context of the application
     * @return true if it is interactive, otherwise false.
     */
    private static boolean isInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 on, and older releases use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }
}
