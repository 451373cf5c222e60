package com.velnenor.lifelog.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.Photo;
import com.velnenor.lifelog.logger.model.PhotoData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.model.Track;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.Thumbnail;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.utils.TimeUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The default implementation of the data handler for a content provider.
 */
class DefaultSyncDataHandler implements SyncDataHandler {

    /**
     * Both prefixes end in AND and are followed directly by the parenthesised time-span text.
     * Their placeholder must therefore be the first entry in the argument array.
     */
    private static final String QUERY_ACTIVITY_TYPE = "UPPER(activity_type)=? AND";

    private static final String QUERY_CATEGORY = "UPPER(category) =? AND";

    private static final String TAG = DefaultSyncDataHandler.class.getName();

    /**
     * A character class matching '[', ']' and space. It turns Arrays.toString output back into a
     * plain comma-separated list.
     */
    private static final Pattern ARRAY_PATTERN = Pattern.compile("[\\[ \\]]");

    private static final String LOG_TAG = DefaultSyncDataHandler.class.getName();

    private final Context mContext;

    private final ContentResolver mContentResolver;

    /**
     * These are the tables removeActivityData clears by server id. Motion data has no table of its
     * own here because it is stored in URI_PHYSICAL_DATA.
     */
    private static final Uri[] ACTIVITY_DATA_URIS = new Uri[]{
            MoveProvider.URI_APPLICATION_DATA, MoveProvider.URI_MUSIC_DATA,
            MoveProvider.URI_PHYSICAL_DATA, MoveProvider.URI_SLEEP_DATA
    };

    private static Pair<String, String[]> getRecordsAroundTimespanQuery(
            String startKey, String endKey, String fromTime, String toTime) {
        // Matches any record that overlaps [fromTime, toTime]. It catches a record that spans the
        // whole window, one that starts inside it, or one that ends inside it, and BETWEEN is
        // inclusive at both ends. With from=100 and to=200, rows 50–300, 120–180 and 50–100 match,
        // while 50–99 and 201–250 do not. AND binds tighter than OR, so a caller adding another
        // condition must wrap this text in parentheses. The six arguments alternate fromTime and
        // toTime to follow the placeholder order.
        return new Pair<>(startKey + " <=? AND " + endKey + " >=? OR "
                + startKey + " BETWEEN ? AND ? OR "
                + endKey + " BETWEEN ? AND ?",
                new String[]{ fromTime, toTime,
                        fromTime, toTime, fromTime, toTime });
    }

    /**
     * Default constructor for this class
     * @param context A valid context
     */
    DefaultSyncDataHandler(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    @Override
    public void addActivityData(List<ActivityDataResponse> activityDataList) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (ActivityDataResponse activityData : activityDataList) {
            addActivityData(activityData, operations);
        }
        // Operations from every response are collected first and then sent in a single apply call.
        // An empty list sends an empty batch.
        ContentHelper.apply(mContentResolver, operations);
    }

    /**
     * Adds a {@link ActivityDataResponse} to the storage.
     *
     * @param activityDataResponse Activity data as a {@link ActivityDataResponse}.
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    void addActivityData(ActivityDataResponse activityDataResponse,
            ArrayList<ContentProviderOperation> operations) {
        // Motion data and physical data both go to the physical-data table, so getPhysicalData
        // reads them back together. Every array in the response must be non-null, because a null
        // one throws in the for-each loop.
        addPhysicalData(activityDataResponse.getMotionData(), operations);
        addPhysicalData(activityDataResponse.getPhysicalData(), operations);
        addSleepData(activityDataResponse.getSleepData(), operations);
        addApplicationData(activityDataResponse.getApplicationData(), operations);
        addMusicData(activityDataResponse.getMusicData(), operations);
    }

    /**
     * Adds an array of {@link ApplicationData} to the storage.
     *
     * @param applicationData Array of application data to add to the storage.
     *
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    private void addApplicationData(ApplicationData[] applicationData,
            List<ContentProviderOperation> operations) {

        for (ApplicationData appData : applicationData) {
            // Entries whose type resolves to OTHER are never stored.
            if (ActivityType.getActivityType(appData) == ActivityType.OTHER) {
                continue;
            }
            operations.add(ContentProviderOperation
                    .newInsert(MoveProvider.URI_APPLICATION_DATA)
                    .withValues(getContentValues(appData)).build());
        }
    }

    @Override
    public List<ApplicationData> getApplicationData(long fromTime, long toTime,
            String category, boolean ordered) {
        Uri uri = MoveProvider.URI_APPLICATION_DATA;
        Pair<String, String[]> pair = getRecordsAroundTimespanQuery("start_time",
                "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        String selection;
        String[] selectionArgs;
        if (category != null) {
            // The parentheses make the category test apply to all three OR branches. Without them
            // it would bind only to the first branch. The category placeholder comes first in the
            // text, so its argument goes to index 0 and the six time arguments shift to indices 1
            // to 6.
            selection = QUERY_CATEGORY + "(" + pair.first + ")";
            selectionArgs = new String[pair.second.length + 1];
            // Locale.US keeps upper-casing independent of the device locale, to match the
            // UPPER(category) on the column side.
            selectionArgs[0] = category.toUpperCase(Locale.US);
            System.arraycopy(pair.second, 0, selectionArgs, 1, pair.second.length);
        } else {
            selection = pair.first;
            selectionArgs = pair.second;
        }
        // Without ordering, rows come back in whatever order the provider returns them.
        String order = ordered ? "start_time" : null;
        return ContentHelper.queryAllTemplate(mContentResolver, uri,
                selection, selectionArgs, order, new ContentHelper.RowHandler<ApplicationData>() {
                    @Override
                    public ApplicationData extractRowData(Cursor cursor) {
                        return extractApplicationData(cursor);
                    }
                });
    }

    @Override
    public void addLocations(List<MoveLocation[]> locationsList) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (MoveLocation[] locationArray : locationsList) {
            addLocations(locationArray, operations);
        }
        ContentHelper.apply(mContentResolver, operations);
    }

    /**
     * Stores a {@link MoveLocation} in a local storage for easy fetching.
     *
     * @param locations Locations as an array of {@link MoveLocation}.
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    private void addLocations(MoveLocation[] locations, List<ContentProviderOperation> operations) {
        for (MoveLocation location : locations) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_LOCATIONS)
                    .withValues(getContentValues(location)).build());
        }
    }

    @Override
    public void addLocationTypes(List<LocationType> locationTypes) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The list is copied to an array so the array-based helper can be reused.
        addLocationTypes(locationTypes.toArray(new LocationType[locationTypes.size()]), operations);
        ContentHelper.apply(mContentResolver, operations);
    }

    /**
     * Adds an array of {@link LocationType}'s to the storage.
     *
     * @param locationTypes Array of {@link LocationType}.
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    private void addLocationTypes(LocationType[] locationTypes,
            List<ContentProviderOperation> operations) {
        for (LocationType locationType : locationTypes) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_LOCATION_TYPES)
                    .withValues(getContentValues(locationType)).build());
        }
    }

    @Override
    public void removeLocationType(String name) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        removeLocationType(name, operations);
        ContentHelper.apply(mContentResolver, operations);
    }

    /**
     * Removes a {@link LocationType} with the name {@code name} from the storage.
     *
     * @param name The name of the {@link LocationType} to match against.
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    private void removeLocationType(String name, List<ContentProviderOperation> operations) {
        // Deletes every location type with exactly this name.
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_LOCATION_TYPES)
                .withSelection("name=?", new String[]{name}).build());
    }

    @Override
    public List<MoveLocation> getLocations(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery("start_time",
                "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_LOCATIONS,
                query.first, query.second, "start_time",
                new ContentHelper.RowHandler<MoveLocation>() {
                    @Override
                    public MoveLocation extractRowData(Cursor cursor) {
                        return extractLocation(cursor);
                    }
                });
    }

    @Override
    public List<LocationType> getAllLocationTypes() {
        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_LOCATION_TYPES,
                null, null, null, new ContentHelper.RowHandler<LocationType>() {
            @Override
            public LocationType extractRowData(Cursor cursor) {
                return extractLocationType(cursor);
            }
        });
    }

    /**
     * Adds an array of {@link PhysicalData} to the storage.
     *
     * @param physicalData Array of physical data to add to the storage.
     *
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    void addPhysicalData(PhysicalData[] physicalData, List<ContentProviderOperation> operations) {
        for (PhysicalData aPhysicalData : physicalData) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_PHYSICAL_DATA)
                    .withValues(getContentValues(aPhysicalData)).build());
        }
    }

    @Override
    public List<ActivityDataHolder<PhysicalData>> getPhysicalData(long fromTime, long toTime,
            String activityType) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery("start_time",
                "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        String selection;
        String[] selectionArgs;
        if (activityType != null) {
            // Same parenthesising and argument shift as the category filter in getApplicationData.
            selection = QUERY_ACTIVITY_TYPE + "(" + query.first + ")";
            selectionArgs = new String[query.second.length + 1];
            selectionArgs[0] = activityType.toUpperCase(Locale.US);
            System.arraycopy(query.second, 0, selectionArgs, 1, query.second.length);
        } else {
            selection = query.first;
            selectionArgs = query.second;
        }
        return ContentHelper.queryAllTemplate(mContentResolver,
                MoveProvider.URI_PHYSICAL_DATA, selection, selectionArgs, "start_time",
                new ContentHelper.RowHandler<ActivityDataHolder<PhysicalData>>() {
                    @Override
                    public ActivityDataHolder<PhysicalData> extractRowData(Cursor cursor) {
                        return new ActivityDataHolder<>(extractPhysicalData(cursor));
                    }
                });
    }

    /**
     * Adds an array of {@link SleepData} to the storage.
     *
     * @param sleepData Array of sleep data to add to the storage.
     *
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    private void addSleepData(SleepData[] sleepData, List<ContentProviderOperation> operations) {
        for (SleepData aSleepData : sleepData) {
                operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_SLEEP_DATA)
                        .withValues(getContentValues(aSleepData)).build());
        }
    }

    @Override
    public List<ActivityDataHolder<SleepData>> getSleepData(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery("start_time",
                "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_SLEEP_DATA,
                query.first, query.second, "start_time",
                new ContentHelper.RowHandler<ActivityDataHolder<SleepData>>() {
                    @Override
                    public ActivityDataHolder<SleepData> extractRowData(Cursor cursor) {
                        return new ActivityDataHolder<>(extractSleepData(cursor));
                    }
                });
    }

    @Override
    public void addSleepData(SleepData sleepData) {

    }

    @Override
    public List<MusicData> getMusicData(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery("start_time",
                "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_MUSIC_DATA,
                query.first, query.second, "start_time",
                new ContentHelper.RowHandler<MusicData>() {
                    @Override
                    public MusicData extractRowData(Cursor cursor) {
                        return extractMusicData(cursor);
                    }
                });
    }

    @Override
    public List<PhotoData> getPhotoData(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery("start_time",
                "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_PHOTO_DATA,
                query.first, query.second, "start_time",
                new ContentHelper.RowHandler<PhotoData>() {
                    @Override
                    public PhotoData extractRowData(Cursor cursor) {
                        // The photos column holds the items as the server sent them, in JSON.
                        return new PhotoData(cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("server_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("user_id")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("start_time")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("end_time")),
                                new Gson().fromJson(cursor.getString(
                                        cursor.getColumnIndexOrThrow("photos")), Photo[].class));
                    }
                });
    }

    /**
     * Get all goals as a {@link GoalWrapper} for the logger.
     */
    @Override
    public List<GoalWrapper> getAllGoals() {
        List<ActivityType> activitiesToIgnore = new ArrayList<>();
        activitiesToIgnore.add(ActivityType.IDLE);
        activitiesToIgnore.add(ActivityType.HEARTRATE);
        activitiesToIgnore.add(ActivityType.STRESS);
        activitiesToIgnore.add(ActivityType.BOOKMARK);
        String category = "category";
        // The text holds exactly four placeholders, which must equal the size of
        // activitiesToIgnore. Adding or removing an ignored type needs a matching change here.
        String selection = "UPPER(" + category + ") NOT IN (?,?,?,?)";
        String[] selectionArgs = new String[activitiesToIgnore.size()];
        for (int i = 0; i < activitiesToIgnore.size(); i++) {
            selectionArgs[i] = activitiesToIgnore.get(i).getType()
                    .toUpperCase(Locale.US);
        }
        List<GoalWrapper> allGoals = ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_GOALS,
                selection, selectionArgs, "id",
                new ContentHelper.RowHandler<GoalWrapper>() {
                    @Override
                    public GoalWrapper extractRowData(Cursor cursor) {
                        return extractLoggerGoal(cursor);
                    }
                });
        List<GoalWrapper> filteredGoals = new ArrayList<>();
        for (GoalWrapper goal : allGoals) {
            // Goals of type OTHER are dropped here in Java, since the SQL filter only excludes the
            // four categories listed above.
            if (goal.getActivityType() != ActivityType.OTHER) {
                filteredGoals.add(goal);
            }
        }

        // Orders goals by the declaration order of ActivityType. Subtracting ordinals cannot
        // overflow because both are small non-negative values. Collections.sort is stable, so
        // goals of the same type keep the "id" order from the query.
        Collections.sort(filteredGoals, new Comparator<GoalWrapper>() {
            @Override
            public int compare(GoalWrapper leftGoal, GoalWrapper rightGoal) {
                int leftValue = leftGoal.getActivityType().ordinal();
                int rightValue = rightGoal.getActivityType().ordinal();
                return leftValue - rightValue;
            }
        });
        return filteredGoals;
    }

    @Override
    public GoalWrapper getGoalFromActivityType(String type) {
        String category = "category";
        String selection = "UPPER(" + category + ")=?";
        String[] selectionArgs = new String[]{type.toUpperCase(Locale.US)};
        // LIMIT travels inside the sort-order text, so only the goal row for that category with
        // the largest time is returned. A null type throws before any query is made.
        String sort = "time DESC LIMIT 1";
        return ContentHelper.queryOneTemplate(mContentResolver,
                MoveProvider.URI_GOALS, selection, selectionArgs, sort,
                new ContentHelper.RowHandler<GoalWrapper>() {
                    @Override
                    public GoalWrapper extractRowData(Cursor cursor) {
                        return extractLoggerGoal(cursor);
                    }
                });
    }

    /**
     * Counts rows by passing COUNT(*) as the projection, so the result is a single row with the
     * count in column 0. A null or empty cursor yields 0, and the cursor is closed on every path.
     */
    private int getCount(Uri tableUri) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(tableUri,
                    new String[]{" COUNT(*) "}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    @Override
    public boolean setGoalByType(String type, float goal) {
        boolean didUpdate = false;
        // A null or empty type returns false without touching storage.
        if (!TextUtils.isEmpty(type)) {
            ContentValues values = new ContentValues();
            // The goal is stored as text, so 7500f becomes "7500.0".
            values.put("goal", String.valueOf(goal));
            // Exact, case-sensitive match on category, unlike the UPPER comparison in
            // getGoalFromActivityType. Every row with that category is updated.
            String where = "category=?";
            String[] whereArgs = new String[]{type};

            int dataUpdated = mContext.getContentResolver()
                    .update(MoveProvider.URI_GOALS, values, where, whereArgs);
            // True when at least one row changed.
            didUpdate = dataUpdated > 0;
        }
        return didUpdate;
    }

    @Override
    public boolean hasSyncedGoals() {
        return getCount(MoveProvider.URI_GOALS) > 0;
    }

    @Override
    public void addGoal(Goal goal) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_GOALS)
                .withValues(getContentValues(goal)).build());
        ContentHelper.apply(mContentResolver, operations);
    }

    @Override
    public void addGoals(List<Goal> goals) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Goal[] goalArray = goals.toArray(new Goal[goals.size()]);
        addGoals(goalArray, operations);
        ContentHelper.apply(mContentResolver, operations);
    }

    /**
     * Adds an array of {@link Goal} to storage.
     *
     * @param goals Array of {@link Goal} to add to storage.
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    private void addGoals(Goal[] goals, List<ContentProviderOperation> operations) {
        for (Goal goal : goals) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_GOALS)
                    .withValues(getContentValues(goal)).build());
        }
    }

    @Override
    public void updateGoals(List<GoalWrapper> goals) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (GoalWrapper goal : goals) {
            ContentValues values = new ContentValues();
            values.put("notification_status", goal.getNotificationStatus());
            values.put("time_reached", goal.getReachedTime());

            // Every goal row with this category is updated, not only the newest one. All updates
            // go out together in one apply call.
            String[] selectionArgs = {String.valueOf(goal.getGoalObj().getType())};
            operations.add(ContentProviderOperation.newUpdate(MoveProvider.URI_GOALS)
                    .withSelection("category=?", selectionArgs)
                    .withValues(values)
                    .build());
        }
        ContentHelper.apply(mContentResolver, operations);
    }

    /**
     * Adds the common base data from an {@link ActivityData} {@code object} to a {@link
     * ContentValues} {@code object}.
     *
     * @param values The {@link ContentValues} to insert the data into.
     * @param data The {@link ActivityData} to get the data from.
     */
    private static void addCommonContentValues(ContentValues values, ActivityData data) {
        addValueIfNotNull(values, "server_id", data.getServerId());
        addValueIfNotNull(values, "user_id", data.getUserId());
        // String.valueOf on a long is never null, so both times are always written, even when they
        // are zero.
        addValueIfNotNull(values, "start_time", String.valueOf(data.getStartTime()));
        addValueIfNotNull(values, "end_time", String.valueOf(data.getEndTime()));
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the data of a {@link
     * ApplicationData} object.
     *
     * @param applicationData The {@link ApplicationData} to store.
     *
     * @return A {@link ContentValues} object containing all data to store.
     */
    private static ContentValues getContentValues(ApplicationData applicationData) {
        ContentValues values = new ContentValues();
        addCommonContentValues(values, applicationData);
        addValueIfNotNull(values, "app_name", applicationData.getAppName());
        addValueIfNotNull(values, "package_name", applicationData.getPackageName());
        addValueIfNotNull(values, "category", applicationData.getCategory());
        addValueIfNotNull(values, "icon_uri", applicationData.getIconUri());
        return values;
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the data of a {@link
     * MusicData} object.
     *
     * @param musicData The {@link MusicData} to store.
     *
     * @return A {@link ContentValues} object containing all data to store.
     */
    private static ContentValues getContentValues(MusicData musicData) {
        ContentValues values = new ContentValues();
        addCommonContentValues(values, musicData);
        Track[] tracks = musicData.getTracks();
        // An empty track array leaves the column unset, and extractMusicData then yields null
        // tracks. An empty array therefore does not read back as empty. A null array throws on
        // length.
        if (tracks.length > 0) {
            addValueIfNotNull(values, "tracks",
                    new GsonBuilder().create().toJson(tracks));
        }

        return values;
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the {@link
     * PhysicalData} object.
     *
     * @param physicalData The {@link PhysicalData} to store.
     *
     * @return A {@link ContentValues} object containing all data to store.
     */
    private static ContentValues getContentValues(PhysicalData physicalData) {
        ContentValues values = new ContentValues();
        addCommonContentValues(values, physicalData);
        // Arrays.toString writes the "[1, 2, 3]" form that the getStringAs...Array methods parse
        // back. A null array becomes the text "null", so addValueIfNotNull still stores it. That
        // text reads back as a one-element array holding 0, or the string "null" for
        // detailed_distance.
        addValueIfNotNull(values, "step_count",
                Arrays.toString(physicalData.getStepCount()));
        addValueIfNotNull(values, "aee", Arrays.toString(physicalData.getAEE()));
        addValueIfNotNull(values, "activity_type", physicalData.getActivityType());
        addValueIfNotNull(values, "distance", physicalData.getDistance());
        addValueIfNotNull(values, "detailed_distance",
                Arrays.toString(physicalData.getDetailedDistance()));
        return values;
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the {@link
     * SleepData} object.
     *
     * @param sleepData The {@link SleepData} to store.
     *
     * @return A {@link ContentValues} object containing all data to store.
     */
    private static ContentValues getContentValues(SleepData sleepData) {
        ContentValues values = new ContentValues();
        addCommonContentValues(values, sleepData);
        // Uses the same Arrays.toString encoding as the physical arrays, which extractSleepData
        // decodes with getStringAsIntArray.
        addValueIfNotNull(values, "sleep_state", Arrays.toString(sleepData.getSleepState()));
        return values;
    }

    /**
     * Helper method for adding values to a {@link ContentValues} object. The value will not be set
     * if {@code value} is null.
     *
     * @param cv The {@link ContentValues} object to add the values to.
     * @param columnName The column name for the value.
     * @param value The String value.
     */
    private static void addValueIfNotNull(ContentValues cv, String columnName, String value) {
        if (value != null) {
            cv.put(columnName, value);
        }
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the data of a {@link
     * LocationType} object.
     *
     * @param locationType The {@link LocationType} to store.
     *
     * @return A {@link ContentValues} containing all the data to store.
     */
    private ContentValues getContentValues(LocationType locationType) {
        ContentValues values = new ContentValues();
        values.put("type", locationType.getType());
        values.put("name", locationType.getName());
        values.put("location", locationType.getLocation());
        // Stamped with the wall-clock time when the values are built, not with any time taken from
        // the data.
        values.put("time", System.currentTimeMillis());
        return values;
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the data of a {@link
     * MoveLocation} object.

     * @param location The {@link MoveLocation} to store.
     *
     * @return A {@link ContentValues} object containing all data to store.
     */
    private ContentValues getContentValues(MoveLocation location) {
        ContentValues values = new ContentValues();
        values.put("server_id", location.getServerId());
        values.put("start_time",
                TimeUtils.parseTimestring(location.getStartTime()));
        values.put("end_time",
                TimeUtils.parseTimestring(location.getEndTime()));
        values.put("location", location.getLocation());
        LocationType locationType = location.getLocationType();
        // Without a location type, the three location_type columns stay unset and extractLocation
        // reads them back as null.
        if (locationType != null) {
            values.put("location_type", locationType.getType());
            values.put("location_type_name", locationType.getName());
            values.put("location_type_location", locationType.getLocation());
        }
        return values;
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the data of a {@link
     * Goal} object.

     * @param goal The {@link Goal} to store.
     *
     * @return A {@link ContentValues} object containing the data to store.
     */
    private ContentValues getContentValues(Goal goal) {
        ContentValues values = new ContentValues();
        values.put("goal", goal.getGoal());
        values.put("category", goal.getType());
        // Stamped with the wall-clock time at build time. getGoalFromActivityType reads the row
        // with the largest time, so the newest insert for a category is the one it returns.
        values.put("time", System.currentTimeMillis());
        values.put("visibility", goal.getIsVisible());
        return values;
    }

    /**
     * Extracts information from a {@link android.database.Cursor} returned from a query and
     * converts it to a {@link ApplicationData} object.
     *
     * @param cursor The {@link android.database.Cursor} to extract the data from.
     *
     * @return The {@link ApplicationData} extracted from the {@link android.database.Cursor}.
     */
    static ApplicationData extractApplicationData(Cursor cursor) {
        ApplicationData applicationData = null;
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from
            // the cursor. A null cursor yields null instead of throwing.
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int serverIdIndex = cursor.getColumnIndexOrThrow("server_id");
            int userIdIndex = cursor.getColumnIndexOrThrow("user_id");
            int appNameIndex = cursor.getColumnIndexOrThrow("app_name");
            int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
            int endTimeIndex = cursor.getColumnIndexOrThrow("end_time");
            int categoryTypeIndex = cursor.getColumnIndexOrThrow("category");
            int packageNameIndex = cursor.getColumnIndexOrThrow("package_name");
            int iconUriIndex = cursor.getColumnIndexOrThrow("icon_uri");
            String activityType = cursor.getString(categoryTypeIndex);
            applicationData = new ApplicationData(
                    cursor.getInt(idIndex),
                    cursor.getString(serverIdIndex),
                    cursor.getString(userIdIndex),
                    cursor.getLong(startTimeIndex),
                    cursor.getLong(endTimeIndex),
                    activityType,
                    cursor.getString(packageNameIndex),
                    cursor.getString(appNameIndex),
                    cursor.getString(iconUriIndex));
        }

        return applicationData;
    }

    /**
     * Extracts information from a {@link android.database.Cursor} returned from a query and
     * converts it to a {@link MoveLocation} object.
     *
     * @param cursor The {@link android.database.Cursor} to extract the data from.
     *
     * @return The {@link MoveLocation} extracted from the {@link android.database.Cursor}.
     */
    private MoveLocation extractLocation(Cursor cursor) {
        MoveLocation location = null;
        if (cursor != null) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int serverIdIndex = cursor.getColumnIndexOrThrow("server_id");
            int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
            int endTimeIndex = cursor.getColumnIndexOrThrow("end_time");
            int locationIndex = cursor.getColumnIndexOrThrow("location");
            int locationType = cursor.getColumnIndexOrThrow("location_type");
            int locationTypeName = cursor.getColumnIndexOrThrow("location_type_name");
            int locationTypeLocation = cursor.getColumnIndexOrThrow("location_type_location");

            location = new MoveLocation(mContext,
                    cursor.getInt(idIndex),
                    cursor.getString(serverIdIndex),
                    cursor.getLong(startTimeIndex),
                    cursor.getLong(endTimeIndex),
                    cursor.getString(locationIndex), cursor.getString(locationType),
                    cursor.getString(locationTypeName),
                    cursor.getString(locationTypeLocation));
        }
        return location;
    }

    /**
     * Extracts information from a {@link android.database.Cursor} returned from a query and
     * converts it to a {@link LocationType} object.
     *
     * @param cursor The {@link android.database.Cursor} to extract the data from.
     *
     * @return The {@link LocationType} extracted from the {@link android.database.Cursor}.
     */
    private LocationType extractLocationType(Cursor cursor) {
        LocationType locationType = null;
        if (cursor != null) {
            int typeIndex = cursor.getColumnIndexOrThrow("type");
            int typeNameIndex = cursor.getColumnIndexOrThrow("name");
            int typeLocationIndex = cursor.getColumnIndexOrThrow("location");
            locationType = new LocationType(mContext, cursor.getString(typeLocationIndex),
                    cursor.getString(typeIndex), cursor.getString(typeNameIndex));
        }
        return locationType;
    }

    /**
     * Extracts information from a {@link android.database.Cursor} returned from a query and
     * converts it to a {@link PhysicalData} object.
     *
     * @param cursor The {@link android.database.Cursor} to extract the data from.
     *
     * @return The {@link PhysicalData} extracted from the {@link android.database.Cursor}.
     */
    static PhysicalData extractPhysicalData(Cursor cursor) {
        PhysicalData activitySegment = null;
        if (cursor != null) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int serverIdIndex = cursor.getColumnIndexOrThrow("server_id");
            int userIdIndex = cursor.getColumnIndexOrThrow("user_id");
            int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
            int activityTypeIndex = cursor.getColumnIndexOrThrow("activity_type");
            int endTimeIndex = cursor.getColumnIndexOrThrow("end_time");
            int stepCountIndex = cursor.getColumnIndexOrThrow("step_count");
            int aeeIndex = cursor.getColumnIndexOrThrow("aee");
            int distanceIndex = cursor.getColumnIndexOrThrow("distance");
            int detailedDistanceIndex = cursor.getColumnIndexOrThrow("detailed_distance");

            String activityType = cursor.getString(activityTypeIndex);
            activitySegment = new PhysicalData(
                    cursor.getInt(idIndex),
                    cursor.getString(serverIdIndex),
                    cursor.getString(userIdIndex),
                    cursor.getLong(startTimeIndex),
                    cursor.getLong(endTimeIndex),
                    activityType,
                    getStringAsIntArray(cursor.getString(stepCountIndex), 0),
                    getStringAsFloatArray(cursor.getString(aeeIndex), 0),
                    cursor.getString(distanceIndex),
                    getStringAsStringArray(cursor.getString(detailedDistanceIndex), 0));

        }

        return activitySegment;
    }

    /**
     * Extracts information from a {@link android.database.Cursor} returned from a query and
     * converts it to a {@link SleepData} object.
     *
     * @param cursor The {@link android.database.Cursor} to extract the data from.
     *
     * @return The {@link SleepData} extracted from the {@link android.database.Cursor}.
     */
    static SleepData extractSleepData(Cursor cursor) {
        SleepData sleepData = null;
        if (cursor != null) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int serverIdIndex = cursor.getColumnIndexOrThrow("server_id");
            int userIdIndex = cursor.getColumnIndexOrThrow("user_id");
            int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
            int endTimeIndex = cursor.getColumnIndexOrThrow("end_time");
            int sleepCountIndex = cursor.getColumnIndexOrThrow("sleep_state");
            sleepData = new SleepData(
                    cursor.getInt(idIndex),
                    cursor.getString(serverIdIndex),
                    cursor.getString(userIdIndex),
                    cursor.getLong(startTimeIndex),
                    cursor.getLong(endTimeIndex),
                    getStringAsIntArray(cursor.getString(sleepCountIndex), 0));
        }

        return sleepData;
    }

    /**
     * Extracts information from a {@link android.database.Cursor} returned from a query and
     * converts it to a {@link GoalWrapper} object.
     *
     * @param cursor The {@link android.database.Cursor} to extract the data from.
     *
     * @return The {@link GoalWrapper} extracted from the {@link android.database.Cursor}.
     */
    static GoalWrapper extractLoggerGoal(Cursor cursor) {
        GoalWrapper loggerGoal = null;
        if (cursor != null) {
            int goalIndex = cursor.getColumnIndexOrThrow("goal");
            int categoryIndex = cursor.getColumnIndexOrThrow("category");
            int visibilityIndex = cursor.getColumnIndexOrThrow("visibility");
            // time_reached and notification_status are the columns that updateGoals writes back.
            int timeReachedIndex = cursor.getColumnIndexOrThrow("time_reached");
            int notificationIndex = cursor.getColumnIndexOrThrow("notification_status");
            loggerGoal = new GoalWrapper(
                    cursor.getInt(goalIndex),
                    cursor.getString(categoryIndex),
                    cursor.getInt(visibilityIndex) != 0,
                    cursor.getLong(timeReachedIndex),
                    cursor.getInt(notificationIndex));
        }
        return loggerGoal;
    }

    /**
     * Extracts information from a {@link android.database.Cursor} returned from a query and
     * converts it to a {@link MusicData} object.
     *
     * @param cursor The {@link android.database.Cursor} to extract the data from.
     *
     * @return The {@link MusicData} extracted from the {@link android.database.Cursor}.
     */
    static MusicData extractMusicData(Cursor cursor) {
        MusicData musicData = null;

        if (cursor != null) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int serverIdIndex = cursor.getColumnIndexOrThrow("server_id");
            int userIdIndex = cursor.getColumnIndexOrThrow("user_id");
            int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
            int endTimeIndex = cursor.getColumnIndexOrThrow("end_time");
            int tracksIndex = cursor.getColumnIndexOrThrow("tracks");
            String tracksString = cursor.getString(tracksIndex);
            Track[] tracks = null;

            // Empty or null text gives null tracks rather than an empty array.
            if (!TextUtils.isEmpty(tracksString)) {
                Gson gson = new Gson();
                Type typeT = new TypeToken<Track[]>() {
                }.getType();
                tracks = gson.fromJson(tracksString, typeT);
            }

            musicData = new MusicData(cursor.getInt(idIndex), cursor.getString(serverIdIndex),
                    cursor.getString(userIdIndex), cursor.getLong(startTimeIndex),
                    cursor.getLong(endTimeIndex), tracks);
        }

        return musicData;
    }

    @Override
    public List<Weather> getWeather(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery("start_time",
                "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        String sort = "start_time ASC";
        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_WEATHER,
                query.first, query.second, sort,
                new ContentHelper.RowHandler<Weather>() {
                    @Override
                    public Weather extractRowData(Cursor cursor) {
                        return extractWeather(cursor);
                    }
                });
    }

    /**
     * Extracts the {@link Weather} data from the provided {@code cursor}.
     *
     * @param cursor The cursor to extract the data from.
     *
     * @return The extracted data.
     */
    private Weather extractWeather(Cursor cursor) {
        Weather weather = null;

        if (cursor != null) {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
            int endTimeIndex = cursor.getColumnIndexOrThrow("end_time");
            int rainLevelIndex = cursor.getColumnIndexOrThrow("rain_level");
            int snowLevelIndex = cursor.getColumnIndexOrThrow("snow_level");
            int cloudLevelIndex = cursor.getColumnIndexOrThrow("cloud_level");
            int temperatureIndex = cursor.getColumnIndexOrThrow("temperature");
            int mobileLinkIndex = cursor.getColumnIndexOrThrow("mobile_link");

            weather = new Weather(
                    cursor.getInt(idIndex),
                    cursor.getLong(startTimeIndex),
                    cursor.getLong(endTimeIndex),
                    cursor.getInt(rainLevelIndex),
                    cursor.getInt(snowLevelIndex),
                    cursor.getInt(cloudLevelIndex),
                    cursor.getString(temperatureIndex),
                    cursor.getString(mobileLinkIndex));
        }

        return weather;
    }

    @Override
    public void addWeather(List<Weather> weatherList) {

        ContentValues[] values = new ContentValues[weatherList.size()];

        for (int i = 0; i < weatherList.size(); i++) {
            values[i] = getContentValues(weatherList.get(i));
        }

        // Weather is written with bulkInsert rather than an operation batch. An empty list sends
        // an empty array.
        mContentResolver.bulkInsert(MoveProvider.URI_WEATHER, values);
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the data of a {@link
     * Weather} object.
     *
     * @param weather The {@link Weather} to store.
     *
     * @return A {@link ContentValues} object containing all data to store.
     */
    private ContentValues getContentValues(Weather weather) {
        ContentValues values = new ContentValues();

        values.put("start_time", TimeUtils.parseTimestring(weather.getStartTime()));
        values.put("end_time", TimeUtils.parseTimestring(weather.getEndTime()));
        values.put("rain_level", weather.getRainLevel());
        values.put("snow_level", weather.getSnowLevel());
        values.put("cloud_level", weather.getCloudLevel());
        values.put("temperature", weather.getTemperature());
        values.put("mobile_link", weather.getMobileLink());

        return values;
    }

    @Override
    public List<LifeBookmark> getAllBasicBookmarks() {
        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_LIFE_BOOKMARKS,
                null, null, "timestamp DESC", new ContentHelper.RowHandler<LifeBookmark>() {
                    @Override
                    public LifeBookmark extractRowData(Cursor cursor) {
                        return extractBasicBookmarkData(cursor);
                    }
                });
    }

    /**
     * Extract the data from a {@link Cursor} and creates and returns a {@link
     * LifeBookmark} object from this data.
     *
     * @param cursor The cursor containing the data.
     *
     * @return The object with the data to return.
     */
    private LifeBookmark extractBasicBookmarkData(Cursor cursor) {
        int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
        int commentIndex = cursor.getColumnIndexOrThrow("comment");
        long timestamp = 0;
        try {
            // A non-numeric or null timestamp makes Long.parseLong throw NumberFormatException. It
            // is logged and becomes 0 instead of failing the whole query. Unlike the other
            // extractors, this one expects a non-null cursor.
            timestamp = Long.parseLong(cursor.getString(timestampIndex));
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Failed to parse date : " + e.getMessage());
        }

        return new LifeBookmark(timestamp, cursor.getString(commentIndex));
    }

    /**
     * Adds Bookmarks to storage.
     *
     * @param bookmarks Array of {@link LifeBookmark} to add to the storage.
     */
    @Override
    public void addBookmarks(LifeBookmark[] bookmarks) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        addBookmarks(bookmarks, operations);
        ContentHelper.apply(mContentResolver, operations);
    }

    /**
     * Adds Bookmarks to storage.
     *
     * @param bookmarks Array of {@link LifeBookmark} to add to the storage.
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    private void addBookmarks(LifeBookmark[] bookmarks,
            List<ContentProviderOperation> operations) {
        for (LifeBookmark bookmark : bookmarks) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_LIFE_BOOKMARKS)
                    .withValues(getContentValues(bookmark)).build());
        }
    }

    @Override
    public void removeBookmark(String timestamp) {
        // The argument is compared with the stored value, which addBookmarks produced with
        // TimeUtils.parseTimestring. The caller must pass it in that converted form, not as the
        // original time string.
        mContentResolver.delete(MoveProvider.URI_LIFE_BOOKMARKS, "timestamp=?",
                new String[]{ timestamp });
    }

    /**
     * Retrieves a {@link android.content.ContentValues} object populated with the data of a {@link
     * LifeBookmark} object.
     *
     * @param bookmark The {@link LifeBookmark} to store.
     *
     * @return A {@link ContentValues} object containing all data to store.
     */
    private ContentValues getContentValues(LifeBookmark bookmark) {
        ContentValues values = new ContentValues();

        values.put("timestamp", TimeUtils.parseTimestring(bookmark.getTimestamp()));
        values.put("comment", bookmark.getComment());
        values.put("has_sound", bookmark.hasAudio());

        return values;
    }

    @Override
    public void removeActivityData(String serverId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        removeActivityData(serverId, operations);
        ContentHelper.apply(mContentResolver, operations);
    }

    @Override
    public void updateActivityData(String serverId, String targetType) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        updateActivityData(serverId, operations, targetType);
        ContentHelper.apply(mContentResolver, operations);
    }

    /**
     * Removes all activity-datatypes found by serverId
     *
     * @param serverId The server ID.
     */
    private void removeActivityData(String serverId, List<ContentProviderOperation> operations) {
        // Deletes rows with this server id from each of the four activity tables in one batch.
        // Locations, goals, weather and bookmarks are left untouched.
        for (Uri uri : ACTIVITY_DATA_URIS) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("server_id=?", new String[]{serverId})
                    .build());
        }
    }

    /**
     * Updates an activity-datatype found by serverId
     *
     * @param serverId The server ID.
     */
    private void updateActivityData(String serverId, List<ContentProviderOperation> operations,
            String targetType) {
        ContentValues values = new ContentValues();
        // Retyping to bicycle or transportation clears the step counts. The cast to String selects
        // one ContentValues.put overload, since a bare null is ambiguous between them. It stores
        // SQL NULL, which extractPhysicalData turns into an empty int array. A null targetType
        // throws here.
        if (targetType.equalsIgnoreCase(ActivityType.BICYCLE.getType()) || targetType
                .equalsIgnoreCase(ActivityType.TRANSPORTATION.getType())) {
            values.put("step_count", (String) null);
        }
        values.put("activity_type", targetType);
        // Only the physical-data table is updated, because only physical rows are written with
        // activity_type and step_count.
        operations.add(ContentProviderOperation.newUpdate(MoveProvider.URI_PHYSICAL_DATA)
                .withSelection("server_id=?", new String[]{serverId})
                .withValues(values).build());
    }

    /**
     * Adds an array of {@link MusicData} to the storage.
     *
     * @param musicData Array of music data to add to the storage.
     *
     * @param operations Collection of
     * {@link android.content.ContentProviderOperation}s to be performed on communication with the
     * content provider.
     */
    void addMusicData(MusicData[] musicData, List<ContentProviderOperation> operations) {
        for (MusicData aMusicData : musicData) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_MUSIC_DATA)
                    .withValues(getContentValues(aMusicData)).build());
        }
    }

    /**
     * Converts a stringified 'float' array back to a float array
     *
     * @param floatArrayString The stringified array, e.g "[1, 2, 3]" from a {@link
     * java.util.Arrays#toString(float[])} method.
     * @param offset the offset, used if creating a smaller array than the string represents
     *
     * @return The float array.
     */
    static float[] getStringAsFloatArray(String floatArrayString, int offset) {
        float[] floatArray;
        if (floatArrayString == null) {
            floatArray = new float[0];
        } else {
            // ARRAY_PATTERN strips '[', ']' and spaces, so "[1.5, 2, 3]" becomes "1.5,2,3" and
            // splits into three parts. Parts that are empty, "null" or unparseable leave 0 at
            // their position, so indices stay aligned. "[]" splits into one empty part and yields
            // a single 0, not an empty array.
            String[] stringArray = ARRAY_PATTERN.matcher(floatArrayString).replaceAll("")
                    .split(",");
            // offset drops leading elements, so "[1, 2, 3]" with offset 1 gives [2.0, 3.0]. An
            // offset at or beyond the length gives an empty array. A negative offset throws on the
            // first index.
            floatArray = new float[Math.max(0, stringArray.length - offset)];
            for (int i = offset; i < stringArray.length; i++) {
                if (TextUtils.isEmpty(stringArray[i])
                        || stringArray[i].equalsIgnoreCase("null")) {
                    continue;
                }

                try {
                    int index = i - offset;
                    floatArray[index] = Float.valueOf(stringArray[i]);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "Failed to parse string as float array : " + e.getMessage());
                }
            }
        }
        return floatArray;
    }

    /**
     * Converts a stringified int array back to an integer array
     *
     * @param intArrayString The stringified array, e.g "[1, 2, 3]" from a {@link
     * java.util.Arrays#toString(int[])} method.
     * @param offset the offset, used if creating a smaller array than the string represents
     *
     * @return The int array.
     */
    static int[] getStringAsIntArray(String intArrayString, int offset) {
        int[] intArray;
        if (intArrayString == null) {
            intArray = new int[0];
        } else {
            // Same decoding as getStringAsFloatArray: "[5, null, x]" with offset 0 gives [5, 0, 0]
            // and logs an error for "x". "[]" gives [0].
            String[] stringArray = ARRAY_PATTERN.matcher(intArrayString).replaceAll("")
                    .split(",");
            // Length is the part count minus offset, never below zero. A negative offset throws on
            // the first index.
            intArray = new int[Math.max(0, stringArray.length - offset)];
            for (int i = offset; i < stringArray.length; i++) {
                if (TextUtils.isEmpty(stringArray[i])
                        || stringArray[i].equalsIgnoreCase("null")) {
                    continue;
                }

                try {
                    int index = i - offset;
                    intArray[index] = Integer.parseInt(stringArray[i]);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "Failed to parse string as int array : " + e.getMessage());
                }
            }
        }
        return intArray;
    }

    /**
     * Converts a stringified 'String' array back to a String array
     *
     * @param stringArrayString The stringified array, e.g "[1, 2, 3]" from a {@link
     * java.util.Arrays#toString(Object[])} method.
     * @param offset int
     *
     * @return The string array.
     */
    static String[] getStringAsStringArray(String stringArrayString, int offset) {
        String[] array;
        if (stringArrayString == null) {
            array = new String[0];
        } else {
            // Spaces inside elements are stripped too, so an element "a b" comes back as "ab".
            // Unlike the numeric parsers, empty and "null" parts are kept as strings, so "[]"
            // gives a one-element array holding "".
            String[] stringArray = ARRAY_PATTERN.matcher(stringArrayString).replaceAll("")
                    .split(",");
            // An offset equal to the length gives an empty array. A negative offset makes
            // copyOfRange throw.
            if (offset <= stringArray.length) {
                array = Arrays.copyOfRange(stringArray, offset, stringArray.length);
            } else {
                array = new String[0];
            }
        }
        return array;
    }

    @Override
    public long getOldestActivityDataTime() {
        // Starts at Long.MAX_VALUE so the first table's value always replaces it. The result is
        // the smallest of the four tables' oldest times.
        long time = Long.MAX_VALUE;

        long tempTime = ContentHelper.getTimeForOldestValue(
                mContentResolver, MoveProvider.URI_PHYSICAL_DATA);
        if (tempTime < time) {
            time = tempTime;
        }
        tempTime = ContentHelper.getTimeForOldestValue(
                mContentResolver, MoveProvider.URI_APPLICATION_DATA);
        if (tempTime < time) {
            time = tempTime;
        }

        tempTime = ContentHelper.getTimeForOldestValue(
                mContentResolver, MoveProvider.URI_MUSIC_DATA);
        if (tempTime < time) {
            time = tempTime;
        }

        tempTime = ContentHelper.getTimeForOldestValue(
                mContentResolver, MoveProvider.URI_SLEEP_DATA);
        if (tempTime < time) {
            time = tempTime;
        }

        return time;
    }

    @Override
    public long getNumberOfSessionsWithSpotifyLog(long fromTime, long toTime, int maxCount) {
        try (Cursor cursor = mContext.getContentResolver().query(MoveProvider.URI_MUSIC_DATA,
                null,
                getQueryString(fromTime, toTime, maxCount),
                getQueryArguments(fromTime, toTime),
                null)) {
            if (cursor != null) {
                // The count is the number of rows returned, so the LIMIT in the selection caps it.
                return cursor.getCount();
            }
        }
        return 0;
    }

    /**
     * Arguments must be added in the same order and under the same -1 tests as the placeholders in
     * getQueryString. A value of -1 means no bound on that side.
     */
    private String[] getQueryArguments(long fromTime, long toTime) {
        ArrayList<String> arguments = new ArrayList<>();
        if (fromTime != -1) {
            arguments.add(String.valueOf(fromTime));
        }
        if (toTime != -1) {
            arguments.add(String.valueOf(toTime));
        }
        // Matches tracks whose JSON text contains "player":"Spotify" exactly, with no space after
        // the colon, as the compact Gson output written by getContentValues(MusicData) has it.
        arguments.add("%\"player\":\"Spotify\"%");
        return  arguments.toArray(new String[arguments.size()]);

    }

    private String getQueryString(long fromTime, long toTime, int maxCount) {
        // For example, fromTime=1000, toTime=-1 and maxCount=5 give "start_time >=? AND tracks
        // LIKE ? LIMIT 5", with the arguments "1000" and the Spotify pattern. The limit is carried
        // inside the selection text and is always appended here, whatever maxCount is.
        StringBuilder builder = new StringBuilder();
        if (fromTime != -1) {
            builder.append("start_time").append(" >=?");
        }
        if (toTime != -1) {
            if(builder.length() > 0){
                builder.append(" AND ");
            }
            builder.append("end_time").append(" <=?");
        }
        if(builder.length() > 0) {
            builder.append(" AND ");
        }
        builder.append("tracks").append(" LIKE ?");
        builder.append(" LIMIT ").append(maxCount);
        return builder.toString();
    }

    @Override
    public long getNumberOfApplicationData(long fromTime, long toTime, String packageName, int maxCount) {
        try (Cursor cursor = mContext.getContentResolver()
                .query(MoveProvider.URI_APPLICATION_DATA,
                        null,
                        queryWithTimeRange(fromTime, toTime, packageName, maxCount),
                        queryWithTimeRangeArguments(fromTime, toTime, packageName), null)) {
            if (cursor != null) {
                return cursor.getCount();
            }
        }
        return 0;
    }

    private String queryWithTimeRange(long fromTime, long toTime, String packageName, int maxCount) {
        StringBuilder builder = new StringBuilder();
        if (fromTime != -1) {
            builder.append("start_time").append(" >=?");
        }
        if (toTime != -1) {
            if (builder.length() > 0) {
                builder.append(" AND ");
            }
            builder.append("end_time").append(" <=?");
        }
        // packageName is used as a LIKE pattern, so '%' and '_' inside it act as wildcards.
        if(packageName != null){
            if(builder.length() > 0) {
                builder.append(" AND ");
            }
            builder.append("package_name").append(" LIKE ?");
        }
        // Unlike getQueryString, a maxCount of 0 or less adds no limit. With no bounds, no package
        // and a positive maxCount, the selection is "1 LIMIT n".
        if(maxCount > 0) {
            if (builder.length() == 0) {
                builder.append("1");
            }
            builder.append(" LIMIT ").append(maxCount);
        }
        return builder.toString();
    }

    /**
     * Must follow the same order and conditions as the placeholders in queryWithTimeRange.
     */
    private String[] queryWithTimeRangeArguments(long fromTime, long toTime, String packageName) {
        ArrayList<String> arguments = new ArrayList<>();
        if(fromTime != -1){
            arguments.add(String.valueOf(fromTime));
        }
        if(toTime != -1){
            arguments.add(String.valueOf(toTime));
        }
        if(packageName != null){
            arguments.add(packageName);
        }
        return arguments.toArray(new String[arguments.size()]);
    }

    @Override
    public List<Thumbnail> getThumbnailList(long from, long to, int maxThumbnails) {
        // The photo table is read the same way as the content handler reads it.
        return new ContentHandler(mContext).getThumbnailList(from, to, maxThumbnails);
    }
}
