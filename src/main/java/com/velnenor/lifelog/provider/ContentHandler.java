package com.velnenor.lifelog.provider;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ActivityData;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.ApplicationData;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.HeartRateStats;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.MusicData;
import com.velnenor.lifelog.model.Photo;
import com.velnenor.lifelog.model.PhotoData;
import com.velnenor.lifelog.model.PhysicalData;
import com.velnenor.lifelog.model.SleepData;
import com.velnenor.lifelog.model.StressData;
import com.velnenor.lifelog.model.SyncData;
import com.velnenor.lifelog.model.Thumbnail;
import com.velnenor.lifelog.model.Track;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.model.cards.Card;
import com.velnenor.lifelog.model.cards.Component;
import com.velnenor.lifelog.model.cards.Feedback;
import com.velnenor.lifelog.model.cards.Summary;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Player;
import com.velnenor.lifelog.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Responsible for inserting and retrieving data related to structured local logging.
 */
public class ContentHandler implements ContentHandlerBase {
    /**
     * TAG and LOG_TAG hold the same value.
     */
    private static final String TAG = ContentHandler.class.getName();
    /**
     * Matches a single '[', ']' or space. It strips brackets and spacing from stored array strings
     * before splitting.
     */
    private static final Pattern ARRAY_PATTERN = Pattern.compile("[\\[ \\]]");
    private static final String LOG_TAG = ContentHandler.class.getName();
    /**
     * In minutes; see getHeartRateAvgMinMax.
     */
    private static final long MIN_HR_SEARCH_TIME_SPAN = 10;

    /**
     * Ends with AND so callers can append a parenthesized time condition directly after it.
     */
    static final String QUERY_ACTIVITY_TYPE = "UPPER(activity_type)=? AND";
    static final String QUERY_CATEGORY = "UPPER(category) =? AND";
    /**
     * The activity tables keyed by server_id. removeActivityData deletes from every one of them,
     * so a new activity table must be added here to be removable.
     */
    private static final Uri[] ACTIVITY_DATA_URIS = new Uri[]{
            MoveProvider.URI_APPLICATION_DATA,
            MoveProvider.URI_MUSIC_DATA, MoveProvider.URI_PHYSICAL_DATA,
            MoveProvider.URI_SLEEP_DATA, MoveProvider.URI_PHOTO_DATA};

    private final Context mContext;
    private final ContentResolver mContentResolver;

    /**
     * Creates a SQL query to return the rows which has any of the dates inside the specified span,
     * given the start and end columns.
     *
     * @param startDateColumn the name of the column holding the start date
     * @param endDateColumn   the name of the column holding the end date
     * @param fromTime        the millis date for the beginning of the query
     * @param toTime          the millis date for the end of the query
     * @return a new object with the statement and arguments represented as a {@link
     * android.util.Pair} with the statement first and the arguments last
     */
    private static Pair<String, String[]> getRecordsAroundTimespanQuery(final String startDateColumn,
                                                                        final String endDateColumn,
                                                                        final String fromTime,
                                                                        final String toTime) {
        // Matches any row whose interval overlaps [fromTime, toTime], with both ends inclusive.
        // The first clause catches rows that cover the whole span, the second catches rows that
        // start inside it, and the third catches rows that end inside it. For a span of 100 to
        // 200, rows 50–250, 150–300 and 50–120 all match, and 201–300 does not. AND binds tighter
        // than OR, so the statement is correct on its own. It must be wrapped in parentheses
        // before another condition is ANDed onto it.
        final String statement = startDateColumn + " <=? AND " + endDateColumn + " >=? OR "
                + startDateColumn + " BETWEEN ? AND ? OR "
                + endDateColumn + " BETWEEN ? AND ?";
        // The six arguments follow the placeholders in order: (from, to) for the covering clause,
        // then (from, to) for each BETWEEN.
        final String[] data = new String[]{fromTime, toTime, fromTime, toTime, fromTime, toTime};

        return new Pair<>(statement, data);
    }

    /**
     * Creates a SQL query to return the rows which has all dates inside the specified span, given
     * the start and end columns.
     *
     * @param startDateColumn the name of the column holding the start date
     * @param endDateColumn   the name of the column holding the end date
     * @param fromTime        the millis date for the beginning of the query
     * @param toTime          the millis date for the end of the query
     * @return a new object with the statement and arguments represented as a {@link
     * android.util.Pair} with the statement first and the arguments last
     */
    private static Pair<String, String[]> getRecordsWithinTimeSpanQuery(final String startDateColumn,
                                                                        final String endDateColumn,
                                                                        final long fromTime,
                                                                        final long toTime) {
        // Both bounds are inclusive. Passing the same column twice selects point-in-time rows, and
        // a timestamp equal to toTime is still returned.
        return new Pair<>(startDateColumn + " >=? AND " + endDateColumn + " <=?",
                new String[]{String.valueOf(fromTime), String.valueOf(toTime)});
    }

    /**
     * Create a new instance.
     *
     * @param context context to use
     */
    public ContentHandler(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Removes all locally stored content
     */
    public void clearAll() {
        // A null selection deletes every row, so each table listed here is emptied.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_LIFE_BOOKMARKS)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_APPLICATION_DATA)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_GOALS)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_LOCATIONS)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_LOCATION_TYPES)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_PHYSICAL_DATA)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_WEATHER)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_MUSIC_DATA)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_PHOTO_DATA)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_SLEEP_DATA)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_CARDS)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_HEARTRATE_DATA)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_STRESS_DATA)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_PLAYER_DATA)
                .withSelection(null, null).build());
        operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_CHALLENGES_DATA)
                .withSelection(null, null).build());

        apply(operations);
    }

    /**
     * Applies the given sync data to the local database in one transaction
     *
     * @param data the data to be applied
     */
    public void applySyncData(SyncData data) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        addGoals(data.getGoals(), operations);
        // Within each pair the inserts are queued before the deletes. An item listed both as added
        // and as removed is therefore deleted once the batch has run. All five kinds go into the
        // single batch passed to apply.
        removeGoals(data.getRemovedGoals(), operations);

        addActivityData(data.getActivities(), operations);
        removeActivityData(data.getRemovedActivities(), operations);

        addLocations(data.getLocations(), operations);
        removeLocations(data.getRemovedLocations(), operations);

        addBookmarks(data.getBookmarks(), operations);
        removeBookmarks(data.getRemovedBookmarks(), operations);

        addLocationTypes(data.getLocationNames(), operations);
        removeLocationTypes(data.getRemovedLocationNames(), operations);

        // A sync with nothing to add or remove queues no operations, and apply then skips the
        // provider call.
        apply(operations);
    }

    /**
     * Adds a list of ActivityData objects to the local database
     *
     * @param activityDataList the data to be added
     */
    public void addActivityData(List<ActivityDataResponse> activityDataList) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (ActivityDataResponse activityData : activityDataList) {
            addActivityData(activityData, operations);
        }

        apply(operations);
    }

    /**
     * Adds activity data to a list of ContentProviderOperations in order for them to they can all
     * be applied in one transaction
     *
     * @param activityData the data to add
     * @param operations   the list of ContentProviderOperations to use
     */
    private void addActivityData(ActivityDataResponse activityData,
                                 ArrayList<ContentProviderOperation> operations) {
        // The response carries the logger's data types, which the sync data handler stores into
        // the same tables; the photo data is added here.
        new DefaultSyncDataHandler(mContext).addActivityData(activityData, operations);
        addPhotoData(activityData.getPhotoData(), operations);
    }

    /**
     * Adds a list of ApplicationData objects unless their activity type is OTHER
     *
     * @param applicationData the data to be added
     * @param operations      the list of ContentProviderOperations to use
     */
    private void addApplicationData(final ApplicationData[] applicationData,
                                    final List<ContentProviderOperation> operations) {
        for (ApplicationData appData : applicationData) {
            // Rows of type OTHER are never stored by this method.
            if (appData.getType() != ActivityType.OTHER) {
                operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_APPLICATION_DATA)
                        .withValues(getContentValues(appData)).build());
            }
        }
    }

    /**
     * Returns application data from the local storage which details or duration overlaps with
     * the time span specified
     *
     * @param fromTime the start time to search from (inclusive)
     * @param toTime   the end time to search to (inclusive)
     * @return a list of application data with details or duration that overlap with the time
     * span value specified
     */
    public List<ApplicationData> getApplicationData(long fromTime, long toTime) {
        // Rows come back in provider order. getApplicationDataIn returns the same rows sorted by
        // start_time.
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));

        return queryAllTemplate(MoveProvider.URI_APPLICATION_DATA, query.first, query.second, null,
                new RowHandler<ApplicationData>() {
                    @Override
                    public ApplicationData extractRowData(Cursor cursor) {
                        return extractApplicationData(cursor);
                    }
                });
    }

    /**
     * Returns a list of ApplicationData objects from the local storage that overlap the given
     * time span with data from the given category
     *
     * @param category the category to query for
     * @param fromTime the time to start from (inclusive)
     * @param toTime   the time to end on (inclusive)
     * @return a list of {@link ApplicationData} objects
     */
    public List<ApplicationData> getApplicationData(final String category,
                                                    final long fromTime, final long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        // Parenthesized for the same reason as in getPhysicalData. Here the category is
        // upper-cased on both sides.
        String statement = QUERY_CATEGORY + "(" + query.first + ")";
        String[] target = new String[query.second.length + 1];
        // Locale.US keeps the upper-casing the same on every device locale.
        target[0] = category.toUpperCase(Locale.US);
        System.arraycopy(query.second, 0, target, 1, query.second.length);

        return queryAllTemplate(MoveProvider.URI_APPLICATION_DATA, statement, target, null,
                new RowHandler<ApplicationData>() {
                    @Override
                    public ApplicationData extractRowData(Cursor cursor) {
                        return extractApplicationData(cursor);
                    }
                });
    }

    /**
     * Adds a list of MoveLocation arrays to the local storage
     *
     * @param locations the objects to add
     */
    public void addLocations(final List<MoveLocation[]> locations) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (MoveLocation[] locationArray : locations) {
            addLocations(locationArray, operations);
        }

        apply(operations);
    }

    /**
     * Adds insert operations for an array of MoveLocation objects
     *
     * @param locations  the objects to add
     * @param operations the list of ContentProviderOperations to use
     */
    private void addLocations(final MoveLocation[] locations,
                              final List<ContentProviderOperation> operations) {
        for (MoveLocation location : locations) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_LOCATIONS)
                    .withValues(getContentValues(location)).build());
        }
    }

    /**
     * Adds a list of LocationType objects (location names) to the local storage
     *
     * @param locationTypes the objects to add
     */
    public void addLocationTypes(final List<LocationType> locationTypes) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Converted to an array so the batch helper can be reused. All inserts are applied in one
        // apply call.
        final LocationType[] locationTypeArray =
                locationTypes.toArray(new LocationType[locationTypes.size()]);
        addLocationTypes(locationTypeArray, operations);
        apply(operations);
    }

    /**
     * Adds insert operations for an array of LocationType objects (location names)
     *
     * @param locationTypes the objects to add
     * @param operations    the list of ContentProviderOperations to use
     */
    private void addLocationTypes(final LocationType[] locationTypes,
                                  final List<ContentProviderOperation> operations) {
        for (LocationType locationType : locationTypes) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_LOCATION_TYPES)
                    .withValues(getContentValues(locationType)).build());
        }
    }

    /**
     * Removes a LocationType objects (location names) from the local storage
     *
     * @param name the name of the object to remove
     */
    public void removeLocationType(final String name) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        removeLocationType(name, operations);
        apply(operations);
    }

    /**
     * Adds delete operations for an array of LocationType objects (location names)
     *
     * @param locationTypes the objects to remove
     * @param operations    the list of ContentProviderOperations to use
     */
    private void removeLocationTypes(final LocationType[] locationTypes,
                                     final List<ContentProviderOperation> operations) {
        for (LocationType locationType : locationTypes) {
            removeLocationType(locationType.getName(), operations);
        }
    }

    /**
     * Adds a delete operation for a LocationType object (location name)
     *
     * @param name       the name of the object to remove
     * @param operations the list of ContentProviderOperations to use
     */
    private void removeLocationType(final String name,
                                    final List<ContentProviderOperation> operations) {
        // Deletes every location type that has this name.
        ContentProviderOperation operation =
                ContentProviderOperation.newDelete(MoveProvider.URI_LOCATION_TYPES)
                        .withSelection("name=?", new String[]{name}).build();
        operations.add(operation);
    }

    /**
     * Returns a list of ApplicationData objects from the local storage that overlap the given
     * time span
     *
     * @param fromTime the time to start from (inclusive)
     * @param toTime   the time to end on (inclusive)
     * @return a list of ApplicationData objects
     */
    public List<ApplicationData> getApplicationDataIn(final long fromTime, final long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));

        String orderBy = "start_time";

        return queryAllTemplate(MoveProvider.URI_APPLICATION_DATA, query.first, query.second,
                orderBy, new RowHandler<ApplicationData>() {
                    @Override
                    public ApplicationData extractRowData(Cursor cursor) {
                        return extractApplicationData(cursor);
                    }
                });
    }

    /**
     * Returns a list of MoveLocation objects from the local storage that overlap the given time
     * span
     *
     * @param fromTime the time to start from (inclusive)
     * @param toTime   the time to end on (inclusive)
     * @return a list of MoveLocation objects
     */
    public List<MoveLocation> getLocationsIn(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        final String orderBy = "start_time";

        return queryAllTemplate(MoveProvider.URI_LOCATIONS, query.first, query.second, orderBy,
                new RowHandler<MoveLocation>() {
                    @Override
                    public MoveLocation extractRowData(Cursor cursor) {
                        return extractLocation(cursor);
                    }
                });
    }

    /**
     * Returns the first MoveLocation object from the local storage that overlaps the given time
     * span
     *
     * @param fromTime the time to start from (inclusive)
     * @param toTime   the time to end on (inclusive)
     * @return a MoveLocation object, or null if not found
     */
    public MoveLocation getFirstLocationIn(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        // The LIMIT rides in the sort order, so only the earliest-starting overlapping location is
        // read.
        String orderBy = "start_time ASC LIMIT 1";

        return queryOneTemplate(MoveProvider.URI_LOCATIONS, query.first, query.second, orderBy,
                new RowHandler<MoveLocation>() {
                    @Override
                    public MoveLocation extractRowData(Cursor cursor) {
                        return extractLocation(cursor);
                    }
                });
    }

    public MoveLocation getLastLocationIn(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        // Returns the latest-starting location that overlaps the span, or null when there is none.
        String orderBy = "start_time DESC LIMIT 1";

        return queryOneTemplate(MoveProvider.URI_LOCATIONS, query.first, query.second, orderBy,
                new RowHandler<MoveLocation>() {
                    @Override
                    public MoveLocation extractRowData(Cursor cursor) {
                        return extractLocation(cursor);
                    }
                });
    }
    /**
     * Returns a list of LocationType objects from the local storage
     *
     * @return a list of LocationType objects
     */
    public List<LocationType> getAllLocationTypes() {
        return queryAllTemplate(MoveProvider.URI_LOCATION_TYPES, null, null, null,
                new RowHandler<LocationType>() {
                    @Override
                    public LocationType extractRowData(Cursor cursor) {
                        return extractLocationType(cursor);
                    }
                });
    }

    /**
     * Deletes one location per entry, matched by server id.
     */
    private void removeLocations(final MoveLocation[] locations,
                                 List<ContentProviderOperation> operations) {
        for (MoveLocation location : locations) {
            ContentProviderOperation operation =
                    ContentProviderOperation.newDelete(MoveProvider.URI_LOCATIONS)
                            .withSelection("server_id=?",
                                    new String[]{location.getServerId()}).build();
            operations.add(operation);
        }
    }

    /**
     * Adds an array of PhysicalData objects to the list of ContentProviderOperations in order for
     * them to they can all be applied in one transaction
     *
     * @param physicalDataArray the data to be added
     * @param operations   the list of ContentProviderOperations to use
     */
    public void addPhysicalData(final PhysicalData[] physicalDataArray,
                                List<ContentProviderOperation> operations) {
        for (PhysicalData data : physicalDataArray) {
            ContentProviderOperation operation =
                    ContentProviderOperation.newInsert(MoveProvider.URI_PHYSICAL_DATA)
                            .withValues(getContentValues(data)).build();
            operations.add(operation);
        }
    }

    /**
     * Queries the local storage for physical activity data for given activity type within the time
     * span specified
     *
     * @param activityType the activity type to query for
     * @param fromTime     the time to start from (inclusive)
     * @param toTime       the time to end on (inclusive)
     * @return a list of PhysicalData objects matching the activity type and overlapping the time
     * span
     */
    public List<PhysicalData> getPhysicalData(final String activityType, long fromTime,
                                              long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        // The overlap query contains ORs, so it is parenthesized before being ANDed with the
        // activity type.
        final String statement = QUERY_ACTIVITY_TYPE + "(" + query.first + ")";

        String[] target = new String[query.second.length + 1];
        // The argument is upper-cased and compared with the upper-cased activity_type.
        target[0] = activityType.toUpperCase(Locale.US);
        System.arraycopy(query.second, 0, target, 1, query.second.length);

        return queryAllTemplate(MoveProvider.URI_PHYSICAL_DATA, statement, target, null,
                new RowHandler<PhysicalData>() {
                    @Override
                    public PhysicalData extractRowData(Cursor cursor) {
                        return extractPhysicalData(cursor);
                    }
                });
    }

    /**
     * Queries the local storage for all physical activity data within the time span specified
     *
     * @param fromTime the time to start from (inclusive)
     * @param toTime   the time to end on (inclusive)
     * @return a list of PhysicalData objects overlapping the time span
     */
    public List<PhysicalData> getPhysicalData(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));

        String orderBy = "start_time";

        return queryAllTemplate(MoveProvider.URI_PHYSICAL_DATA, query.first, query.second, orderBy,
                new RowHandler<PhysicalData>() {
                    @Override
                    public PhysicalData extractRowData(Cursor cursor) {
                        return extractPhysicalData(cursor);
                    }
                });
    }

    /**
     * Adds an array of SleepData objects to the list of ContentProviderOperations in order for
     * them to they can all be applied in one transaction
     *
     * @param sleepData  the data to be added
     * @param operations the list of ContentProviderOperations to use
     */
    private void addSleepData(SleepData[] sleepData, List<ContentProviderOperation> operations) {
        for (SleepData data : sleepData) {
            ContentProviderOperation operation =
                    ContentProviderOperation.newInsert(MoveProvider.URI_SLEEP_DATA)
                            .withValues(getContentValues(data)).build();
            operations.add(operation);
        }
    }

    /**
     * Queries the local storage for all sleep data overlapping with the time span specified
     *
     * @param fromTime the start time
     * @param toTime   the end time
     * @return list of sleep data matching query
     */
    public List<SleepData> getSleepData(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        String orderBy = "start_time";

        return queryAllTemplate(MoveProvider.URI_SLEEP_DATA, query.first, query.second, orderBy,
                new RowHandler<SleepData>() {
                    @Override
                    public SleepData extractRowData(Cursor cursor) {
                        return extractSleepData(cursor);
                    }
                });
    }

    /**
     * Queries the local storage for all music data overlapping with the time span specified
     *
     * @param fromTime the start time
     * @param toTime   the end time
     * @return list of music data matching query
     */
    public List<MusicData> getMusicData(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        String orderBy = "start_time";

        return queryAllTemplate(MoveProvider.URI_MUSIC_DATA, query.first, query.second, orderBy,
                new RowHandler<MusicData>() {
                    @Override
                    public MusicData extractRowData(Cursor cursor) {
                        return extractMusicData(cursor);
                    }
                });
    }

    /**
     * Queries the local storage for all photo data overlapping with the time span specified
     *
     * @param fromTime the start time
     * @param toTime   the end time
     * @return list of photo data matching query
     */
    public List<PhotoData> getPhotoData(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        String orderBy = "start_time";

        return queryAllTemplate(MoveProvider.URI_PHOTO_DATA, query.first, query.second, orderBy,
                new RowHandler<PhotoData>() {
                    @Override
                    public PhotoData extractRowData(Cursor cursor) {
                        return extractPhotoData(cursor);
                    }
                });
    }

    /**
     * Returns all the logger goals
     *
     * @return list of logger goals
     */
    public List<GoalWrapper> getAllGoals() {
        //Get and remove all goals that are not to be used in the ui
        List<ActivityType> activitiesToIgnore = new ArrayList<>();
        activitiesToIgnore.add(ActivityType.IDLE);
        activitiesToIgnore.add(ActivityType.HEARTRATE);
        activitiesToIgnore.add(ActivityType.STRESS);
        activitiesToIgnore.add(ActivityType.BOOKMARK);

        // There is one placeholder per entry of activitiesToIgnore. Changing the ignored types
        // means changing the number of placeholders to match.
        String where = "UPPER(category) NOT IN (?,?,?,?)";
        String[] whereValues = new String[activitiesToIgnore.size()];
        for (int i = 0; i < activitiesToIgnore.size(); i++) {
            // Upper-cased in Locale.US so the values match UPPER(category) whatever the device
            // locale is.
            whereValues[i] = activitiesToIgnore.get(i).getType().toUpperCase(Locale.US);
        }
        String orderBy = "id";

        List<GoalWrapper> goals = queryAllTemplate(MoveProvider.URI_GOALS, where, whereValues,
                orderBy, new RowHandler<GoalWrapper>() {
                    @Override
                    public GoalWrapper extractRowData(Cursor cursor) {
                        return extractLoggerGoal(cursor);
                    }
                });

        List<GoalWrapper> resultList = new ArrayList<>();
        for (GoalWrapper goal : goals) {
            // OTHER is filtered in memory on the parsed activity type, after the SQL filter has
            // run.
            if (goal.getActivityType() != ActivityType.OTHER) {
                resultList.add(goal);
            }
        }

        // Collections.sort is stable, so goals with the same activity type keep the id order from
        // the query. Ordinals are small non-negative ints, so the subtraction cannot overflow.
        Collections.sort(resultList, new Comparator<GoalWrapper>() {
            @Override
            public int compare(GoalWrapper lhs, GoalWrapper rhs) {
                int lhsAT = lhs.getActivityType().ordinal(), rhsAT = rhs.getActivityType().ordinal();
                return lhsAT - rhsAT;
            }
        });

        return resultList;
    }

    /**
     * Queries the local storage for the most recent goal of the specified type
     *
     * @param type the type of goal to retrieve
     * @return the most recent goal of the specified type
     */
    public GoalWrapper getGoalFromActivityType(String type) {
        // UPPER on the column and the upper-cased argument make the category match
        // case-insensitive. Returns null when no goal matches.
        String where = "UPPER(category)=?";
        String[] whereValues = new String[]{type.toUpperCase(Locale.US)};
        String orderBy = "time DESC LIMIT 1";

        return queryOneTemplate(MoveProvider.URI_GOALS, where, whereValues, orderBy,
                new RowHandler<GoalWrapper>() {
                    @Override
                    public GoalWrapper extractRowData(Cursor cursor) {
                        return extractLoggerGoal(cursor);
                    }
                });
    }

    /**
     * Queries the local storage for the amount of rows given a content uri.
     *
     * @param uri the uri specifying a table
     * @return amount of rows in the specified table
     */
    public int getCount(Uri uri) {
        try (Cursor cursor = mContext.getContentResolver().query(
                uri, new String[]{" COUNT(*) "}, null, null, null)) {

            // Returns 0 when the cursor is null or has no rows.
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }

            return cursor.getInt(0);
        }
    }

    /**
     * Sets the specified type's goal with the new goal
     *
     * @param type Activity type
     * @param goal The new goal
     * @return true when successful, false not successful
     */
    public boolean setGoalByType(String type, float goal) {
        boolean result = false;
        // A null or empty type returns false without touching the database.
        if (!TextUtils.isEmpty(type)) {
            ContentValues values = new ContentValues();
            values.put("goal", String.valueOf(goal));
            // Matched exactly, case included, unlike the UPPER comparison in
            // getGoalFromActivityType.
            String where = "category=?";
            int updatedRows = mContext.getContentResolver()
                    .update(MoveProvider.URI_GOALS, values, where, new String[]{type});
            // True only when at least one row changed. A category with no stored goal is not
            // created.
            result = updatedRows > 0;
        }

        return result;
    }

    /**
     * Adds a new goal to the local storage
     *
     * @param data the new goal
     */
    public void addGoal(Goal data) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation operation =
                ContentProviderOperation.newInsert(MoveProvider.URI_GOALS)
                        .withValues(getContentValues(data)).build();
        operations.add(operation);

        apply(operations);
    }

    /**
     * Adds new List of goals to the local storage
     *
     * @param goals to be added
     */
    public void addGoals(final List<Goal> goals) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Goal[] goalsList = goals.toArray(new Goal[goals.size()]);
        addGoals(goalsList, operations);
        apply(operations);
    }

    /**
     * Applies all given content operations in one transaction
     *
     * @param operations the operations to apply
     */
    private void apply(ArrayList<ContentProviderOperation> operations) {
        // Failures are only logged, and callers get neither a result nor an exception. An empty
        // list skips the provider call.
        try {
            if (operations.size() > 0) {
                // All operations go to the provider under this authority in a single applyBatch
                // call.
                mContentResolver.applyBatch("com.velnenor.lifelog", operations);
            }
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(LOG_TAG, "Exception in applyBatch : " + e.getMessage());
        }
    }

    /**
     * Adds an array of goals to the list of ContentProviderOperations in order for them
     * to they can all be applied in one transaction
     *
     * @param goalsList  the goals to be added
     * @param operations the list of ContentProviderOperations to use
     */
    private void addGoals(Goal[] goalsList, List<ContentProviderOperation> operations) {
        for (Goal goal : goalsList) {
            operations.add(ContentProviderOperation.newInsert(MoveProvider.URI_GOALS)
                    .withValues(getContentValues(goal)).build());
        }
    }

    /**
     * Updates all goals, if they exists in the database
     *
     * @param goals to be updated
     */
    public void updateGoals(List<GoalWrapper> goals) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (GoalWrapper goal : goals) {
            ContentValues goalValues = new ContentValues();
            goalValues.put("notification_status", goal.getNotificationStatus());
            goalValues.put("time_reached", goal.getReachedTime());

            // Only existing rows for the category are updated; nothing is inserted for an unknown
            // category. String.valueOf turns a null type into the string "null".
            String whereGoalValue = "category=?";
            String[] whereGoalArgs = new String[]{String.valueOf(goal.getGoalObj().getType())};

            operations.add(ContentProviderOperation.newUpdate(MoveProvider.URI_GOALS)
                    .withSelection(whereGoalValue, whereGoalArgs).withValues(goalValues).build());
        }

        apply(operations);
    }

    /**
     * Removes an array of goals to the list of ContentProviderOperations in order for
     * them to they can all be applied in one transaction
     *
     * @param goals      the goals to be removed
     * @param operations the list of ContentProviderOperations to use
     */
    private void removeGoals(Goal[] goals, List<ContentProviderOperation> operations) {
        for (Goal goal : goals) {
            operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_GOALS)
                    .withSelection("category=?", new String[]{goal.getType()}).build());
        }
    }

    /**
     * Adds the given HeartRateData objects
     *
     * @param hrData to be added
     */
    public void addHeartRateData(HeartRateData[] hrData) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (HeartRateData data : hrData) {
            // Readings of 0 bpm or less are not stored.
            if (data.getHeartRateBPM() > 0) {
                operations.add(
                        ContentProviderOperation.newInsert(MoveProvider.URI_HEARTRATE_DATA)
                                .withValues(getContentValues(data)).build());
            }
        }

        apply(operations);
    }

    /**
     * Returns all Heart Rate data within the time span in ascending order
     *
     * @param fromTime the start time
     * @param toTime   the end time
     * @return list of HeartRateData objects within the time span
     */
    public List<HeartRateData> getHeartRateDataAsc(long fromTime, long toTime) {
        return getHeartRateData(fromTime, toTime, "ASC");
    }

    /**
     * As getHeartRateDataAsc, newest first.
     */
    public List<HeartRateData> getHeartRateDataDesc(long fromTime, long toTime) {
        return getHeartRateData(fromTime, toTime, "DESC");
    }

    /**
     * Queries the local storage for all stored hr measurements within the time span specified
     *
     * @param fromTime the start time
     * @param toTime   the end time
     * @param desc     the sort order appended after the timestamp column
     * @return list of HeartRateData objects within the time span
     */
    private List<HeartRateData> getHeartRateData(long fromTime, long toTime, String desc) {
        Pair<String, String[]> query = getRecordsWithinTimeSpanQuery(
                "timestamp", "timestamp", fromTime, toTime);
        return getHeartRateData(query.first, query.second, desc);
    }

    public HeartRateData getLastHeartRateReading() {
        // The LIMIT clause rides in the sort order that getHeartRateData appends after "timestamp
        // ". A null selection searches the whole table. Returns null when there are no readings.
        List<HeartRateData> list = getHeartRateData(null, null, " DESC LIMIT 1");
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    public HeartRateData getLastHeartRateReadingBetween(final long fromTime,
                                                        final long toTime) {
        // The newest reading with a timestamp within [fromTime, toTime], or null when there is
        // none.
        List<HeartRateData> list = getHeartRateData(fromTime, toTime, " DESC LIMIT 1");
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    private List<HeartRateData> getHeartRateData(String statement, String[] data, String desc) {
        // desc is concatenated verbatim, so it may also carry a LIMIT clause.
        final String orderBy = "timestamp " + desc;
        return queryAllTemplate(MoveProvider.URI_HEARTRATE_DATA, statement, data, orderBy,
                new RowHandler<HeartRateData>() {
                    @Override
                    public HeartRateData extractRowData(Cursor cursor) {
                        return extractHeartRateData(cursor);
                    }
                });
    }

    /**
     * Retrieves average, min and max hr values in the time span specified
     *
     * @param fromTime the time to start from (inclusive)
     * @param toTime   the time to end on (inclusive)
     * @return value of -1 indicates no stats for this span
     */
    public HeartRateStats getHeartRateAvgMinMax(final long fromTime,
                                                final long toTime) {
        // min starts at Integer.MAX_VALUE so the first reading always replaces it. max starts at
        // -1, below any bpm that addHeartRateData stores.
        int avg = -1, min = Integer.MAX_VALUE, max = -1;
        long sum = 0, noOfItems = 0, fromTimeParam = fromTime, toTimeParam = toTime;

        //Make sure we at least search for a specific min span
        if ((toTime - fromTime) <= TimeUnit.MINUTES.toMillis(
                MIN_HR_SEARCH_TIME_SPAN)) {
            // Spans of ten minutes or less are widened by five minutes on each side. For fromTime
            // 1,000,000 and toTime 1,180,000 (three minutes), the search runs from 700,000 to
            // 1,480,000. The stats carry the widened bounds, not the requested ones.
            fromTimeParam = fromTime - TimeUnit.MINUTES.toMillis(5);
            toTimeParam = toTime + TimeUnit.MINUTES.toMillis(5);
        }

        Pair<String, String[]> query = getRecordsWithinTimeSpanQuery(
                "timestamp", "timestamp", fromTimeParam,
                toTimeParam);

        try (Cursor cursor = mContext.getContentResolver().query(
                MoveProvider.URI_HEARTRATE_DATA, null, query.first, query.second, null)) {
            if (cursor != null) {
                int column = cursor.getColumnIndexOrThrow("bpm");
                while (cursor.moveToNext()) {
                    int value = cursor.getInt(column);
                    noOfItems++;
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                    sum += value;
                }
            }
        }

        // The average uses integer division and truncates, so readings 60 and 61 give 60. With no
        // readings min is reset to -1, and avg, min and max are then all -1.
        if (noOfItems > 0) {
            avg = (int) (sum / noOfItems);
        } else {
            min = -1;
        }

        return new HeartRateStats(avg, min, max, fromTimeParam, toTimeParam);
    }

    /**
     * Adds the given StressData objects
     *
     * @param stressDataConstructors to be added
     */
    public void addStress(StressData[] stressDataConstructors) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (StressData stressItem : stressDataConstructors) {
            // Null entries in the array are skipped.
            if (stressItem != null) {
                operations.add(
                        ContentProviderOperation.newInsert(MoveProvider.URI_STRESS_DATA)
                                .withValues(getContentValues(stressItem)).build());
            }
        }

        apply(operations);
    }

    /**
     * Returns all Stress data within the time span in ascending order
     *
     * @param fromTime the start time
     * @param toTime   the end time
     * @return list of StressData objects within the time span
     */
    public List<StressData> getStressDataAsc(long fromTime, long toTime) {
        return getStressData(fromTime, toTime, "ASC");
    }

    /**
     * As getStressDataAsc, newest first.
     */
    public List<StressData> getStressDataDesc(long fromTime, long toTime) {
        return getStressData(fromTime, toTime, "DESC");
    }

    /**
     * Queries the local storage for all stored stress measurements within the time span
     * specified
     *
     * @param fromTime the start time
     * @param toTime   the end time
     * @param desc     the sort order appended after the timestamp column
     * @return list of StressData objects within the time span
     */
    private List<StressData> getStressData(long fromTime, long toTime, String desc) {
        Pair<String, String[]> query = getRecordsWithinTimeSpanQuery(
                "timestamp", "timestamp", fromTime, toTime);
        return getStressData(query.first, query.second, desc);
    }

    public StressData getLastStressReading() {
        String where = null;
        String[] whereValues = null;
        // The LIMIT in the sort order keeps only the newest row. Returns null when there are no
        // readings.
        String orderBy = "timestamp DESC LIMIT 1";
        return queryOneTemplate(MoveProvider.URI_STRESS_DATA, where, whereValues, orderBy,
                new RowHandler<StressData>() {
                    @Override
                    public StressData extractRowData(Cursor cursor) {
                        return extractStressData(cursor);
                    }
                });
    }

    private List<StressData> getStressData(String statement, String[] data, String desc) {
        final String orderBy = "timestamp " + desc;
        return queryAllTemplate(MoveProvider.URI_STRESS_DATA, statement, data, orderBy,
                new RowHandler<StressData>() {
                    @Override
                    public StressData extractRowData(Cursor cursor) {
                        return extractStressData(cursor);
                    }
                });
    }

    /**
     * Maps the cursor's current row to an object. queryAllTemplate drops rows for which it returns
     * null.
     */
    private abstract static class RowHandler<T> {
        public abstract T extractRowData(Cursor cursor);
    }

    /**
     * Reads only the first row and returns null when the cursor is null or empty. Any LIMIT must
     * be carried in orderBy.
     */
    private <T> T queryOneTemplate(Uri uri, String statement, String[] target, String orderBy,
                                   RowHandler<T> handler) {
        T result = null;

        try (Cursor cursor = mContext.getContentResolver()
                .query(uri, null, statement, target, orderBy)) {

            if (cursor != null && cursor.moveToFirst()) {
                result = handler.extractRowData(cursor);
            }
        }

        return result;
    }

    /**
     * Always returns a list, which is empty when the cursor is null or has no rows.
     */
    private <T> ArrayList<T> queryAllTemplate(Uri uri, String statement, String[] target,
                                              String orderBy, RowHandler<T> handler) {

        ArrayList<T> dataList = new ArrayList<>();
        try (Cursor cursor = mContentResolver
                .query(uri, null, statement, target, orderBy)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    T data = handler.extractRowData(cursor);
                    if (data != null) {
                        dataList.add(data);
                    }
                }
            }
        }

        return dataList;
    }

    /**
     * Creates ContentValues based on an ActivityData object
     *
     * @param data source object for data
     * @return new ContentValues based on the data segment
     */
    public static ContentValues getContentValues(final ActivityData data) {
        ContentValues values = new ContentValues();
        // Only non-null fields are written. Columns the data object has no value for are left out
        // of the insert.
        addValueIfNotNull(values, "id", data);
        addValueIfNotNull(values, "server_id", data);
        addValueIfNotNull(values, "user_id", data);
        addValueIfNotNull(values, "start_time", data);
        addValueIfNotNull(values, "end_time", data);
        addValueIfNotNull(values, "app_name", data);
        addValueIfNotNull(values, "package_name", data);
        addValueIfNotNull(values, "category", data);
        addValueIfNotNull(values, "icon_uri", data);
        addValueIfNotNull(values, "tracks", data);
        addValueIfNotNull(values, "photos", data);
        addValueIfNotNull(values, "step_count", data);
        addValueIfNotNull(values, "aee", data);
        addValueIfNotNull(values, "floors", data);
        addValueIfNotNull(values, "hits", data);
        addValueIfNotNull(values, "activity_type", data);
        addValueIfNotNull(values, "distance", data);
        addValueIfNotNull(values, "detailed_distance", data);
        addValueIfNotNull(values, "sleep_state", data);
        return values;
    }

    /**
     * Adds a value to the given ContentValues if it is not null
     *
     * @param values the ContentValues to add to
     * @param column the column key to use
     * @param data   the data object
     */
    private static void addValueIfNotNull(final ContentValues values,
                                          final String column, final ActivityData data) {
        // A null value leaves the column out of the ContentValues entirely rather than storing
        // null.
        final String value = data.getData(column);
        if (value != null) {
            values.put(column, value);
        }
    }

    private ContentValues getContentValues(LocationType locationType) {
        ContentValues values = new ContentValues();
        values.put("type", locationType.getType());
        values.put("name", locationType.getName());
        values.put("location", locationType.getLocation());
        // Stamped with the insertion time, not a time taken from locationType.
        values.put("time", System.currentTimeMillis());

        return values;
    }

    private ContentValues getContentValues(MoveLocation location) {
        ContentValues values = new ContentValues();

        values.put("server_id", location.getServerId());
        // Time strings are converted by TimeUtils so that the overlap queries compare numbers.
        values.put("start_time",
                TimeUtils.parseTimestring(location.getStartTime()));
        values.put("end_time",
                TimeUtils.parseTimestring(location.getEndTime()));
        values.put("location", location.getLocation());
        values.put("name", location.getName());

        final LocationType locationType = location.getLocationType();
        // Without a location type the three location type columns are left out and read back as
        // null.
        if (locationType != null) {
            values.put("location_type", locationType.getType());
            values.put("location_type_name", locationType.getName());
            values.put("location_type_location", locationType.getLocation());
        }
        return values;
    }

    /**
     * Converts goal data to ContentValues
     *
     * @param goal the Goal object to use as data source
     * @return the new ContentValues
     */
    private ContentValues getContentValues(Goal goal) {
        ContentValues values = new ContentValues();

        values.put("goal", goal.getGoal());
        values.put("category", goal.getType());
        // The insertion time. getGoalFromActivityType sorts on it to pick the most recent goal per
        // category.
        values.put("time", System.currentTimeMillis());
        values.put("visibility", goal.getIsVisible());

        return values;
    }

    /**
     * Converts heart rate data to content values
     *
     * @param data the object to use as data source
     * @return the new ContentValues
     */
    private ContentValues getContentValues(HeartRateData data) {
        ContentValues values = new ContentValues();

        values.put("timestamp", data.getTimeStampLong());
        values.put("bpm", data.getHeartRateBPM());

        return values;
    }

    /**
     * Converts stress data to content values
     *
     * @param data the object to use as data source
     * @return the new ContentValues
     */
    private ContentValues getContentValues(StressData data) {
        ContentValues values = new ContentValues();

        values.put("timestamp", data.getTimeStampLong());
        values.put("value", data.getValue());

        return values;
    }

    /**
     * Extracts an ApplicationData object from a cursor query result
     */
    static ApplicationData extractApplicationData(Cursor cursor) {
        // Returns null only for a null cursor. A missing column makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        ApplicationData data = null;
        if (cursor != null) {
            final int id = cursor.getColumnIndexOrThrow("id");
            final int serverId = cursor.getColumnIndexOrThrow(
                    "server_id");
            final int userId =
                    cursor.getColumnIndexOrThrow("user_id");
            final int appNameId =
                    cursor.getColumnIndexOrThrow("app_name");
            final int startId =
                    cursor.getColumnIndexOrThrow("start_time");
            final int endId =
                    cursor.getColumnIndexOrThrow("end_time");
            final int categoryId =
                    cursor.getColumnIndexOrThrow("category");
            final int packageNameId =
                    cursor.getColumnIndexOrThrow("package_name");
            final int iconURIId =
                    cursor.getColumnIndexOrThrow("icon_uri");

            final String category = cursor.getString(categoryId);

            data = new ApplicationData(cursor.getInt(id), cursor.getString(serverId),
                    cursor.getString(userId), cursor.getLong(startId), cursor.getLong(endId),
                    category, cursor.getString(packageNameId),
                    cursor.getString(appNameId), cursor.getString(iconURIId));
        }
        return data;
    }

    /**
     * Extracts an MoveLocation object from a cursor query result
     */
    private MoveLocation extractLocation(Cursor cursor) {
        MoveLocation data = null;
        if (cursor != null) {
            final int id = cursor.getColumnIndexOrThrow("id");
            final int serverId = cursor.getColumnIndexOrThrow(
                    "server_id");
            final int startId =
                    cursor.getColumnIndexOrThrow("start_time");
            final int endId =
                    cursor.getColumnIndexOrThrow("end_time");
            final int locationId =
                    cursor.getColumnIndexOrThrow("location");
            final int nameId =
                    cursor.getColumnIndexOrThrow("name");
            final int locationTypeId =
                    cursor.getColumnIndexOrThrow("location_type");
            final int locationTypeNameId =
                    cursor.getColumnIndexOrThrow("location_type_name");
            final int locationTypeLocationId = cursor.getColumnIndexOrThrow(
                    "location_type_location");

            data = new MoveLocation(mContext, cursor.getInt(id), cursor.getString(serverId),
                    cursor.getLong(startId), cursor.getLong(endId), cursor.getString(locationId),
                    cursor.getString(nameId),
                    cursor.getString(locationTypeId), cursor.getString(locationTypeNameId),
                    cursor.getString(locationTypeLocationId));
        }
        return data;
    }

    private LocationType extractLocationType(Cursor cursor) {
        LocationType data = null;
        if (cursor != null) {

            final int typeId = cursor.getColumnIndexOrThrow("type");
            final int nameId = cursor.getColumnIndexOrThrow("name");
            final int locationId =
                    cursor.getColumnIndexOrThrow("location");

            data = new LocationType(mContext, cursor.getString(locationId),
                    cursor.getString(typeId), cursor.getString(nameId));
        }
        return data;
    }

    /**
     * Extracts a PhysicalData object from a cursor query result
     */
    static PhysicalData extractPhysicalData(Cursor cursor) {
        PhysicalData data = null;
        if (cursor != null) {
            final int id = cursor.getColumnIndexOrThrow("id");
            final int serverId =
                    cursor.getColumnIndexOrThrow("server_id");
            final int userId =
                    cursor.getColumnIndexOrThrow("user_id");
            final int startId =
                    cursor.getColumnIndexOrThrow("start_time");
            final int activityTypeId =
                    cursor.getColumnIndexOrThrow("activity_type");
            final int endId =
                    cursor.getColumnIndexOrThrow("end_time");
            final int stepCountId =
                    cursor.getColumnIndexOrThrow("step_count");
            final int aeeId = cursor.getColumnIndexOrThrow("aee");
            final int floorsId =
                    cursor.getColumnIndexOrThrow("floors");
            final int hitsCountId =
                    cursor.getColumnIndexOrThrow("hits");
            final int distanceId =
                    cursor.getColumnIndexOrThrow("distance");
            final int detailedDistanceId =
                    cursor.getColumnIndexOrThrow("detailed_distance");

            final String type = cursor.getString(activityTypeId);

            data = new PhysicalData(cursor.getInt(id), cursor.getString(serverId),
                    cursor.getString(userId), cursor.getLong(startId),
                    cursor.getLong(endId), type,
                    getStringAsIntArray(cursor.getString(stepCountId)),
                    getStringAsFloatArray(cursor.getString(aeeId)),
                    getStringAsIntArray(cursor.getString(floorsId)),
                    getStringAsIntArray(cursor.getString(hitsCountId)),
                    cursor.getString(distanceId),
                    getStringAsStringArray(cursor.getString(detailedDistanceId)));
        }
        return data;
    }

    /**
     * Extracts a SleepData object from a cursor query result
     */
    static SleepData extractSleepData(Cursor cursor) {
        SleepData data = null;
        if (cursor != null) {
            int id = cursor.getColumnIndexOrThrow("id");
            int serverId = cursor.getColumnIndexOrThrow("server_id");
            int userId = cursor.getColumnIndexOrThrow("user_id");
            int startId = cursor.getColumnIndexOrThrow("start_time");
            int endId = cursor.getColumnIndexOrThrow("end_time");
            int sleepCountId = cursor.getColumnIndexOrThrow(
                    "sleep_state");

            data = new SleepData(cursor.getInt(id), cursor.getString(serverId),
                    cursor.getString(userId), cursor.getLong(startId),
                    cursor.getLong(endId),
                    getStringAsIntArray(cursor.getString(sleepCountId)));
        }
        return data;
    }

    /**
     * Extracts a GoalWrapper object from a cursor query result
     */
    static GoalWrapper extractLoggerGoal(Cursor cursor) {
        GoalWrapper data = null;
        if (cursor != null) {
            int goalId = cursor.getColumnIndexOrThrow("goal");
            int categoryId = cursor.getColumnIndexOrThrow("category");
            int visibilityId = cursor.getColumnIndexOrThrow("visibility");
            int timeReached = cursor.getColumnIndexOrThrow("time_reached");
            int notification = cursor.getColumnIndexOrThrow("notification_status");
            // visibility is stored as an int, and any non-zero value reads as visible.
            data = new GoalWrapper(cursor.getInt(goalId),
                    cursor.getString(categoryId),
                    cursor.getInt(visibilityId) != 0,
                    cursor.getLong(timeReached),
                    cursor.getInt(notification));
        }
        return data;
    }

    /**
     * Extracts a MusicData object from a cursor query result
     */
    static MusicData extractMusicData(Cursor cursor) {
        MusicData data = null;
        if (cursor != null) {
            int id = cursor.getColumnIndexOrThrow("id");
            int serverId = cursor.getColumnIndexOrThrow("server_id");
            int userId = cursor.getColumnIndexOrThrow("user_id");
            int startId = cursor.getColumnIndexOrThrow("start_time");
            int endId = cursor.getColumnIndexOrThrow("end_time");
            int tracksId = cursor.getColumnIndexOrThrow("tracks");

            data = new MusicData(cursor.getInt(id), cursor.getString(serverId),
                    cursor.getString(userId), cursor.getLong(startId),
                    cursor.getLong(endId),
                    Track.getTrackStringAsArray(cursor.getString(tracksId)));
        }
        return data;
    }

    /**
     * Extracts a PhotoData object from a cursor query result
     */
    static PhotoData extractPhotoData(Cursor cursor) {
        PhotoData data = null;
        if (cursor != null) {
            int id = cursor.getColumnIndexOrThrow("id");
            int serverId = cursor.getColumnIndexOrThrow("server_id");
            int userId = cursor.getColumnIndexOrThrow("user_id");
            int startId = cursor.getColumnIndexOrThrow("start_time");
            int endId = cursor.getColumnIndexOrThrow("end_time");
            int photosId = cursor.getColumnIndexOrThrow("photos");

            data = new PhotoData(cursor.getInt(id), cursor.getString(serverId),
                    cursor.getString(userId), cursor.getLong(startId),
                    cursor.getLong(endId),
                    Photo.getPhotoStringAsArray(cursor.getString(photosId)));
        }
        return data;
    }

    /**
     * Extracts a HeartRateData object from a cursor query result
     */
    static HeartRateData extractHeartRateData(Cursor cursor) {
        HeartRateData data = null;
        if (cursor != null) {
            int timestamp = cursor.getColumnIndexOrThrow("timestamp");
            int bpm = cursor.getColumnIndexOrThrow("bpm");

            data = new HeartRateData(cursor.getLong(timestamp), cursor.getInt(bpm));
        }
        return data;
    }

    /**
     * Extracts a StressData object from a cursor query result
     */
    static StressData extractStressData(Cursor cursor) {
        StressData data = null;
        if (cursor != null) {
            int timestamp = cursor.getColumnIndexOrThrow("timestamp");
            int value = cursor.getColumnIndexOrThrow("value");

            data = new StressData(cursor.getLong(timestamp), cursor.getInt(value));
        }
        return data;
    }

    /**
     * Queries the local storage for all weather data overlapping the time span specified
     *
     * @param fromTime the time to start from (inclusive)
     * @param toTime   the time to end on (inclusive)
     * @return list of weather data items overlapping the time span
     */
    public ArrayList<Weather> getWeatherIn(final long fromTime, final long toTime) {
        Pair<String, String[]> query = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));
        String orderBy = "start_time ASC";

        return queryAllTemplate(MoveProvider.URI_WEATHER, query.first, query.second, orderBy,
                new RowHandler<Weather>() {
                    @Override
                    public Weather extractRowData(Cursor cursor) {
                        return extractWeather(cursor);
                    }
                });
    }

    /**
     * Queries the local storage for the latest stored weather item
     *
     * @return the timestamp of the last weather item
     */
    public long getLastWeatherTimestamp() {
        // Returns 0 when the weather table is empty.
        long ts = 0;
        final String orderBy = "start_time DESC LIMIT 1";
        try (Cursor cursor = mContentResolver.query(
                MoveProvider.URI_WEATHER,
                new String[]{"start_time"}, null, null, orderBy)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndexOrThrow("start_time");
                ts = cursor.getLong(column);
            }
        }
        return ts;
    }

    /**
     * Looks only at the five activity tables. Locations, heart rate and stress are left out,
     * unlike in getTimeForOldestValue().
     */
    public long getOldestTimeForActivities(long fallbackVal) {
        // An empty table reports the current time. If the minimum never drops below currentTime,
        // none of the five tables held older data.
        final long currentTime = System.currentTimeMillis();
        long minTime = currentTime;
        long tempTime = getTimeForOldestValue(MoveProvider.URI_PHYSICAL_DATA);
        if (tempTime < minTime) {
            minTime = tempTime;
        }

        tempTime = getTimeForOldestValue(MoveProvider.URI_APPLICATION_DATA);
        if (tempTime < minTime) {
            minTime = tempTime;
        }

        tempTime = getTimeForOldestValue(MoveProvider.URI_MUSIC_DATA);
        if (tempTime < minTime) {
            minTime = tempTime;
        }

        tempTime = getTimeForOldestValue(MoveProvider.URI_PHOTO_DATA);
        if (tempTime < minTime) {
            minTime = tempTime;
        }

        tempTime = getTimeForOldestValue(MoveProvider.URI_SLEEP_DATA);
        if (tempTime < minTime) {
            minTime = tempTime;
        }

        // Equality is the no-data case, because minTime then still equals currentTime. fallbackVal
        // is returned instead.
        if (minTime >= currentTime) {
            minTime = fallbackVal;
        }

        return minTime;
    }

    /**
     * Extracts a Weather object from the given cursor
     *
     * @param cursor the db query result cursor
     * @return a new Weather object based on the data inside the cursor
     */
    private Weather extractWeather(Cursor cursor) {
        Weather data = null;
        if (cursor != null) {
            int id = cursor.getColumnIndexOrThrow("id");
            int startTime =
                    cursor.getColumnIndexOrThrow("start_time");
            int endTime =
                    cursor.getColumnIndexOrThrow("end_time");
            int rainLevel =
                    cursor.getColumnIndexOrThrow("rain_level");
            int snowLevel =
                    cursor.getColumnIndexOrThrow("snow_level");
            int cloudLevel =
                    cursor.getColumnIndexOrThrow("cloud_level");
            int temperature =
                    cursor.getColumnIndexOrThrow("temperature");
            int mobileLink =
                    cursor.getColumnIndexOrThrow("mobile_link");

            data = new Weather(cursor.getInt(id), cursor.getLong(startTime),
                    cursor.getLong(endTime), cursor.getInt(rainLevel), cursor.getInt(snowLevel),
                    cursor.getInt(cloudLevel), cursor.getString(temperature),
                    cursor.getString(mobileLink));
        }
        return data;
    }

    /**
     * Adds weather items to the database
     *
     * @param weatherList the list of items to add
     */
    public void addWeather(List<Weather> weatherList) {
        // Inserted with one bulkInsert call rather than through apply.
        ContentValues[] valuesList = new ContentValues[weatherList.size()];
        for (int i = 0; i < weatherList.size(); i++) {
            valuesList[i] = getContentValues(weatherList.get(i));
        }
        mContentResolver.bulkInsert(MoveProvider.URI_WEATHER, valuesList);
    }

    /**
     * Creates ContentValues based on the given Weather object
     *
     * @param data the Weather object
     * @return a new ContentValues with data from the given Weather object
     */
    private ContentValues getContentValues(Weather data) {
        ContentValues values = new ContentValues();
        values.put("start_time", TimeUtils.parseTimestring(data.getStartTime()));
        values.put("end_time", TimeUtils.parseTimestring(data.getEndTime()));
        values.put("rain_level", data.getRainLevel());
        values.put("snow_level", data.getSnowLevel());
        values.put("cloud_level", data.getCloudLevel());
        values.put("temperature", data.getTemperature());
        values.put("mobile_link", data.getMobileLink());

        return values;
    }

    /**
     * Inserted with one bulkInsert call rather than through apply.
     */
    public void addCards(List<Card> cards) {
        ArrayList<ContentValues> valueList = new ArrayList<>();
        for (Card card : cards) {
            valueList.add(getCardContentValues(card));
        }

        ContentValues[] valueArray = valueList.toArray(new ContentValues[valueList.size()]);
        mContentResolver.bulkInsert(MoveProvider.URI_CARDS, valueArray);
    }

    private ContentValues getCardContentValues(Card card) {
        ContentValues values = new ContentValues();
        values.put("client", card.getClient());
        values.put("server_id", card.getServerId());
        // The local insertion time, separate from the card's own created_at and updated_at.
        values.put("timestamp", System.currentTimeMillis());

        // Null or empty strings are not stored, so these columns then read back as null.
        String items = Component.getAsString(card.getItems());
        if (!TextUtils.isEmpty(items)) {
            values.put("items", items);
        }

        String summary = Component.getAsString(card.getSummary());
        String feedbacks = Feedback.getAsString(card.getFeedbacks());

        if (!TextUtils.isEmpty(summary)) {
            values.put("summary", summary);
        }

        if (!TextUtils.isEmpty(feedbacks)) {
            values.put("feedbacks", feedbacks);
        }

        values.put("theme", card.getTheme());
        values.put("created_at", card.getCreatedAt());
        values.put("updated_at", card.getUpdatedAt());
        values.put("topic", card.getTopic());

        values.put("read", card.getRead());
        return values;
    }

    public void addPlayerData(Player player) {
        ContentValues values = new ContentValues();
        values.put("player_id", player.getId());
        values.put("level", player.getLevel());
        values.put("points", player.getPoints());
        values.put("next_level_at", player.getNextLevelAt());
        mContentResolver.insert(MoveProvider.URI_PLAYER_DATA, values);
    }

    private ContentValues getChallengeContentValues(Challenge challenge) {
        ContentValues values = new ContentValues();
        values.put("challenge_id", challenge.getChallengeId());
        values.put("progress", challenge.getProgress());
        values.put("state", challenge.getState());

        values.put("def_id", challenge.getDefId());
        // getRequirements() and getTheme() are dereferenced, so both must be non-null.
        values.put("type", challenge.getRequirements().getType());
        values.put("steps", challenge.getRequirements().getSteps());
        values.put("duration",
                challenge.getRequirements().getDuration());

        values.put("start_time", challenge.getStartTime());
        values.put("end_time", challenge.getEndTime());
        values.put("finished_at_time", challenge.getFinishedAt());
        values.put("theme", challenge.getTheme().getBackgroundColour());
        values.put("title", challenge.getTitle());
        values.put("list_component", challenge.getListComponent());
        values.put("detail_component", challenge.getDetailComponent());

        // The action component is stored as Gson JSON, and only when present; otherwise
        // click_action is left out.
        if (challenge.getActionComponent() != null) {
            Gson gson = new Gson();
            String json = gson.toJson(challenge.getActionComponent());
            values.put("click_action", json);
        }
        return values;
    }

    /**
     * Every remote challenge is inserted, and every local one whose id is absent from the remote
     * list is deleted. Both kinds of operation go in one batch.
     */
    public void syncChallengesLocalState(List<Challenge> localList, List<Challenge> remoteList) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        Set<String> serverIds = new HashSet<>();

        //Add the latest saved state to the database
        for (Challenge challenge : remoteList) {
            // The remote ids are collected first so the deletion pass can test membership in
            // constant time.
            serverIds.add(challenge.getChallengeId());
            batch.add(ContentProviderOperation.newInsert(MoveProvider.URI_CHALLENGES_DATA)
                    .withValues(getChallengeContentValues(challenge)).build());
        }

        //Remove obsolete
        for (Challenge challenge : localList) {
            if (!serverIds.contains(challenge.getChallengeId())) {
                batch.add(ContentProviderOperation.newDelete(MoveProvider.URI_CHALLENGES_DATA)
                        .withSelection("challenge_id=?",
                                new String[]{challenge.getChallengeId()}
                        )
                        .build()
                );
            }
        }
        apply(batch);
    }

    /**
     * Returns a Player with default values when the table is empty. Otherwise only the first row
     * is read.
     */
    public Player getPlayer() {
        Player player = new Player();
        try (Cursor cursor = mContentResolver
                .query(MoveProvider.URI_PLAYER_DATA, null, null, null, null)) {

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int columnId =
                        cursor.getColumnIndexOrThrow("player_id");
                final int columnLevel =
                        cursor.getColumnIndexOrThrow("level");
                final int columnPoints =
                        cursor.getColumnIndexOrThrow("points");
                final int columnNextLevelAt =
                        cursor.getColumnIndexOrThrow("next_level_at");
                player.setId(cursor.getString(columnId));
                player.setLevel(cursor.getInt(columnLevel));
                player.setPoints(cursor.getInt(columnPoints));
                player.setNextLevelAt(cursor.getInt(columnNextLevelAt));
            }
        }
        return player;
    }

    private Challenge extractChallengeData(Cursor cursor) {
        final int challengeId =
                cursor.getColumnIndexOrThrow("challenge_id");
        final int challengeDefId =
                cursor.getColumnIndexOrThrow("def_id");

        final int columnProgress =
                cursor.getColumnIndexOrThrow("progress");
        final int columnChallengeState =
                cursor.getColumnIndexOrThrow("state");
        final int columnType = cursor.getColumnIndex("type");
        final int columnSteps = cursor.getColumnIndexOrThrow("steps");
        final int columnDuration =
                cursor.getColumnIndexOrThrow("duration");

        final int columnStartTime =
                cursor.getColumnIndexOrThrow("start_time");
        final int columnEndTime =
                cursor.getColumnIndexOrThrow("end_time");
        final int columnFinishedAt =
                cursor.getColumnIndexOrThrow("finished_at_time");
        final int columnTitle =
                cursor.getColumnIndexOrThrow("title");
        final int columnTheme =
                cursor.getColumnIndexOrThrow("theme");
        final int columnListComponent =
                cursor.getColumnIndexOrThrow("list_component");
        final int columnDetailComponent =
                cursor.getColumnIndexOrThrow("detail_component");
        final int columnAction =
                cursor.getColumnIndexOrThrow("click_action");

        return new Challenge(
                cursor.getString(challengeId),
                cursor.getString(challengeDefId),
                cursor.getInt(columnProgress),
                cursor.getString(columnChallengeState),
                cursor.getString(columnType),
                cursor.getInt(columnSteps),
                cursor.getString(columnDuration),
                cursor.getLong(columnStartTime),
                cursor.getLong(columnEndTime),
                cursor.getLong(columnFinishedAt),
                cursor.getString(columnTitle), cursor.getString(columnTheme),
                cursor.getString(columnListComponent), cursor.getString(columnDetailComponent),
                cursor.getString(columnAction),
                cursor.getInt(cursor.getColumnIndexOrThrow("mini_card_dismissed")) == 1
        );
    }

    public List<Challenge> getChallenges() {
        // Sorted by state, then start time, then title, each descending.
        final String orderBy = "state DESC,start_time DESC,title DESC";
        return queryAllTemplate(MoveProvider.URI_CHALLENGES_DATA, null, null, orderBy,
                new RowHandler<Challenge>() {
                    @Override
                    public Challenge extractRowData(Cursor cursor) {
                        return extractChallengeData(cursor);
                    }
                });
    }

    /**
     * True when any stored challenge has state "inprogress".
     */
    public boolean isChallengeInProgress() {
        final String selection = "state=?";
        final String selectionArgs[] = {"inprogress"};

        return queryOneTemplate(MoveProvider.URI_CHALLENGES_DATA, selection,
                selectionArgs, null, new RowHandler<Challenge>() {
                    @Override
                    public Challenge extractRowData(Cursor cursor) {
                        return extractChallengeData(cursor);
                    }
                }) != null;
    }

    /**
     * Finds an in-progress challenge of the same type with a different def_id, or returns null
     * when there is none.
     */
    public Challenge getConflictingChallenge(final String type, final String challengeId) {
        final String selection = "state=? AND type=? AND def_id!=?";
        final String selectionArgs[] = {"inprogress", type, challengeId};

        Challenge conflictingChallenge =
                queryOneTemplate(MoveProvider.URI_CHALLENGES_DATA, selection,
                        selectionArgs, null, new RowHandler<Challenge>() {
                            @Override
                            public Challenge extractRowData(Cursor cursor) {
                                return extractChallengeData(cursor);
                            }
                        });
        return conflictingChallenge;
    }

    /**
     * Counts challenges in state "completed", or returns -1 when the cursor is null.
     */
    public int getNbrUnclaimedChallenges() {
        int size = -1;
        final String selection = "state=?";

        final String selectionArgs[] = {"completed"};

        try (Cursor cursor = mContentResolver.query(
                MoveProvider.URI_CHALLENGES_DATA, null, selection, selectionArgs, null)) {
            if (cursor != null) {
                size = cursor.getCount();
            }
        }

        return size;
    }

    /**
     * When hasAudioBookmarks is true, only bookmarks with has_sound = 1 are returned. False
     * returns all bookmarks. Results are newest first.
     */
    public List<LifeBookmark> getAllBasicBookmarks(boolean hasAudioBookmarks) {
        String selection = null;
        String[] selectionArgs = null;
        if (hasAudioBookmarks) {
            selection = "has_sound=?";
            selectionArgs = new String[]{String.valueOf(1)};
        }
        String orderBy = "timestamp DESC";

        return queryAllTemplate(MoveProvider.URI_LIFE_BOOKMARKS, selection, selectionArgs, orderBy,
                new RowHandler<LifeBookmark>() {
                    @Override
                    public LifeBookmark extractRowData(Cursor cursor) {
                        return extractBasicBookmarkData(cursor);
                    }
                });
    }

    /**
     * Extracts a LifeBookmark object from a cursor query result
     */
    private LifeBookmark extractBasicBookmarkData(Cursor cursor) {
        LifeBookmark data = null;
        final int timestamp = cursor.getColumnIndexOrThrow("timestamp");
        final int commentColumn = cursor.getColumnIndexOrThrow("comment");
        final int hasSoundColumn =
                cursor.getColumnIndex("has_sound");

        long date = 0;
        // A null or non-numeric timestamp makes Long.parseLong throw NumberFormatException. The
        // date then stays 0 and the bookmark is still returned.
        try {
            final String dateStr = cursor.getString(timestamp);
            date = Long.parseLong(dateStr);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Failed to parse date : " + e.getMessage());
        }

        // has_sound reads as true only for exactly 1.
        data = new LifeBookmark(date, cursor.getString(commentColumn),
                cursor.getInt(hasSoundColumn) == 1);
        data.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        return data;
    }

    /**
     * The bookmarks whose time lies in the span (both ends inclusive), oldest first, without the
     * data of their time.
     */
    public List<LifeBookmark> getBasicBookmarksIn(long fromTime, long toTime) {
        Pair<String, String[]> query = getRecordsWithinTimeSpanQuery(
                "timestamp", "timestamp", fromTime, toTime);
        return queryAllTemplate(MoveProvider.URI_LIFE_BOOKMARKS, query.first, query.second,
                "timestamp ASC", new RowHandler<LifeBookmark>() {
                    @Override
                    public LifeBookmark extractRowData(Cursor cursor) {
                        return extractBasicBookmarkData(cursor);
                    }
                });
    }

    /**
     * The bookmark stored for exactly this time, without the data of its time; null if none.
     */
    public LifeBookmark getBookmark(long timestamp) {
        return queryOneTemplate(MoveProvider.URI_LIFE_BOOKMARKS, "timestamp=?",
                new String[]{String.valueOf(timestamp)}, null, new RowHandler<LifeBookmark>() {
                    @Override
                    public LifeBookmark extractRowData(Cursor cursor) {
                        return extractBasicBookmarkData(cursor);
                    }
                });
    }

    /**
     * The bookmark with the given local id; null if none. Unless basicOnly, the data of its time
     * is filled in as by populateBookmark.
     */
    public LifeBookmark getBookmark(int id, boolean basicOnly) {
        LifeBookmark bookmark = queryOneTemplate(MoveProvider.URI_LIFE_BOOKMARKS, "id=?",
                new String[]{String.valueOf(id)}, null, new RowHandler<LifeBookmark>() {
                    @Override
                    public LifeBookmark extractRowData(Cursor cursor) {
                        return extractBasicBookmarkData(cursor);
                    }
                });
        if (bookmark != null && !basicOnly) {
            populateBookmark(bookmark);
        }
        return bookmark;
    }

    /**
     * Fills in what was going on at the bookmark's time: the location, weather, physical
     * activity (the latest one covering the time), sleep, the application and music data
     * covering it and the track that was playing then.
     */
    public void populateBookmark(LifeBookmark bookmark) {
        final long time = bookmark.getTimestampLong();
        bookmark.setLocation(getLastLocationIn(time, time));
        final List<Weather> weather = getWeatherIn(time, time);
        bookmark.setWeather(weather.isEmpty() ? null : weather.get(0));
        final List<PhysicalData> physicalData = getPhysicalData(time, time);
        bookmark.setPhysicalData(physicalData.isEmpty() ? null
                : physicalData.get(physicalData.size() - 1));
        final List<SleepData> sleepData = getSleepData(time, time);
        bookmark.setSleepData(sleepData.isEmpty() ? null : sleepData.get(0));
        bookmark.setApplicationData(getApplicationDataIn(time, time));
        final List<MusicData> musicData = getMusicData(time, time);
        bookmark.setMusicData(musicData);
        Track playing = null;
        for (MusicData music : musicData) {
            final Track[] tracks = Track.getTrackStringAsArray(music.getTrackString());
            if (tracks == null) {
                continue;
            }
            for (Track track : tracks) {
                // The last track started by the bookmark's time is the one playing then.
                if (track.getStartTime() <= time) {
                    playing = track;
                }
            }
        }
        bookmark.setTrack(playing);
    }

    /**
     * Adds an array of bookmark objects to the local storage
     *
     * @param lifeBookmarks the data to be added
     */
    public void addBookmarks(final LifeBookmark[] lifeBookmarks) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        addBookmarks(lifeBookmarks, operations);
        apply(operations);
    }

    /**
     * Adds insert operations for an array of bookmark objects
     *
     * @param lifeBookmarks the data to be added
     * @param operations    the list of ContentProviderOperations to use
     */
    private void addBookmarks(final LifeBookmark[] lifeBookmarks,
                              final List<ContentProviderOperation> operations) {
        for (LifeBookmark bookmark : lifeBookmarks) {
            operations.add(ContentProviderOperation
                    .newInsert(MoveProvider.URI_LIFE_BOOKMARKS)
                    .withValues(getContentValues(bookmark))
                    .build());

        }
    }

    private void removeBookmarks(final LifeBookmark[] lifeBookmarks,
                                 final List<ContentProviderOperation> operations) {
        for (final LifeBookmark bookmark : lifeBookmarks) {
            // Deletes by the timestamp parsed the same way as when it was stored.
            final String[] selectionArg = {
                    String.valueOf(TimeUtils.parseTimestring(bookmark.getTimestamp()))};
            final String selection = "timestamp=?";
            operations.add(ContentProviderOperation.newDelete(MoveProvider.URI_LIFE_BOOKMARKS)
                    .withSelection(selection, selectionArg)
                    .build());
        }
    }


    /**
     * Deletes at once, outside any batch.
     */
    public void removeBookmark(final String timestamp) {
        final String[] selectionArg = {timestamp};
        final String selection = "timestamp=?";
        mContentResolver.delete(MoveProvider.URI_LIFE_BOOKMARKS, selection, selectionArg);
    }

    /**
     * Creates ContentValues based on the given LifeBookmark object
     *
     * @param data the LifeBookmark object
     * @return a new ContentValues with data from the given LifeBookmark object
     */
    private ContentValues getContentValues(final LifeBookmark data) {
        ContentValues values = new ContentValues();

        // The timestamp is stored as the value TimeUtils.parseTimestring returns, not as the raw
        // string.
        values.put("timestamp", TimeUtils.parseTimestring(data.getTimestamp()));
        values.put("comment", data.getComment());
        values.put("has_sound", data.hasAudio());

        return values;
    }

    public List<Card> getCards(long timeStamp, int size) {
        List<Card> cards = new ArrayList<>();
        String itemSelection = null;
        String[] itemSelectionValue = null;

        if (timeStamp != -1) {
            // Only cards updated strictly before timeStamp are returned; a card with exactly that
            // value is excluded. -1 applies no bound.
            itemSelection = "updated_at < ?";
            itemSelectionValue = new String[]{String.valueOf(timeStamp)};
        }

        String sortOrder = null;
        if (size != -1) {
            // The limit only comes with the descending sort. With size -1 the rows are neither
            // limited nor ordered.
            sortOrder = "updated_at DESC LIMIT " + size;
        }

        try (Cursor cursor = mContext.getContentResolver()
                .query(MoveProvider.URI_CARDS, null, itemSelection, itemSelectionValue, sortOrder)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Card card = extractCard(cursor);
                    cards.add(card);
                } while (cursor.moveToNext());
            }
        }

        return cards;
    }

    public void removeCard(String id) {
        final String itemSelection = "server_id = ?";
        final String[] itemSelectionValue = new String[]{id};

        mContentResolver.delete(MoveProvider.URI_CARDS, itemSelection, itemSelectionValue);
    }

    /**
     * Counts cards with read = 0, or returns -1 when the cursor is null.
     */
    public int getUnreadCardsCount() {
        int size = -1;
        final String selection = "read=0";

        try (Cursor cursor = mContentResolver.query(
                MoveProvider.URI_CARDS, null, selection, null, null)) {
            if (cursor != null) {
                size = cursor.getCount();
            }
        }

        return size;
    }

    /**
     * Returns -1 when the cursor is null.
     */
    public int getCardCount() {
        int cardCount = -1;

        try (Cursor cursor = mContentResolver.query(MoveProvider.URI_CARDS, null, null, null, null)) {
            if (cursor != null) {
                cardCount = cursor.getCount();
            }
        }
        return cardCount;
    }

    public List<Card> getMatchingCards(List<Card> cards) {
        List<Card> matchingCards = new ArrayList<>();

        // Null or empty input returns an empty list without querying.
        if (cards != null && !cards.isEmpty()) {
            final String[] itemsSelectionArgs = new String[cards.size()];

            for (int i = 0; i < itemsSelectionArgs.length; i++) {
                itemsSelectionArgs[i] = cards.get(i).getServerId();
            }

            StringBuffer builder = new StringBuffer();
            builder.append("server_id=?");

            // Adds one "server_id=?" per card after the first, joined with OR. Three cards give
            // "server_id=? OR server_id=? OR server_id=?", matching the three arguments.
            for (int i = 0; i < itemsSelectionArgs.length - 1; i++) {
                builder.append(" OR server_id=?");
            }

            final String itemSelection = builder.toString();

            try (Cursor cursor = mContentResolver
                    .query(MoveProvider.URI_CARDS, null, itemSelection, itemsSelectionArgs, null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Card card = extractCard(cursor);
                        matchingCards.add(card);
                    } while (cursor.moveToNext());
                }
            }
        }

        return matchingCards;
    }

    /**
     * Marks every card as read. Returns true when at least one row changed; exceptions are logged
     * and give false.
     */
    public boolean setCardsRead() {
        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            int numberOfRows = mContentResolver.update(MoveProvider.URI_CARDS, values, null, null);

            if (numberOfRows > 0) {
                result = true;
            }
        } catch (Exception e) {
            Logger.e("Exception when marking cards as read : " + e.getMessage());
        }

        return result;
    }

    /**
     * Get summary for the latest card
     *
     * @return the summary, or null
     */
    public Summary getLatestCardSummary() {
        Summary summary = null;

        try (Cursor cursor = mContentResolver
                .query(MoveProvider.URI_CARDS,
                        new String[]{"summary", "updated_at", "server_id"},
                        "summary IS NOT NULL ",
                        null, "updated_at DESC LIMIT 1")) {

            // Reads only the newest card with a non-null summary, and uses only the first
            // component of that summary.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int columnSummary =
                        cursor.getColumnIndexOrThrow("summary");
                final int columnDate =
                        cursor.getColumnIndexOrThrow("updated_at");
                final int columnId = cursor.getColumnIndex("server_id");

                final String summaryStr = cursor.getString(columnSummary);
                final String date = cursor.getString(columnDate);
                final String id = cursor.getString(columnId);
                final Component[] components = Component.parseComponents(summaryStr);

                if (components != null && components.length > 0) {
                    // The summary id is server_id followed by updated_at with no separator, so
                    // "abc" and "1500" give "abc1500".
                    summary = new Summary(components[0], id + date);
                }
            }
        }

        return summary;
    }

    public long getLatestCardTimestamp() {
        long timestamp = 0;

        try (Cursor cursor = mContentResolver
                .query(MoveProvider.URI_CARDS,
                        null,
                        null, null, "updated_at DESC LIMIT 1")) {

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int columnDate = cursor.getColumnIndexOrThrow("updated_at");
                String dateStr = cursor.getString(columnDate);

                // updated_at must hold a decimal number, or Long.parseLong throws out of this
                // method. Returns 0 when there are no cards.
                timestamp = Long.parseLong(dateStr);
            }
        }

        return timestamp;
    }

    /**
     * Concatenates the same way as getLatestCardSummary. Returns null when there are no cards.
     */
    public String getLastCardIdAndTimestamp() {
        String result = null;

        try (Cursor cursor = mContentResolver
                .query(MoveProvider.URI_CARDS,
                        null,
                        null, null, "updated_at DESC LIMIT 1")) {

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int idColumn = cursor.getColumnIndexOrThrow("server_id");
                final int columnDate = cursor.getColumnIndexOrThrow("updated_at");
                result = cursor.getString(idColumn);
                result += cursor.getString(columnDate);
            }
        }

        return result;
    }

    /**
     * items and summary are parsed with Component.parseComponents, and feedbacks with
     * Feedback.parseFeedbacks.
     */
    private Card extractCard(Cursor cursor) {
        final int columnId = cursor.getColumnIndexOrThrow("server_id");
        final int columnClient = cursor.getColumnIndexOrThrow("client");
        final int columnItems = cursor.getColumnIndexOrThrow("items");
        final int columnSummary = cursor.getColumnIndexOrThrow("summary");
        final int columnTheme = cursor.getColumnIndexOrThrow("theme");
        final int columnCreatedAt = cursor.getColumnIndexOrThrow("created_at");
        final int columnUpdatedAt = cursor.getColumnIndexOrThrow("updated_at");
        final int columnTopic = cursor.getColumnIndexOrThrow("topic");
        final int columnRead = cursor.getColumnIndexOrThrow("read");
        final int columnFeedbacks = cursor.getColumnIndexOrThrow("feedbacks");

        return new Card(
                cursor.getString(columnId), cursor.getString(columnClient),
                Component.parseComponents(cursor.getString(columnItems)),
                cursor.getString(columnTheme), cursor.getString(columnCreatedAt),
                cursor.getString(columnUpdatedAt), cursor.getString(columnTopic),
                Component.parseComponents(cursor.getString(columnSummary)),
                cursor.getInt(columnRead),
                Feedback.parseFeedbacks(cursor.getString(columnFeedbacks))
        );
    }

    /**
     * Removes an array of ActivityData objects to the list of ContentProviderOperations in order
     * for them to they can all be applied in one transaction
     *
     * @param data       the data to be removed
     * @param operations the list of ContentProviderOperations to use
     */
    private void removeActivityData(ActivityData[] data,
                                    List<ContentProviderOperation> operations) {
        // Each entry is removed by its server id from every activity table.
        for (ActivityData activityData : data) {
            final String serverId = activityData.getData(
                    "server_id");
            removeActivityData(serverId, operations);
        }
    }

    /**
     * Removes all activity data with the given server id from the local storage
     *
     * @param serverId The server id of the activity
     */
    public void removeActivityData(final String serverId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        removeActivityData(serverId, operations);
        apply(operations);
    }

    /**
     * Adds delete operations for the activity data with the given server id to the list of
     * ContentProviderOperations in order for them to they can all be applied in one transaction
     *
     * @param serverId   the server id of the data to be removed
     * @param operations the list of ContentProviderOperations to use
     */
    private void removeActivityData(final String serverId,
                                    List<ContentProviderOperation> operations) {

        // The server id alone does not say which table holds the activity, so one delete is queued
        // for each of the five activity tables. Only matching rows are removed. Heart rate and
        // stress rows are never touched here.
        for (Uri uri : ACTIVITY_DATA_URIS) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection(
                            "server_id=?",
                            new String[]{serverId}).build());
        }
    }

    /**
     * Adds an array of MusicData objects to the list of ContentProviderOperations in order for them
     * to they can all be applied in one transaction
     *
     * @param musicData  the data to be added
     * @param operations the list of ContentProviderOperations to use
     */
    public void addMusicData(MusicData[] musicData, List<ContentProviderOperation> operations) {
        for (MusicData data : musicData) {
            ContentProviderOperation operation =
                    ContentProviderOperation.newInsert(MoveProvider.URI_MUSIC_DATA)
                            .withValues(getContentValues(data)).build();
            operations.add(operation);
        }
    }

    /**
     * Adds an array of PhotoData objects to the list of ContentProviderOperations in order for them
     * to they can all be applied in one transaction
     *
     * @param photoData  the data to be added
     * @param operations the list of ContentProviderOperations to use
     */
    private void addPhotoData(PhotoData[] photoData, List<ContentProviderOperation> operations) {
        for (PhotoData data : photoData) {
            ContentProviderOperation operation =
                    ContentProviderOperation.newInsert(MoveProvider.URI_PHOTO_DATA)
                            .withValues(getContentValues(data)).build();
            operations.add(operation);
        }
    }

    /**
     * Extracts an array of floats from a String representation
     *
     * @param floatArrayString the String representation of an array of floats
     * @return the parsed array
     */
    private static float[] getStringAsFloatArray(final String floatArrayString) {
        String[] stringValues;
        float[] result;
        if (floatArrayString == null) {
            result = new float[0];
        } else {
            // Parsed the same way as getStringAsIntArray: "[1.5, x]" gives {1.5f, 0f}, and the bad
            // element is logged and left at 0.
            stringValues = ARRAY_PATTERN.matcher(floatArrayString).replaceAll("").split(",");
            result = new float[stringValues.length];
            for (int i = 0; i < stringValues.length; i++) {
                if (!TextUtils.isEmpty(stringValues[i]) &&
                        !stringValues[i].equalsIgnoreCase("null")) {
                    try {
                        result[i] = Float.valueOf(stringValues[i]);
                    } catch (NumberFormatException e) {
                        Logger.e(TAG, "Failed to parse string as float array : " + e.getMessage());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Extracts an array of ints from a String representation
     *
     * @param intArrayString the String representation of an array of ints
     * @return the parsed array
     */
    private static int[] getStringAsIntArray(final String intArrayString) {
        String[] stringValues;
        int[] result;
        if (intArrayString == null) {
            result = new int[0];
        } else {
            // Brackets and spaces are stripped before splitting on commas, so "[1, 2, null]"
            // becomes {1, 2, 0}. Empty, "null" and unparsable elements stay 0. A null input yields
            // an empty array, while an empty string yields the one-element array {0}.
            stringValues = ARRAY_PATTERN.matcher(intArrayString).replaceAll("").split(",");
            result = new int[stringValues.length];
            for (int i = 0; i < stringValues.length; i++) {
                if (!TextUtils.isEmpty(stringValues[i]) &&
                        !stringValues[i].equalsIgnoreCase("null")) {
                    try {
                        result[i] = Integer.parseInt(stringValues[i]);
                    } catch (NumberFormatException e) {
                        Logger.e(TAG, "Failed to parse string as int array : " + e.getMessage());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Extracts an array of Strings from a String representation
     *
     * @param stringArrayString the String representation of an array of Strings
     * @return the parsed array
     */
    private static String[] getStringAsStringArray(final String stringArrayString) {
        String[] stringValues;
        if (stringArrayString == null) {
            stringValues = new String[0];
        } else {
            // Elements are not filtered, so "null" stays the string "null". Spaces inside elements
            // are removed as well, e.g. "[a b, c]" gives {"ab", "c"}.
            stringValues = ARRAY_PATTERN.matcher(stringArrayString).replaceAll("").split(",");
        }

        return stringValues;
    }

    /**
     * Returns the smallest value of the time column, or the current time when the table is empty
     * or the cursor is null.
     */
    public long getTimeForOldestValue(Uri uri) {
        long date = System.currentTimeMillis();
        String column;
        // The Uri is compared by reference. Only the MoveProvider constants themselves select the
        // timestamp column; any other Uri, even an equal one, is read by start_time.
        if (uri == MoveProvider.URI_HEARTRATE_DATA) {
            column = "timestamp";
        } else if (uri == MoveProvider.URI_STRESS_DATA) {
            column = "timestamp";
        } else {
            column = "start_time";
        }

        // The same column is both projected and sorted on ascending, so column 0 of the first row
        // is the oldest value.
        try (Cursor cursor = mContentResolver.query(uri,
                new String[]{column}, null, null,
                column + " ASC LIMIT 1")) {
            if (cursor != null && cursor.moveToFirst()) {
                date = cursor.getLong(0);
            }
        }

        return date;
    }

    /**
     * Covers eight tables, including locations, heart rate and stress. With no data anywhere the
     * result is the current time; there is no fallback value.
     */
    public long getTimeForOldestValue() {
        long date, tempDate;
        date = System.currentTimeMillis();

        tempDate = getTimeForOldestValue(MoveProvider.URI_PHYSICAL_DATA);
        if (tempDate < date) {
            date = tempDate;
        }

        tempDate = getTimeForOldestValue(MoveProvider.URI_APPLICATION_DATA);
        if (tempDate < date) {
            date = tempDate;
        }

        tempDate = getTimeForOldestValue(MoveProvider.URI_MUSIC_DATA);
        if (tempDate < date) {
            date = tempDate;
        }

        tempDate = getTimeForOldestValue(MoveProvider.URI_LOCATIONS);
        if (tempDate < date) {
            date = tempDate;
        }

        tempDate = getTimeForOldestValue(MoveProvider.URI_PHOTO_DATA);
        if (tempDate < date) {
            date = tempDate;
        }

        tempDate = getTimeForOldestValue(MoveProvider.URI_SLEEP_DATA);
        if (tempDate < date) {
            date = tempDate;
        }

        tempDate = getTimeForOldestValue(MoveProvider.URI_HEARTRATE_DATA);
        if (tempDate < date) {
            date = tempDate;
        }

        tempDate = getTimeForOldestValue(MoveProvider.URI_STRESS_DATA);
        if (tempDate < date) {
            date = tempDate;
        }

        return date;
    }

    public List<Thumbnail> getThumbnailList(long from, long to, int maxThumbnails) {
        final List<Thumbnail> thumbnailList = new ArrayList<>();
        List<String> dataList = new ArrayList<>();
        final Pair<String, String[]> query =
                getRecordsAroundTimespanQuery("start_time",
                        "end_time", String.valueOf(from),
                        String.valueOf(to));

        try (Cursor c =
                     mContext.getContentResolver().query(MoveProvider.URI_PHOTO_DATA,
                             new String[]{"photos"}, query.first,
                             query.second, "start_time DESC")) {
            // The query sorts newest first and the rows are walked from the last one backwards, so
            // dataList ends up in ascending start_time order. The index spread is taken over that
            // order.
            if (c != null && c.moveToLast()) {
                do {
                    final int currentColumnIndex =
                            c.getColumnIndexOrThrow("photos");
                    dataList.add(c.getString(currentColumnIndex));
                } while (c.moveToPrevious());
            }
        }

        List<Photo> photoList = new ArrayList<>();
        final Gson gson = new Gson();
        final Type type = new TypeToken<Photo[]>() {
        }.getType();
        // Each photos column holds a JSON array of Photo objects, and all arrays are flattened
        // into one list.
        for (String photoListJson : dataList) {
            Photo[] photoArray = gson.fromJson(photoListJson, type);
            photoList.addAll(Arrays.asList(photoArray));
        }

        // Each pass removes every picked photo from photoList, whether or not a thumbnail was
        // produced. The list therefore shrinks on every pass, and the loop ends once the list is
        // empty or the quota is met. A maxThumbnails of zero or less returns an empty list.
        while (thumbnailList.size() < maxThumbnails) {
            final List<Integer> randomPositions;
            // With more photos than the quota, only an evenly spread subset is tried in this pass.
            // Otherwise every remaining photo is tried, and the next pass finds the list empty and
            // breaks.
            if (photoList.size() > maxThumbnails) {
                final int max = photoList.size();
                randomPositions = getPhotoIndices(max, maxThumbnails - thumbnailList.size());
            } else {
                randomPositions = new ArrayList<>();
                for (int i = 0; i < photoList.size(); i++) {
                    randomPositions.add(i);
                }
            }

            if (randomPositions.size() > 0) {
                // Remove from the highest index down so earlier indices stay valid
                for (int i = randomPositions.size() - 1; i >= 0; i--) {
                    // A photo that fails is already removed from the list, so it is never retried.
                    // The error is logged and the next picked index is tried. A non-numeric id in
                    // the photo URI reaches here as NumberFormatException.
                    try {
                        Photo photo = photoList.remove(randomPositions.get(i).intValue());
                        final Thumbnail thumbNail;
                        thumbNail = getThumbnail(photo);
                        if (thumbNail != null) {
                            thumbnailList.add(thumbNail);
                            // Stops as soon as the quota is met. The remaining picked photos stay
                            // in photoList, but the outer loop ends too.
                            if (thumbnailList.size() >= maxThumbnails) {
                                break;
                            }
                        }
                    } catch (NumberFormatException | IllegalStateException | IOException e) {
                        Logger.e(LOG_TAG, "Failed to get image thumbnail : "
                                + e.getMessage());
                    }
                }
            } else {
                break;
            }
        }
        return thumbnailList;
    }

    public long getNumberOfSessionsWithSpotifyLog(long from, long to, int max) {
        long result = 0;
        final StringBuilder statement = new StringBuilder();
        final ArrayList<String> targetArgs = new ArrayList<>();

        // A value of -1 for from or to drops that bound. Rows must lie fully inside the bounds;
        // overlapping them is not enough.
        if (from != -1) {
            statement.append("start_time")
                    .append(" >=?");
            targetArgs.add(String.valueOf(from));
        }

        if (to != -1) {
            if (statement.length() > 0) {
                statement.append(" AND ");
            }
            statement.append("end_time")
                    .append(" <=?");
            targetArgs.add(String.valueOf(to));
        }

        if (statement.length() > 0) {
            statement.append(" AND ");
        }
        statement.append("tracks")
                .append(" LIKE ?");
        // Matches rows whose stored tracks text contains this player key-value pair exactly as
        // written, with no spaces around the colon.
        targetArgs.add("%\"player\":\"Spotify\"%");

        // The limit rides at the end of the selection string, so the count never exceeds max.
        // Unlike getNumberOfApplicationData, it is appended for every value of max.
        statement.append(" LIMIT ").append(max);

        try (Cursor cursor = mContext.getContentResolver()
                .query(MoveProvider.URI_MUSIC_DATA, null, statement.toString(),
                        targetArgs.toArray(new String[targetArgs.size()]), null)) {
            if (cursor != null) {
                result = cursor.getCount();
            }
        }
        return result;
    }

    /**
     * Counts application rows that start at or after from and end at or before to. A value of -1
     * for either bound drops that bound.
     */
    public long getNumberOfApplicationData(long from, long to, String category, int max) {
        long result = 0;
        final StringBuilder statement = new StringBuilder();
        final ArrayList<String> targetArgs = new ArrayList<>();

        if (from != -1) {
            statement.append("start_time")
                    .append(" >=?");
            targetArgs.add(String.valueOf(from));
        }

        if (to != -1) {
            if (statement.length() > 0) {
                statement.append(" AND ");
            }
            statement.append("end_time")
                    .append(" <=?");
            targetArgs.add(String.valueOf(to));
        }

        // category is matched against package_name with LIKE, so callers may pass % or _
        // wildcards. A null category applies no filter.
        if (category != null) {
            if (statement.length() > 0) {
                statement.append(" AND ");
            }
            statement.append("package_name")
                    .append(" LIKE ?");
            targetArgs.add(category);
        }

        // A max of zero or less counts without a limit.
        if (max > 0) {
            if (statement.length() == 0) {
                statement.append("1");
            }
            statement.append(" LIMIT ").append(max);
        }

        try (Cursor cursor = mContext.getContentResolver()
                .query(MoveProvider.URI_APPLICATION_DATA, null, statement.toString(),
                        targetArgs.toArray(new String[targetArgs.size()]), null)) {
            if (cursor != null) {
                result = cursor.getCount();
            }
        }

        return result;
    }

    /**
     * Reads MediaStore thumbnails and the original image file, so external storage read permission
     * is required.
     */
    @RequiresPermission(value = Manifest.permission.READ_EXTERNAL_STORAGE)
    private Thumbnail getThumbnail(final Photo photo) throws IOException, IllegalStateException {
        // The MediaStore id is the last path segment of the photo URI. That segment must be a
        // decimal number, or Integer.parseInt throws.
        final int imageId = Integer.parseInt(Uri.parse(photo.getUri()).getLastPathSegment());
        Bitmap tnBitmap = null;
        // A non-null length marks a video. Videos use the video thumbnail and are never rotated.
        if (photo.getLength() != null) {
            tnBitmap = MediaStore.Video.Thumbnails
                    .getThumbnail(mContentResolver, imageId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } else {
            tnBitmap = MediaStore.Images.Thumbnails
                    .getThumbnail(mContentResolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            Uri originalUri = Uri.parse(photo.getUri());
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor imageCursor = mContentResolver
                    .query(originalUri, projection, null, null, null)) {
                if (imageCursor != null) {
                    final int column_index =
                            imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // Rotate the thumbnail according to the EXIF orientation of the original image
                    if (tnBitmap != null && imageCursor.moveToFirst()) {
                        // The orientation comes from the original image file, whose path
                        // MediaStore.Images.Media.DATA gives.
                        final String path = imageCursor.getString(column_index);
                        final File imageFile = new File(path);
                        final ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        // Only the three pure rotations are handled. Any other orientation value,
                        // including the mirrored ones, leaves the thumbnail unchanged.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90: {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(90);
                                tnBitmap = Bitmap.createBitmap(tnBitmap, 0, 0,
                                        tnBitmap.getWidth(), tnBitmap.getHeight(),
                                        matrix, true);
                                break;
                            }
                            case ExifInterface.ORIENTATION_ROTATE_270: {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(270);
                                tnBitmap = Bitmap.createBitmap(tnBitmap, 0, 0,
                                        tnBitmap.getWidth(), tnBitmap.getHeight(),
                                        matrix, true);
                                break;
                            }
                            case ExifInterface.ORIENTATION_ROTATE_180: {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(180);
                                tnBitmap = Bitmap.createBitmap(tnBitmap, 0, 0,
                                        tnBitmap.getWidth(), tnBitmap.getHeight(),
                                        matrix, true);
                                break;
                            }
                        }
                    }
                }
            }
        }
        Thumbnail thumbNail = null;
        // Null when MediaStore returns no thumbnail for the id, and the caller then skips the
        // photo.
        if (tnBitmap != null) {
            thumbNail = new Thumbnail();
            thumbNail.mBitmap = tnBitmap;
            thumbNail.mId = imageId;
            if (photo.getLength() != null) {
                thumbNail.isVideo = true;
            }
        }
        return thumbNail;
    }

    /**
     * Returns maxThumbnails indices spread evenly over [0, size). With size 10 and maxThumbnails
     * 4, delta is 2.5 and the indices are 0, 3, 5 and 8, because Math.round rounds 2.5 and 7.5 up.
     */
    private List<Integer> getPhotoIndices(int size, int maxThumbnails) {
        List<Integer> photoIndices = new ArrayList<>(maxThumbnails);
        float delta;
        if (maxThumbnails <= size) {
            // When maxThumbnails is at most size, delta is at least 1. The rounded indices are
            // then strictly increasing, and the last one, round(size - delta), stays below size.
            // The caller's highest-first removal relies on both. getThumbnailList always passes a
            // count of at least 1, so this never divides by zero.
            delta = size / (float) maxThumbnails;
        } else {
            delta = 1.0f;
        }

        // With fewer photos than requested, delta is 1 and every index from 0 to size - 1 is
        // returned once.
        size = Math.min(size, maxThumbnails);
        for (int i = 0; i < size; i++) {
            photoIndices.add(Math.round(i * delta));
        }
        return photoIndices;
    }
}
