/*
 * Serves a read-only content provider whose rows are built in memory from local databases rather
 * than read from a table of its own. query matches the URI, narrows the column list with
 * getColumns, then fills a MatrixCursor: goal rows come straight from the goals table, progress
 * rows add today's values computed by getDetails from the main and offline databases, and the user
 * row comes from the stored user and authentication data. onCreate registers content observers on
 * the source data URIs and the goals URI, plus a preference listener. The observers collapse
 * bursts of changes on a Handler, then notify this provider's URIs and broadcast
 * ACTION_GOAL_UPDATE. Insert, update and delete throw UnsupportedOperationException.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;

import com.velnenor.lifelog.activityengine.authentication.AuthenticationStore;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.provider.OfflineDatabaseHelper;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.StressData;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.utils.DataBlacklist;
import com.velnenor.lifelog.utils.DataUtils;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoalProvider extends ContentProvider {

    /**
     * Broadcast after data or goal changes settle, so receivers can refresh without observing the
     * provider's URIs.
     */
    public static final String ACTION_GOAL_UPDATE = "com.velnenor.lifelog.ACTION_GOAL_UPDATE";

    /**
     * Codes returned by sUriMatcher; getColumns reuses the same codes to pick a column set, so a
     * new code needs a case in both switches.
     */
    private static final int GOAL_PROGRESS = 1;
    private static final int USER_DATA = 2;
    private static final int GOAL = 3;
    private static final UriMatcher sUriMatcher;
    /**
     * Full column set and default order for progress rows; a projection can only select and
     * reorder among these names.
     */
    private static final String[] GOAL_PROGRESS_COLUMNS = new String[] {
        "category",
        "goal",
        "progress",
        "distance",
        "calories",
        "activity_end_time"
    };
    /**
     * Columns of the single user row, filled by createUserDataCursorRow.
     */
    private static final String[] USER_DATA_COLUMNS = new String[] {
        "id",
        "username",
        "height",
        "weight",
        "gender",
        "bmr",
        "strideLength",
        "runningStrideLength"
    };

    /**
     * Columns of the plain goal rows, a subset of the progress columns.
     */
    private static final String[] GOAL_COLUMNS = new String[] {
        "category",
        "goal"
    };

    /**
     * Debounce delays in milliseconds: 3 s after source data changes, 0.5 s after goal table
     * changes.
     */
    private static final long GOAL_PROGRESS_ON_CHANGE_DELAY = 3000;
    private static final long GOAL_TABLE_ON_CHANGE_DELAY = 500;
    private DatabaseHelper mOpenHelper;
    private OfflineDatabaseHelper mOfflineHelper;
    /**
     * Last posted progress notification, kept so the next change can cancel it before posting a
     * new one.
     */
    private Runnable mGoalProgressNotificationRunnable;
    /**
     * True while a goal notification is waiting to run; changes seen during that wait are folded
     * into it.
     */
    private final AtomicBoolean mGoalChangesQueued = new AtomicBoolean(false);

    /**
     * Both observers post their delayed runnables on this Handler, which runs them on the thread
     * that created the provider.
     */
    private final Handler mHandler = new Handler();

    /**
     * Notifies the user data URI when preferences change so clients read the
     * provider again.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                        final String key) {
                    // getContext can return null, so the notification is skipped in that case.
                    Context context = getContext();
                    if (context != null) {
                        context.getContentResolver().notifyChange(GoalProviderAPI.URI_USER_DATA,
                                null);
                    }
                }
            };

    /**
     * Observes activity, body and offline data. Each onChange cancels the pending notification and
     * posts a new one, so a burst produces one notify and one broadcast 3 s after the last change;
     * changes at 0, 1 and 2 s give a single notification at 5 s.
     */
    private final ContentObserver mGoalProgressTableObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(final boolean selfChange) {
            // Without this removal every change in a burst would fire its own notification and
            // broadcast.
            mHandler.removeCallbacks(mGoalProgressNotificationRunnable);

            mGoalProgressNotificationRunnable = new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context != null) {
                        context.getContentResolver().notifyChange(GoalProviderAPI.URI_GOAL_PROGRESS,
                                null);
                        context.sendBroadcast(new Intent(ACTION_GOAL_UPDATE));
                    }
                }
            };

            // In case we get multiple changes at once, post on the handler.
            mHandler.postDelayed(mGoalProgressNotificationRunnable, GOAL_PROGRESS_ON_CHANGE_DELAY);

        }
    };

    /**
     * Observes the goals table. Unlike the progress observer it does not restart the timer: the
     * first change opens a 500 ms window and later changes inside it are ignored. Changes at 0,
     * 200 and 400 ms give one notification at 500 ms; a change at 600 ms opens a new window.
     */
    private final ContentObserver mGoalTableObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(final boolean selfChange) {
            if (!mGoalChangesQueued.get()) {
                mGoalChangesQueued.set(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before notifying, so a change that arrives while notifications
                        // go out schedules a fresh round.
                        mGoalChangesQueued.set(false);
                        Context context = getContext();
                        if (context != null) {
                            context.sendBroadcast(new Intent(ACTION_GOAL_UPDATE));
                            // Progress rows also carry each goal's target, so a goal change
                            // notifies both URIs.
                            context.getContentResolver().notifyChange(
                                    GoalProviderAPI.URI_GOAL_PROGRESS, null);
                            context.getContentResolver().notifyChange(GoalProviderAPI.URI_GOAL,
                                    null);
                        }
                    }
                }, GOAL_TABLE_ON_CHANGE_DELAY);
            }
        }
    };

    // Setup URI accordingly
    static {
        // Only these three paths under this authority match; any other URI gives NO_MATCH, which
        // makes getType throw and query return an empty cursor.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.velnenor.lifelog.goals", "goal_progress",
                GOAL_PROGRESS);
        sUriMatcher.addURI("com.velnenor.lifelog.goals", "user_data", USER_DATA);
        sUriMatcher.addURI("com.velnenor.lifelog.goals", "goal", GOAL);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not supported");
    }

    @Override
    public String getType(final Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case GOAL_PROGRESS:
                // Every type is a directory type, even for user_data, which returns a single row.
                type = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.goalprovider.goal_progress";
                break;
            case USER_DATA:
                type = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.goalprovider.user_data";
                break;
            case GOAL:
                type = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.goalprovider.goal";
                break;
            default:
                throw new IllegalArgumentException();
        }
        return type;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("insert is not supported");
    }

    @Override
    public boolean onCreate() {
        // Helpers come from getInstance, and every query below reads through them.
        mOpenHelper = DatabaseHelper.getInstance(getContext());
        mOfflineHelper = OfflineDatabaseHelper.getInstance(getContext());

        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        // notifyForDescendants is true, so changes reported on child URIs of each data URI also
        // reach the observer.
        resolver.registerContentObserver(MoveProvider.URI_APPLICATION_DATA,
                true, mGoalProgressTableObserver);
        resolver.registerContentObserver(MoveProvider.URI_HEARTRATE_DATA,
                true, mGoalProgressTableObserver);
        resolver.registerContentObserver(MoveProvider.URI_MUSIC_DATA,
                true, mGoalProgressTableObserver);
        resolver.registerContentObserver(MoveProvider.URI_PHYSICAL_DATA,
                true, mGoalProgressTableObserver);
        resolver.registerContentObserver(MoveProvider.URI_SLEEP_DATA,
                true, mGoalProgressTableObserver);
        resolver.registerContentObserver(MoveProvider.URI_STRESS_DATA,
                true, mGoalProgressTableObserver);

        // The offline tables are observed as well because getDetails merges their rows into
        // today's totals.
        resolver.registerContentObserver(OfflineProvider.URI_PHYSICAL_DATA,
                true, mGoalProgressTableObserver);
        resolver.registerContentObserver(OfflineProvider.URI_SLEEP_DATA,
                true, mGoalProgressTableObserver);
        resolver.registerContentObserver(OfflineProvider.URI_HEARTRATE_DATA,
                true, mGoalProgressTableObserver);
        resolver.registerContentObserver(OfflineProvider.URI_STRESS_DATA,
                true, mGoalProgressTableObserver);

        // Goal edits go to the separate observer with the shorter, non-restarting delay.
        resolver.registerContentObserver(MoveProvider.URI_GOALS, true, mGoalTableObserver);

        // Any key change in this preferences file notifies the user data URI through
        // mPreferenceChangeListener.
        SharedPreferences preferences = context.getSharedPreferences("move_access_prefs",
                Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);

        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String sortOrder) {
        // Rows are never filtered: selection only produces a warning, and selectionArgs and
        // sortOrder are not used.
        if (selection != null) {
            Logger.w("selection parsing not supported");
        }
        if (selection != null) {
            Logger.w("selection parsing not supported");
        }

        List<String> columns;
        MatrixCursor cursor;
        switch (sUriMatcher.match(uri)) {
            case GOAL_PROGRESS:
                // The column order from getColumns sets both the cursor schema and the index each
                // row builder fills.
                columns = getColumns(projection, GOAL_PROGRESS);
                cursor = new MatrixCursor(columns.toArray(new String[columns.size()]));
                List<Goal> goals = getAllGoals(mOpenHelper);
                for (Goal goal : goals) {
                    // getDetails queries the databases again for every goal, so the work grows
                    // with the number of goals.
                    DetailValues progress = getDetails(getContext().getApplicationContext(),
                            mOpenHelper, ActivityType.getActivityType(goal.getType()));
                    cursor.addRow(createGoalProgressCursorRow(columns, goal.getType(), progress,
                            goal));
                }
                break;
            case USER_DATA:
                columns = getColumns(projection, USER_DATA);
                cursor = new MatrixCursor(columns.toArray(new String[columns.size()]));
                User user = User.getUser(getContext(), true);
                // The id column holds the server user id from the authentication store, not a
                // field of User.
                String serverId = AuthenticationStore.loadUserId(getContext());
                cursor.addRow(createUserDataCursorRow(columns, user, serverId));
                break;
            case GOAL:
                columns = getColumns(projection, GOAL);
                cursor = new MatrixCursor(columns.toArray(new String[columns.size()]));
                goals = getAllGoals(mOpenHelper);
                for (Goal goal : goals) {
                    cursor.addRow(createGoalCursorRow(columns, goal));
                }
                break;
            default:
                // Unknown URIs give an empty cursor with no columns instead of an exception.
                cursor = new MatrixCursor(new String[0]);
                break;
        }
        return cursor;
    }

    /**
     * Fills each slot by its column name, so any order the projection asks for works; a name
     * matching no branch leaves null in its slot. Numbers are turned into strings because the row
     * is a String array.
     */
    private String[] createGoalProgressCursorRow(final List<String> columns, final String category,
            final DetailValues values, final Goal goal) {
        String[] row = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            if ("category".equals(column)) {
                row[i] = category;
            } else if ("goal".equals(column)) {
                row[i] = String.valueOf(goal.getGoal());
            } else if ("progress".equals(column)) {
                row[i] = String.valueOf(values.getProgress());
            } else if ("distance".equals(column)) {
                row[i] = String.valueOf(values.getDistance());
            } else if ("calories".equals(column)) {
                row[i] = String.valueOf(values.getCalories());
            } else if ("activity_end_time".equals(column)) {
                row[i] = String.valueOf(values.getEndTime());
            }
        }
        return row;
    }

    /**
     * Same name-driven filling as the progress row, limited to category and goal target.
     */
    private String[] createGoalCursorRow(final List<String> columns, final Goal goal) {
        String[] row = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            if ("category".equals(column)) {
                row[i] = goal.getType();
            } else if ("goal".equals(column)) {
                row[i] = String.valueOf(goal.getGoal());
            }
        }
        return row;
    }

    /**
     * Height, weight and stride values are strings formatted with units by PresentationHelper, not
     * raw numbers; gender is the enum constant's name.
     */
    private String[] createUserDataCursorRow(final List<String> columns, final User user,
            final String serverId) {
        String[] row = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            if ("id".equals(column)) {
                row[i] = serverId;
            } else if ("username".equals(column)) {
                row[i] = user.getUsername();
            } else if ("height".equals(column)) {
                row[i] = PresentationHelper.getUserHeightWithUnit(getContext(), user);
            } else if ("weight".equals(column)) {
                row[i] = PresentationHelper.getUserWeightWithUnit(getContext(), user);
            } else if ("gender".equals(column)) {
                row[i] = user.getGender().name();
            } else if ("bmr".equals(column)) {
                row[i] = String.valueOf(user.getHourlyBaseCalorieBurn());
            } else if ("strideLength".equals(column)) {
                row[i] = PresentationHelper.getUserWalkStepLengthUnit(getContext(), user);
            } else if ("runningStrideLength".equals(column)) {
                row[i] = PresentationHelper.getUserRunStepLengthUnit(getContext(), user);
            }
        }
        return row;
    }

    /**
     * Maps a URI code to its allowed columns and narrows them by the projection. A null or empty
     * projection yields the whole allowed array through Arrays.asList, a fixed-size list backed by
     * the static array, so callers must not add to it. Otherwise names keep the projection's order
     * and unknown ones are left out: projection {"goal", "category"} for GOAL gives [goal,
     * category].
     */
    private List<String> getColumns(final String[] projection, final int uriMatcher) {
        String[] allowed = null;
        switch (uriMatcher) {
            case GOAL_PROGRESS:
                allowed = GOAL_PROGRESS_COLUMNS;
                break;
            case USER_DATA:
                allowed = USER_DATA_COLUMNS;
                break;
            case GOAL:
                allowed = GOAL_COLUMNS;
                break;
            default:
                // An unknown code gives no allowed columns, so the result is empty.
                allowed = new String[]{};
                break;
        }
        List<String> result = new ArrayList<String>();
        if (projection == null || projection.length == 0) {
            result = Arrays.asList(allowed);
        } else {
            for (String column : projection) {
                for (String allowedColumn : allowed) {
                    if (column.equals(allowedColumn)) {
                        result.add(column);
                    } else {
                        Logger.e("Invalid column name " + column);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values,
            final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported");
    }

    /**
     * Computes today's value for one activity type over the window from start of day to now.
     * Duration-based types sum milliseconds and convert to minutes; step and calorie types scale
     * record totals by the share that falls inside the window. Only one branch runs, chosen in the
     * order written, so STEPS and CALORIES are checked before the category tests.
     */
    private DetailValues getDetails(final Context context, final DatabaseHelper openHelper,
            final ActivityType activityType) {
        float progress = 0;
        float distance = 0;
        float calories = 0;
        long lastActivity = 0;
        long now = System.currentTimeMillis();
        // Every query below uses this start of day as its lower bound, and the included-part
        // helpers clip records to the window from here to now.
        long timestamp = TimeUtils.getStartOfDay(now);

        if (activityType.equals(ActivityType.STEPS)) {
            List<PhysicalData> list = getPhysicalDataFrom(timestamp);
            for (PhysicalData physicalData : list) {
                // The factor from getIncludedDataPart scales the record's totals; a factor of 0.5
                // on a record with 1000 steps adds 500 steps.
                float included = DataUtils.getIncludedDataPart(physicalData.getStartTime(),
                        physicalData.getEndTime(), timestamp, now);
                progress += included * physicalData.getTotalStepCount();
                distance += included * physicalData.getDistanceValueInMeters();
                calories += included * physicalData.getTotalAEECalories();
                lastActivity = Math.max(physicalData.getEndTime(), lastActivity);
            }
        } else if (activityType.equals(ActivityType.CALORIES)) {
            List<PhysicalData> list = getPhysicalDataFrom(timestamp);
            // Progress starts from the resting burn: minutes since start of day times the hourly
            // base calorie burn divided by 60. With 60 kcal per hour at 10:00 that is 600 minutes
            // times 1 kcal, or 600 kcal, before active calories are added.
            float currentCalories = User.getUser(context).getHourlyBaseCalorieBurn();
            progress = ((System.currentTimeMillis() - timestamp) / (1000.0f * 60.0f))
                    * (currentCalories / 60.0f);
            for (PhysicalData physicalData : list) {
                float included = DataUtils.getIncludedDataPart(physicalData.getStartTime(),
                        physicalData.getEndTime(), timestamp, now);
                progress += included * physicalData.getTotalAEECalories();
                distance += included * physicalData.getDistanceValueInMeters();
                calories += included * physicalData.getTotalAEECalories();
                lastActivity = Math.max(physicalData.getEndTime(), lastActivity);
            }
        } else if (activityType.equals(ActivityType.SLEEP)) {
            List<SleepData> list = getSleepDataFrom(timestamp);
            for (SleepData sleepData : list) {
                // Sleep minutes are summed whole, without clipping records to the window.
                progress += sleepData.getMinutesSlept();
                lastActivity = Math.max(sleepData.getEndTime(), lastActivity);
            }
        } else if (activityType.equals(ActivityType.WALKING)
                || activityType.equals(ActivityType.RUNNING)
                || activityType.getCategory().equals(ActivityType.Category.VEHICLE)) {
            List<PhysicalData> list = getPhysicalDataFrom(timestamp);
            for (PhysicalData physicalData : list) {
                // Only records classified as this exact type count; progress sums their in-window
                // durations in milliseconds.
                if (activityType.equals(ActivityType.getActivityType(physicalData))) {
                    long startTime = physicalData.getStartTime();
                    long endTime = physicalData.getEndTime();
                    progress += DataUtils.getIncludedDataDuration(physicalData.getStartTime(),
                            physicalData.getEndTime(), timestamp, now);
                    float included = DataUtils.getIncludedDataPart(startTime, endTime, timestamp,
                            now);
                    distance += included * physicalData.getDistanceValueInMeters();
                    calories += included * physicalData.getTotalAEECalories();
                    lastActivity = Math.max(physicalData.getEndTime(), lastActivity);
                }
            }
            // Show progress in minutes
            progress /= (1000.0f * 60.0f);
        } else if (activityType.equals(ActivityType.HEARTRATE)) {
            // Heart rate and stress take the newest reading since start of day instead of a sum,
            // and leave lastActivity at 0.
            HeartRateData data = getLatestHeartRateValue(timestamp);
            progress = data.getHeartRateBPM();
        } else if (activityType.equals(ActivityType.STRESS)) {
            StressData stressData = getLatestStressValue(timestamp);
            progress = stressData.getValue();
        }
        else if (activityType.equals(ActivityType.MUSIC)) {
            // Music time joins music records with app usage classified as music; both lists come
            // only from the main database helper passed in.
            List<MusicData> musicList = getMusicDataFrom(openHelper, timestamp);
            for (MusicData music : musicList) {
                progress += DataUtils.getIncludedDataDuration(music.getStartTime(),
                        music.getEndTime(), timestamp, now);
                lastActivity = Math.max(music.getEndTime(), lastActivity);
            }
            List<ApplicationData> applicationList =
                    getApplicationDataFrom(openHelper, timestamp);
            // Blacklisted packages are dropped from the list before classification, so their usage
            // never counts toward music time.
            DataBlacklist.removeBlacklistedPackages(applicationList);
            for (ApplicationData application : applicationList) {
                if (ActivityType.MUSIC.equals(ActivityType.getActivityType(application))) {
                    progress += DataUtils.getIncludedDataDuration(application.getStartTime(),
                            application.getEndTime(), timestamp, now);
                    lastActivity = Math.max(application.getEndTime(), lastActivity);
                }
            }
            // Converts summed milliseconds to minutes: 5,400,000 ms becomes 90.
            progress /= (1000.0f * 60.0f);
        } else if (activityType.getCategory().equals(ActivityType.Category.APPLICATION)) {
            List<ApplicationData> list = getApplicationDataFrom(openHelper, timestamp);
            for (ApplicationData applicationData : list) {
                if (activityType.equals(ActivityType.getActivityType(applicationData))) {
                    progress += DataUtils.getIncludedDataDuration(applicationData.getStartTime(),
                            applicationData.getEndTime(), timestamp, now);
                    lastActivity = Math.max(applicationData.getEndTime(), lastActivity);
                }
            }
            progress /= (1000.0f * 60.0f);
        }

        // Only progress is rounded to a whole number; distance and calories stay fractional, and
        // lastActivity is 0 when no matching record was found.
        return new DetailValues(Math.round(progress), distance, calories, lastActivity);
    }

    /**
     * Reads the newest heart rate row since the timestamp from the main database, then from the
     * offline one; an offline row, when present, replaces the main result whatever its time. With
     * no rows a default HeartRateData is returned.
     */
    private HeartRateData getLatestHeartRateValue(final long timestamp) {
        HeartRateData result = new HeartRateData();
        String selection = "timestamp >=?";
        String[] selectionsArgs = new String[]{String.valueOf(timestamp)};
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // The LIMIT clause rides on the orderBy argument, so each database returns at most its
        // newest row.
        try (Cursor c = db.query("heartrate",
                null, selection, selectionsArgs, null, null,
                "timestamp DESC LIMIT 1")) {
            if (c != null && c.moveToFirst()) {
                result = DefaultBodyMetricsHandler.extractHeartRateData(c);
            }
        }

        db = mOfflineHelper.getReadableDatabase();
        try (Cursor offlineCursor = db.query("heartrate",
                null, selection, selectionsArgs, null, null,
                "timestamp DESC LIMIT 1")) {
            if (offlineCursor != null && offlineCursor.moveToFirst()) {
                result = DefaultBodyMetricsHandler.extractHeartRateData(offlineCursor);
            }
        }
        return result;
    }

    /**
     * Same two-database lookup as the heart rate query, applied to the stress table, with the
     * offline row taking precedence when one exists.
     */
    private StressData getLatestStressValue(final long timestamp) {
        StressData result = new StressData();
        String selection = "timestamp >=?";
        String[] selectionsArgs = new String[]{String.valueOf(timestamp)};
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        try (Cursor c = db.query("stress",
                null, selection, selectionsArgs, null, null,
                "timestamp DESC LIMIT 1")) {
            if (c != null && c.moveToFirst()) {
                result = DefaultBodyMetricsHandler.extractStressData(c);
            }
        }

        db = mOfflineHelper.getReadableDatabase();
        try (Cursor offlineCursor = db.query("stress",
                null, selection, selectionsArgs, null, null,
                "timestamp DESC LIMIT 1")) {
            if (offlineCursor != null && offlineCursor.moveToFirst()) {
                result = DefaultBodyMetricsHandler.extractStressData(offlineCursor);
            }
        }
        return result;
    }

    /**
     * Selects records ending at or after the timestamp, so records that began before it are kept
     * and later clipped by the included-part helpers. Rows from the main and offline databases are
     * appended into one list without merging duplicates.
     */
    private List<PhysicalData> getPhysicalDataFrom(final long timestamp) {
        List<PhysicalData> result = new ArrayList<PhysicalData>();
        String selection = "end_time >=?";
        String[] selectionsArgs = new String[]{String.valueOf(timestamp)};

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try (Cursor c = db.query("physical_data",
                null, selection, selectionsArgs, null, null, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    result.add(DefaultSyncDataHandler.extractPhysicalData(c));
                }
            }
        }

        db = mOfflineHelper.getReadableDatabase();
        try (Cursor offlineCursor = db.query("physical_data",
                null, selection, selectionsArgs, null, null, null)) {
            if (offlineCursor != null) {
                while (offlineCursor.moveToNext()) {
                    result.add(OfflineSyncDataHandler.extractPhysicalData(offlineCursor, 0));
                }
            }
        }

        return result;
    }

    /**
     * Reads only the main database, through the helper passed in, unlike the physical and sleep
     * queries.
     */
    private List<ApplicationData> getApplicationDataFrom(final DatabaseHelper openHelper,
            final long timestamp) {
        List<ApplicationData> result = new ArrayList<ApplicationData>();
        String selection = "end_time >=?";
        String[] selectionsArgs = new String[]{String.valueOf(timestamp)};
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try (Cursor c = db.query("application_data",
                null, selection, selectionsArgs, null, null, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    result.add(DefaultSyncDataHandler.extractApplicationData(c));
                }
            }
        }

        return result;
    }

    /**
     * Like getApplicationDataFrom, reads only the main database through the passed helper.
     */
    private List<MusicData> getMusicDataFrom(final DatabaseHelper openHelper, final long timestamp) {
        List<MusicData> result = new ArrayList<MusicData>();
        String selection = "end_time >=?";
        String[] selectionsArgs = new String[]{String.valueOf(timestamp)};
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try (Cursor c = db.query("music_data",
                null, selection, selectionsArgs, null, null, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    result.add(DefaultSyncDataHandler.extractMusicData(c));
                }
            }

        }
        return result;
    }

    /**
     * Sleep rows are gathered from both databases; both cursors go through
     * DefaultSyncDataHandler.extractSleepData.
     */
    private List<SleepData> getSleepDataFrom(final long timestamp) {
        List<SleepData> result = new ArrayList<SleepData>();
        String selection = "end_time >=?";
        String[] selectionsArgs = new String[]{String.valueOf(timestamp)};
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        try (Cursor c = db.query("sleep_data",
                new String[0], selection, selectionsArgs, null, null, null, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    result.add(DefaultSyncDataHandler.extractSleepData(c));
                }
            }
        }

        db = mOfflineHelper.getReadableDatabase();
        try (Cursor offlineCursor = db.query("sleep_data", new String[0], selection,
                selectionsArgs, null, null, null, null)) {
            if (offlineCursor != null) {
                while (offlineCursor.moveToNext()) {
                    result.add(DefaultSyncDataHandler.extractSleepData(offlineCursor));
                }
            }
        }
        return result;
    }

    /**
     * Loads every row of the goals table with no filter or ordering, so row order is whatever the
     * database returns.
     */
    private List<Goal> getAllGoals(final DatabaseHelper openHelper) {
        String[] projection = new String[0];
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        SQLiteDatabase database = openHelper.getReadableDatabase();

        List<Goal> goalLst = new ArrayList<>();
        try (Cursor c = database.query("goals",
                projection, selection, selectionArgs, groupBy, having, orderBy)) {
            // moveToFirst guards the do-while, so an empty table yields an empty list.
            if (c != null && c.moveToFirst()) {
                do {
                    GoalWrapper goal = DefaultSyncDataHandler.extractLoggerGoal(c);
                    // Rows that extractLoggerGoal returns null for are skipped rather than failing
                    // the query.
                    if (goal != null) {
                        goalLst.add(goal.getGoalObj());
                    }
                } while (c.moveToNext());
            }
        }
        return goalLst;
    }
}
