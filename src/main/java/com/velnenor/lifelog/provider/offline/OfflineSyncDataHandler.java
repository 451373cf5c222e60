package com.velnenor.lifelog.provider.offline;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.location.LocationContent;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhotoData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.SyncData;
import com.velnenor.lifelog.model.Thumbnail;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of SyncDataHandler that gets all data from the local content provider.
 */
public class OfflineSyncDataHandler implements SyncDataHandler {
    private static final String SPACE_AND_METER = " m";
    private final Context mContext;
    private final ContentResolver mContentResolver;

    /**
     * Constructs an instance of the OfflineSyncDataHandler.
     * @param context The context used to get an instance of the ContentResolver.
     * @see ContentResolver
     */
    public OfflineSyncDataHandler(Context context) {
        mContext = context;
        // The resolver is obtained once and reused by every query in this handler.
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * @see SyncDataHandler#clearAll()
     * Method for clearing the old values in the lifelog database.
     */
    public void clearAll() {
        // No operation
    }

    /**
     * @see SyncDataHandler#applySyncData(SyncData)
     * Method for applying the new synced data into the lifelog database.
     */
    public void applySyncData(SyncData syncData) {
        //No operation
    }

    /**
     * @see SyncDataHandler#addActivityData(List)
     * Method for adding activity data to the database.
     */
    @Override
    public void addActivityData(List<ActivityDataResponse> activityDataList) {
        // No operation
    }

    /**
     * @see SyncDataHandler#getApplicationData(long, long, String, boolean)
     * Method for getting application data from the database.
     */
    @Override
    public List<ApplicationData> getApplicationData(long fromTime, long toTime, String category,
            boolean ordered) {
        // Not applicable
        return new ArrayList<>();
    }

    /**
     * @see SyncDataHandler#addLocations(List)
     * Method for adding location data to the database.
     */
    @Override
    public void addLocations(List<MoveLocation[]> locations) {
        // No operation
    }

    /**
     * @see SyncDataHandler#addLocationTypes(List)
     * Method for adding location types to the collection.
     */
    @Override
    public void addLocationTypes(List<LocationType> locationTypes) {
        // No operation
    }

    /**
     * @see SyncDataHandler#removeLocationType(String)
     * Method for removing a location type from the collection.
     */
    @Override
    public void removeLocationType(String locationType) {
       // No operation
    }

    /**
     * @see SyncDataHandler#getLocations(long, long)
     * Method for getting locations from the database.
     */
    @Override
    public List<MoveLocation> getLocations(final long fromTime, final long toTime) {
        final Pair<String, String[]> queryParams = getRecordsAroundTimespanQuery(
                "start_time", "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        final String orderBy = "start_time";
        return OfflineContentHelper.queryAllTemplate(
                mContentResolver,
                queryParams.first,
                queryParams.second,
                orderBy,
                new OfflineContentHelper.RowHandler<MoveLocation>() {
                    @Override
                    public List<MoveLocation> extractRowData(Cursor cursor) {
                        return extractLocation(cursor, fromTime, toTime);
                    }
                });
    }

    /**
     * @see SyncDataHandler#getFirstLocation(long, long)
     * Method for getting the first location in the database.
     */
    public MoveLocation getFirstLocation(final long startTime, final long endTime) {
        final Pair<String, String[]> queryParams = getRecordsAroundTimespanQuery(
                "start_time", "end_time", String.valueOf(startTime), String.valueOf(endTime));
        // The row limit is carried inside the sort-order string because the query call has no
        // separate limit argument. Only the earliest-starting overlapping session is read, so the
        // result is null when none of that session's fixes fall inside the window.
        final String orderBy = "start_time ASC LIMIT 1";
        List<MoveLocation> result = OfflineContentHelper.queryAllTemplate(mContentResolver,
                queryParams.first,
                queryParams.second,
                orderBy,
                new OfflineContentHelper.RowHandler<MoveLocation>() {
                    @Override
                    public List<MoveLocation> extractRowData(Cursor cursor) {
                        return extractLocation(cursor, startTime, endTime);
                    }
                });
        // The first element is the first in-window fix of that one session, in the session's own
        // list order.
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * @see SyncDataHandler#getLastLocation(long, long)
     * Method for getting the last location in the database.
     */
    public MoveLocation getLastLocation(final long startTime, final long endTime) {
        final Pair<String, String[]> queryParams = getRecordsAroundTimespanQuery(
                "start_time", "end_time", String.valueOf(startTime), String.valueOf(endTime));
        // Descending start order with a limit of one picks the overlapping session that starts
        // last.
        final String orderBy = "start_time DESC LIMIT 1";
        return OfflineContentHelper.queryOneTemplate(mContentResolver,
                queryParams.first,
                queryParams.second,
                orderBy,
                new OfflineContentHelper.RowHandler<MoveLocation>() {
                    @Override
                    public List<MoveLocation> extractRowData(Cursor cursor) {
                        return extractLocation(cursor, startTime, endTime);
                    }
                });
    }

    /**
     * @see SyncDataHandler#getAllLocationTypes()
     * Method for getting all location types data from the database.
     */
    @Override
    public List<LocationType> getAllLocationTypes() {
        // Not applicable
        return new ArrayList<>();
    }

    @Override
    public List<ActivityDataHolder<PhysicalData>> getPhysicalData(long fromTime, long toTime,
            String type) {
        return ActivityDataHolder.wrap(getPhysicalData(fromTime, toTime, type, true));
    }

    /**
     * @see SyncDataHandler#getPhysicalData(long, long, String, boolean)
     * Method for getting physical data from the database.
     */
    public List<PhysicalData> getPhysicalData(long fromTime, long toTime, final String type,
            boolean ordered) {
        final Pair<String, String[]> queryParams = getRecordsAroundTimespanQuery(
                "start_time", "end_time", String.valueOf(fromTime), String.valueOf(toTime));
        final String selection = queryParams.first;
        final String[] selectionArgs = queryParams.second;
        // When ordering is not requested, a null sort order leaves the row order to the provider.
        final String orderBy = ordered ? "start_time" : null;
        return OfflineContentHelper.queryAllTemplate(mContentResolver, selection, selectionArgs,
                orderBy, new OfflineContentHelper.RowHandler<PhysicalData>() {
                    @Override
                    public List<PhysicalData> extractRowData(Cursor cursor) {
                        return extractPhysicalData(mContext, cursor, type);
                    }
                });
    }

    /**
     * @see SyncDataHandler#getSleepData(long, long)
     * Method for fetching sleep data from the database.
     */
    @Override
    public List<ActivityDataHolder<SleepData>> getSleepData(long fromTime, long toTime) {
        // Not applicable
        return new ArrayList<>();
    }

    /**
     * @see SyncDataHandler#hasSleepData()
     * Method for checking if we have any sleep data in the database.
     */
    public boolean hasSleepData() {
       // Not applicable
        return false;
    }

    /**
     * @see SyncDataHandler#getMusicData(long, long)
     * Method for getting music data from the database.
     */
    @Override
    public List<MusicData> getMusicData(long fromTime, long toTime) {
       // Not applicable
        return new ArrayList<>();
    }

    /**
     * @see SyncDataHandler#getPhotoData(long, long)
     * Method for getting photo data from the database.
     */
    @Override
    public List<PhotoData> getPhotoData(long fromTime, long toTime) {
       // Not applicable
        return new ArrayList<PhotoData>();
    }

    /**
     * @see SyncDataHandler#getAllGoals()
     * Method for fetching all the goals from the database.
     */
    @Override
    public List<GoalWrapper> getAllGoals() {
        List<GoalWrapper> goalWrappers = new ArrayList<>();
        // The goal list is built from the same five types that getGoalFromActivityType accepts, so
        // it never contains null.
        goalWrappers.add(getGoalFromActivityType(ActivityType.STEPS.getType()));
        goalWrappers.add(getGoalFromActivityType(ActivityType.WALKING.getType()));
        goalWrappers.add(getGoalFromActivityType(ActivityType.RUNNING.getType()));
        goalWrappers.add(getGoalFromActivityType(ActivityType.BICYCLE.getType()));
        goalWrappers.add(getGoalFromActivityType(ActivityType.TRANSPORTATION.getType()));
        return  goalWrappers;
    }

    /**
     * @see SyncDataHandler#getGoalFromActivityType(String)
     * Method for getting the goal from a specific activity type.
     */
    @Override
    public GoalWrapper getGoalFromActivityType(String activityType) {
        GoalWrapper goalWrapper = null;
        switch (ActivityType.getActivityType(activityType)) {
            case STEPS:
            case WALKING:
            case RUNNING:
            case BICYCLE:
            case TRANSPORTATION:
                // Goals are not stored offline. Each supported type gets a fixed placeholder goal
                // built from constant values.
                goalWrapper = new GoalWrapper(0, activityType, true, 0L, 0);
                break;
            // Types outside the five supported ones have no goal and return null.
            default:
                return null;
        }
        return goalWrapper;
    }

    /**
     * @see SyncDataHandler#setGoalByType(String, float)
     * Method for setting the goal by type.
     */
    @Override
    public boolean setGoalByType(String type, float goal) {
        // No operation
        return true;
    }

    /**
     * @see SyncDataHandler#hasSyncedGoals()
     * Method for checking if there are any synced goals.
     */
    @Override
    public boolean hasSyncedGoals() {
        // Goals are generated locally rather than synced, so they are always reported as present.
        return true;
    }

    /**
     * Method for adding a goal to the database.
     */
    @Override
    public void addGoal(Goal goal) {
        // No operation
    }

    /**
     * Method for adding list of goals to the database.
     */
    @Override
    public void addGoals(List<Goal> goals) {
        // No operation
    }

    /**
     * Method for updating goals.
     */
    @Override
    public void updateGoals(List<GoalWrapper> goalWrappers) {
        // No operation
    }

    private static Pair<String, String[]> getRecordsAroundTimespanQuery(String startCol,
                                                                        String endCol,
                                                                        String startTime,
                                                                        String endTime) {
        // A record matches if it overlaps the window in any way: it covers the whole window, or it
        // starts inside it, or it ends inside it. AND binds tighter than OR, so the first test
        // reads as (start <= from AND end >= to). BETWEEN is inclusive at both ends. The six
        // arguments must stay in the same order as the six placeholders.
        return new Pair<>(
                startCol + " <=? AND " + endCol + " >=? OR " +
                startCol + " BETWEEN ? AND ? OR " +
                endCol + " BETWEEN ? AND ?",
                new String[] {startTime, endTime, startTime, endTime, startTime, endTime});
    }

    private List<MoveLocation> extractLocation(final Cursor cursor, long fromTime, long toTime) {
        List<MoveLocation> moveLocations = new ArrayList<>();
        // A null cursor or JSON that does not parse into a session yields an empty list rather
        // than an error.
        if (cursor != null) {
            int jsonColumnIndex = cursor.getColumnIndexOrThrow("json");
            String json = cursor.getString(jsonColumnIndex);
            Session session = Session.fromJson(json);
            if (session != null) {
                List<LocationContent> locationContents = session.getLocationContentList();
                for (LocationContent loc : locationContents) {
                    Location location = loc.getLocation();
                    long time = location.getTime();
                    // Sessions that only overlap the window can hold fixes outside it, so each fix
                    // is kept only if its time lies within [fromTime, toTime], inclusive. Each
                    // kept fix becomes a zero-length entry whose position is the text
                    // "latitude,longitude".
                    if (time >= fromTime && time <= toTime) {
                        moveLocations.add(new MoveLocation(mContext, 0, "", time, time,
                                location.getLatitude() + "," + location.getLongitude(),
                                null, null, null));
                    }
                }
            }
        }
        return moveLocations;
    }

    private static List<PhysicalData> extractPhysicalData(Context context, Cursor cursor,
                                                          String type) {
        List<PhysicalData> arr = new ArrayList<>();
        if (cursor != null) {
            // Check that it is the phone that has recorded the data
            int sourceInfoColumnIndex =
                    cursor.getColumnIndexOrThrow("source_info");
            SourceInfo sourceInfo = SourceInfo.fromString(cursor.getString(sourceInfoColumnIndex));
            // Only sessions recorded by the phone itself are turned into physical data. Rows from
            // other sources produce an empty list for that row.
            if (SourceInfo.ConnectedDeviceType.PHONE == sourceInfo.getConnectedDeviceType()) {
                int jsonColumnIndex = cursor.getColumnIndexOrThrow("json");
                Session session = Session.fromJson(cursor.getString(jsonColumnIndex));
                if (session != null) {
                    String activityType = ActivityType.getActivityType(
                            session.getPhysicalActivity().getActivityType()).getType();
                    // A null type accepts every activity type. Otherwise the session's type must
                    // match exactly.
                    if (type == null || activityType.equals(type)) {
                        int[] steps = new int[0];
                        float totalDistance;
                        String[] distances;
                        // Transportation and bicycle sessions take their distance from the
                        // session's location result and get no per-minute steps. All other types
                        // derive distance from the step count and the stride length.
                        if (activityType.equals(ActivityType.TRANSPORTATION.getType())
                                || activityType.equals(ActivityType.BICYCLE.getType())) {
                            Pair<Float, String[]> d = getLocationBasedDistance(session);
                            totalDistance = d.first;
                            distances = d.second;
                        } else {
                            steps = getMinuteBasedSteps(session);
                            Pair<Float, String[]> d = getStepBasedDistance(context,
                                    session, activityType);
                            totalDistance = d.first;
                            distances = d.second;
                        }
                        String distanceString;
                        if (!UserSharedPreferencesHelper.isImperialUnit(context)) {
                            // The metric total has no space before "m", while the per-minute
                            // entries use SPACE_AND_METER.
                            distanceString = totalDistance + "m";
                        } else {
                            // The total is multiplied by 100 and truncated to int before
                            // conversion. For example, 12.345 becomes 1234.
                            distanceString = ImperialUnitHelpers.convertSiLengthToImperial(
                                    (int) (totalDistance * 100));
                        }
                        PhysicalData pd = new PhysicalData(0, "", "", session.getStartTime(),
                                session.getEndTime(), activityType, steps, new float[0],
                                distanceString, distances);
                        arr.add(pd);
                    }
                }
            }
        }
        return arr;
    }

    private static float getStrideLength(Context context, String type) {
        Uri uri = null;
        // Running uses the running stride length, and every other type falls back to the walking
        // stride length.
        if (type.equals(ActivityType.RUNNING.getType())) {
            uri = UserProfileContract.CONTENT_URI_RUNNING_STRIDE_LENGTH;
        } else {
            uri = UserProfileContract.CONTENT_URI_WALKING_STRIDE_LENGTH;
        }
        // Try-with-resources closes the cursor on every path. A null cursor is allowed and simply
        // skipped on close.
        try (
                Cursor cur = context.getContentResolver().query(uri, null, null, null, null);
        ) {
            if (cur != null && cur.moveToFirst()) {
                int columnIndex = cur.getColumnIndexOrThrow("value");
                return cur.getFloat(columnIndex);
            }
        }
        // With no stored stride length the result is 0, so every step-based distance becomes 0.
        return 0f;
    }

    private static int[] getMinuteBasedSteps(Session session) {
        int numSteps = session.getTotalNumberOfSteps();
        int[] minuteBasedSteps;
        if (numSteps > 0) {
            long diffMillis = session.getEndTime() - session.getStartTime();
            // Minutes are truncated, and integer division drops the leftover steps. For example,
            // 1000 steps over 7.5 minutes gives 7 entries of 142 each, which sum to 994. A session
            // shorter than one minute yields an empty array even when it has steps.
            int numMinuteArrays = (int) TimeUnit.MILLISECONDS.toMinutes(diffMillis);
            minuteBasedSteps = new int[numMinuteArrays];
            if (numMinuteArrays > 0) {
                int stepsPerMin = numSteps / numMinuteArrays;
                for (int i = 0; i < minuteBasedSteps.length; i++) {
                    minuteBasedSteps[i] = stepsPerMin;
                }
            }
        } else {
            minuteBasedSteps = new int[0];
        }
        return minuteBasedSteps;
    }

    private static Pair<Float, String[]> getStepBasedDistance(Context context, Session session,
                                                              String type) {
        int numSteps = session.getTotalNumberOfSteps();
        float strideLength = getStrideLength(context, type);
        float totalDistance = numSteps * strideLength / 100;
        String[] distances = new String[0];
        if (numSteps > 0) {
            long diffMillis = session.getEndTime() - session.getStartTime();
            int numMinuteArrays = (int) TimeUnit.MILLISECONDS.toMinutes(diffMillis);
            distances = new String[numMinuteArrays];
            if (numMinuteArrays > 0) {
                int stepsPerMin = numSteps / numMinuteArrays;
                for (int i = 0; i < distances.length; i++) {
                    // For example, 142 steps per minute with a stride of 75 gives "106.5 m". When
                    // the session has no steps, the array stays empty while the total is still
                    // steps times stride divided by 100, which is 0.
                    distances[i] = (stepsPerMin * strideLength / 100) + SPACE_AND_METER;
                }
            }
        }
        return new Pair<>(totalDistance, distances);
    }

    private static Pair<Float, String[]> getLocationBasedDistance(Session session) {
        long diffMillis = session.getEndTime() - session.getStartTime();
        int numMinuteArrays = (int) TimeUnit.MILLISECONDS.toMinutes(diffMillis);
        String[] distances = new String[numMinuteArrays];
        float totalDistance = session.getSessionLocationResult().getDistance();
        if (numMinuteArrays > 0) {
            // The total distance is spread evenly over the whole minutes. For example, 3000 over
            // 10 minutes gives ten entries of "300.0 m". Under one minute the array is empty, but
            // the full total is still returned.
            float mDefaultDiff = totalDistance / numMinuteArrays;
            for (int i = 0; i < distances.length; i++) {
                distances[i] = mDefaultDiff + SPACE_AND_METER;
            }
        }
        return new Pair<>(totalDistance, distances);
    }

    /**
     * @see SyncDataHandler#getWeather(long, long)
     * Method for fetching weather information from the database.
     */
    @Override
    public ArrayList<Weather> getWeather(long fromTime, long toTime) {
        // No operation
        return new ArrayList<>();
    }

    /**
     * @see SyncDataHandler#addWeather(List)
     * Method for adding weather info to the database.
     */
    @Override
    public void addWeather(List<Weather> weather) {
        // No operation
    }

    @Override
    public List<LifeBookmark> getAllBasicBookmarks() {
        // No operation
        return new ArrayList<>();
    }

    @Override
    public void addBookmarks(LifeBookmark[] lifeBookmarks) {
        // No operation
    }

    @Override
    public void removeBookmark(String timeStamp) {
        // No operation
    }

    /**
     * @see SyncDataHandler#getOldestActivityDataTime()
     * @return The oldest timestamp for any activity data.
     */
    @Override
    public long getOldestActivityDataTime() {
        // The oldest time comes straight from the local provider, not from synced data.
        return OfflineContentHelper.getTimeForOldestValue(mContentResolver);
    }

    @Override
    public void removeActivityData(String uuid) {
        // No operation
    }

    @Override
    public void updateActivityData(String uuid, String activityType) {
        // No operation
    }

    @Override
    public void addSleepData(SleepData sleepData) {
        // No operation
    }

    @Override
    public List<Thumbnail> getThumbnailList(long fromTime, long toTime, int maxPhotos) {
        // Not applicable
        return new ArrayList<>();
    }

    @Override
    public long getNumberOfSessionsWithSpotifyLog(long fromTime, long toTime, int maxCount) {
        // Not applicable
        return 0;
    }

    @Override
    public long getNumberOfApplicationData(long fromTime, long toTime, String packageName, int maxCount) {
        // Not applicable
        return 0;
    }
}
