/*
 * Serves lifelog data from the offline content provider by reading and writing its physical-data
 * and sleep tables through a ContentResolver, and answers every other kind of data with empty
 * results or no-ops. Reads build one overlap query for a time span, run it through ContentHelper,
 * and turn each cursor row into a model with a static extractor. Physical rows are trimmed to the
 * requested start, and their location JSON is filtered to the span. Writes are gathered as
 * ContentProviderOperation lists and committed in one batch by apply(), which logs failures
 * instead of throwing.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhotoData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class OfflineSyncDataHandler implements SyncDataHandler {
    /**
     * Ends in "AND" so that getPhysicalData can put it in front of the bracketed time query, and
     * its placeholder takes the first argument slot.
     */
    private static final String QUERY_ACTIVITY_TYPE = "UPPER(activity_type)=? AND";
    /**
     * Tables that removeActivityData deletes from, so one server id removes its physical and its
     * sleep rows in a single batch.
     */
    private static final Uri[] ACTIVITY_DATA_URIS = new Uri[] {
            OfflineProvider.URI_PHYSICAL_DATA,
            OfflineProvider.URI_SLEEP_DATA
    };

    private final Context mContext;
    private final ContentResolver mContentResolver;

    /**
     * Builds a selection that matches any row whose span touches [from, to]: it covers the whole
     * span, starts inside it, or ends inside it. AND binds tighter than OR in SQL, so the three
     * clauses need no brackets here. With from=1000 and to=2000, a row 500–1500 matches on its
     * end, and a row 500–2500 matches the first clause. The six arguments follow the placeholder
     * order.
     */
    private static Pair<String,String[]> getRecordsAroundTimespanQuery(final String startTimeField,
            final String endTimeField, final String fromTimeStamp, final String toTimeStamp) {
        return new Pair<>(startTimeField + " <=? AND " + endTimeField + " >=? OR " + startTimeField +
                " BETWEEN ? AND ? OR " + endTimeField + " BETWEEN ? AND ?",
                new String[] {fromTimeStamp, toTimeStamp, fromTimeStamp, toTimeStamp, fromTimeStamp, toTimeStamp});
    }

    OfflineSyncDataHandler(final Context c) {
        mContext = c;
        mContentResolver = mContext.getContentResolver();
    }

    @Override
    public void addActivityData(final List<ActivityDataResponse> data) {
    }

    @Override
    public List<ApplicationData> getApplicationData(long fromTime, long toTime, String packageId,
            boolean isUnique) {
        final List<ApplicationData> applications = new ArrayList<>();
        return applications;
    }

    @Override
    public void addLocations(List<MoveLocation[]> locations) {
        // NOOP
    }

    @Override
    public void addLocationTypes(List<LocationType> locations) {
        // NOOP
    }

    @Override
    public void removeLocationType(final String id) {
    }

    /**
     * Looks for locations in the physical-data table, whose "locations" column holds JSON points.
     * Each row gives a list of points, and extractLocation keeps only the points whose own
     * timestamp falls in the span.
     */
    @Override
    public List<MoveLocation> getLocations(final long fromTime, final long toTime) {
        final Pair<String, String[]> dateQuery = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));

        return ContentHelper.queryAllTemplate(
                mContentResolver,
                OfflineProvider.URI_PHYSICAL_DATA,
                dateQuery.first,
                dateQuery.second,
                "start_time",
                new ContentHelper.ListRowHandler<MoveLocation>() {
                    @Override
                    public List<MoveLocation> extractRowData(final Cursor c) {
                        return extractLocation(c, fromTime, toTime);
                    }
                });
    }

    @Override
    public List<LocationType> getAllLocationTypes() {
        return new ArrayList<>();
    }

    @Override
    public List<ActivityDataHolder<PhysicalData>> getPhysicalData(final long fromTime,
            final long toTime, final String activityType) {
        final Pair<String, String[]> dateQuery = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));

        String query = dateQuery.first;
        String[] args = dateQuery.second;

        // A null activity type means no filter. Otherwise the time query is bracketed so its ORs
        // cannot escape the type check, and the upper-cased type is put in slot 0, with the six
        // time arguments shifted to slots 1–6.
        if (activityType != null) {
            query = QUERY_ACTIVITY_TYPE + '(' + query + ')';
            args = new String[dateQuery.second.length + 1];
            args[0] = activityType.toUpperCase(Locale.US);
            System.arraycopy(dateQuery.second, 0, args, 1, dateQuery.second.length);
        }

        return ContentHelper.queryAllTemplate(
                mContentResolver,
                OfflineProvider.URI_PHYSICAL_DATA,
                query,
                args,
                "start_time",
                new ContentHelper.RowHandler<ActivityDataHolder<PhysicalData>>() {
                    @Override
                    public ActivityDataHolder<PhysicalData> extractRowData(final Cursor c) {
                        // fromTime is passed so that rows starting before the request are cut down
                        // to start at it.
                        return new ActivityDataHolder<>(extractPhysicalData(c, fromTime));
                    }
                });
    }


    @Override
    public List<ActivityDataHolder<SleepData>> getSleepData(final long fromTime,
            final long toTime) {
        final Pair<String, String[]> dateQuery = getRecordsAroundTimespanQuery(
                "start_time", "end_time",
                String.valueOf(fromTime), String.valueOf(toTime));

        return ContentHelper.queryAllTemplate(
                mContentResolver,
                OfflineProvider.URI_SLEEP_DATA,
                dateQuery.first,
                dateQuery.second,
                "start_time",
                new ContentHelper.RowHandler<ActivityDataHolder<SleepData>>() {
                    @Override
                    public ActivityDataHolder<SleepData> extractRowData(final Cursor c) {
                        return new ActivityDataHolder<>(extractSleepData(c, fromTime));
                    }
                });
    }

    /**
     * Inserts one row into the sleep table, built by getContentValues, and commits it through the
     * batch helper so that a failure is only logged.
     */
    @Override
    public void addSleepData(final SleepData data) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        final ContentProviderOperation.Builder b = ContentProviderOperation
                .newInsert(OfflineProvider.URI_SLEEP_DATA);
        b.withValues(getContentValues(data));
        ops.add(b.build());

        apply(mContentResolver, ops);
    }

    @Override
    public List<MusicData> getMusicData(long fromTime, long toTime) {
        List<MusicData> musicData = new ArrayList<>();
        return musicData;
    }

    @Override
    public List<PhotoData> getPhotoData(long fromTime, long toTime) {
        // The offline log records no photos.
        return new ArrayList<>();
    }

    @Override
    public List<GoalWrapper> getAllGoals() {
        return new ArrayList<>();
    }

    @Override
    public GoalWrapper getGoalFromActivityType(String activityType) {
        return null;
    }

    /**
     * Stores nothing and always reports success.
     */
    @Override
    public boolean setGoalByType(String activityType, float value) {
        return true;
    }

    /**
     * Always reports that goals are synced.
     */
    @Override
    public boolean hasSyncedGoals() {
        return true;
    }

    @Override
    public void addGoal(final Goal goal) {
    }

    @Override
    public void addGoals(final List<Goal> goals) {
    }

    @Override
    public void updateGoals(final List<GoalWrapper> goals) {
    }

    @Override
    public ArrayList<Weather> getWeather(long fromTime, long toTime) {
        ArrayList<Weather> weatherArray = new ArrayList<>();
        return weatherArray;
    }

    @Override
    public void addWeather(final List<Weather> weather) {
    }

    @Override
    public List<LifeBookmark> getAllBasicBookmarks() {
        final List<LifeBookmark> bookmarks = new ArrayList<>();
        return bookmarks;
    }

    @Override
    public void addBookmarks(final LifeBookmark[] bookmarks) {
    }

    @Override
    public void removeBookmark(final String serverId) {
    }

    /**
     * Gathers a delete for each table in ACTIVITY_DATA_URIS, then applies them together.
     */
    @Override
    public void removeActivityData(final String serverId) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        removeActivityData(serverId, ops);
        apply(mContentResolver, ops);
    }

    @Override
    public void updateActivityData(final String serverId,
            final String targetActivityType) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        updateActivityData(serverId, ops, targetActivityType);
        apply(mContentResolver, ops);
    }

    private void removeActivityData(final String serverId,
            final List<ContentProviderOperation> ops) {
        final int len = ACTIVITY_DATA_URIS.length;

        String selection = "server_id=?";
        String[] selectionArgs = new String[] { serverId };

        for (int i = 0; i < len; i++) {
            ContentProviderOperation op = ContentProviderOperation.newDelete(ACTIVITY_DATA_URIS[i])
                    .withSelection(selection, selectionArgs).build();
            ops.add(op);
        }
    }

    /**
     * targetActivityType must not be null, because equalsIgnoreCase is called on it. For bicycle
     * or transportation, step_count is set to null so that the row carries no steps. Only the
     * physical-data table is updated, matched by server_id.
     */
    private void updateActivityData(final String serverId,
            final List<ContentProviderOperation> ops,
            final String targetActivityType) {
        final ContentValues cv = new ContentValues();

        if (targetActivityType
                .equalsIgnoreCase(ActivityType.BICYCLE.getType())
                || targetActivityType
                .equalsIgnoreCase(ActivityType.TRANSPORTATION
                        .getType())) {
            cv.put("step_count", (String)null);
        }

        cv.put("activity_type", targetActivityType);

        ContentProviderOperation op = ContentProviderOperation
                .newUpdate(OfflineProvider.URI_PHYSICAL_DATA)
                .withSelection("server_id=?", new String[] { serverId })
                .withValues(cv)
                .build();
        ops.add(op);
    }

    /**
     * Takes the smaller of the oldest times in the two tables. Starting from Long.MAX_VALUE, any
     * smaller value wins, and if neither table gives one, Long.MAX_VALUE comes back.
     */
    @Override
    public long getOldestActivityDataTime() {
        long time, tempTime;
        time = Long.MAX_VALUE;

        tempTime = ContentHelper.getTimeForOldestValue(mContentResolver,
                OfflineProvider.URI_PHYSICAL_DATA);
        if (tempTime < time) {
            time = tempTime;
        }

        tempTime = ContentHelper.getTimeForOldestValue(mContentResolver,
                OfflineProvider.URI_SLEEP_DATA);
        if (tempTime < time) {
            time = tempTime;
        }

        return time;
    }

    @Override
    public long getNumberOfSessionsWithSpotifyLog(final long fromTs, final long toTs, final int value) {
        return 0;
    }

    @Override
    public long getNumberOfApplicationData(long from, long to, String pkg, int maxCount) {
        return 0;
    }

    /**
     * Turns the current cursor row into PhysicalData and returns null for a null cursor. Each
     * column lookup throws if the column is missing.
     */
    static PhysicalData extractPhysicalData(final Cursor c, final long requestFrom) {
        PhysicalData pd = null;
        if (c != null) {
            final int id = c.getColumnIndexOrThrow("id");
            final int serverId = c.getColumnIndexOrThrow("server_id");
            final int startTime = c.getColumnIndexOrThrow("start_time");
            final int activityType = c.getColumnIndexOrThrow("activity_type");
            final int endTime = c.getColumnIndexOrThrow("end_time");
            final int steps = c.getColumnIndexOrThrow("step_count");
            final int aee = c.getColumnIndexOrThrow("aee");
            final int distance = c.getColumnIndexOrThrow("distance");
            final int detailedDistance = c.getColumnIndexOrThrow("detailed_distance");

            final String theActivity = c.getString(activityType);
            long theStartTime = c.getLong(startTime);
            int difference = 0;

            // Skip the minutes that lie before the requested start time
            if (requestFrom > theStartTime) {
                // Whole minutes between the row start and the request. toMinutes floors, so a
                // 90-second gap gives 1. For example, a row starting 5 minutes before requestFrom
                // gives 300000 ms, which is 5, and its start time becomes requestFrom.
                difference = (int) TimeUnit.MILLISECONDS.toMinutes(requestFrom - theStartTime);
                theStartTime = requestFrom;
            }

            // The per-minute arrays are parsed by DefaultSyncDataHandler together with the minute
            // offset found above.
            final int[] theStepCounts = DefaultSyncDataHandler.getStringAsIntArray(c.getString(steps), difference);
            final float[] theAeeValues = DefaultSyncDataHandler.getStringAsFloatArray(c.getString(aee), difference);
            final String[] theDetDistArray = DefaultSyncDataHandler.getStringAsStringArray(
                    c.getString(detailedDistance), difference);
            String theDistance = "";
            // The stored total distance is used only when nothing was trimmed. Otherwise the total
            // is rebuilt by summing the detailed entries without their "m" suffix. For example,
            // "12 m" and "8 m" give "20.0 m". Entries that cannot be parsed are skipped, and with
            // no detailed array the distance stays "".
            if (difference == 0) {
                theDistance = c.getString(distance);
            } else if (theDetDistArray != null) {
                float distanceCumulated = 0;
                for (String s : theDetDistArray) {
                    try {
                        distanceCumulated += Float.parseFloat(s.replace("m", "").trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                theDistance = distanceCumulated + " m";
            }

            pd = new PhysicalData(c.getInt(id), c.getString(serverId), null, theStartTime,
                    c.getLong(endTime), theActivity, theStepCounts,theAeeValues, theDistance, theDetDistArray);
        }

        return pd;
    }

    /**
     * Turns the current sleep row into SleepData and returns null for a null cursor. Unlike
     * physical data, the row keeps its stored start time and is parsed with offset 0.
     */
    private static SleepData extractSleepData(final Cursor c, final long requestFrom) {
        SleepData sd = null;
        if (c != null) {
            final int id = c.getColumnIndexOrThrow("id");
            final int serverId = c.getColumnIndexOrThrow("server_id");
            final int startTime = c.getColumnIndexOrThrow("start_time");
            final int endTime = c.getColumnIndexOrThrow("end_time");
            final int sleepCount = c.getColumnIndexOrThrow("sleep_state");

            sd = new SleepData(c.getInt(id), c.getString(serverId), null,
                    c.getLong(startTime), c.getLong(endTime),
                    DefaultSyncDataHandler.getStringAsIntArray(c.getString(sleepCount), 0));
        }

        return sd;
    }

    /**
     * Parses the "locations" JSON array with Gson into OfflineLocationModel points. A null column
     * makes fromJson return null, which gives an empty list. A point is kept when its parsed time
     * lies in [from, to], with both ends included. It becomes a MoveLocation whose start and end
     * are both that time and whose position is "latitude,longitude".
     */
    private List<MoveLocation> extractLocation(final Cursor c, final long from, final long to) {
        final List<MoveLocation> locationList = new ArrayList<>();
        if (c != null) {
            final int locationListString = c.getColumnIndexOrThrow("locations");

            final Gson gson = new Gson();
            final List<OfflineLocationModel> locations = gson.fromJson(c.getString(locationListString),
                    new TypeToken<List<OfflineLocationModel>>() {}.getType());

            if (locations != null) {
                for (OfflineLocationModel location : locations) {
                    final long timeStamp = TimeUtils.parseTimestring(location.time);

                    if ((timeStamp >= from) && (timeStamp <= to)) {
                        locationList.add(new MoveLocation(
                                mContext,
                                0,
                                "",
                                timeStamp,
                                timeStamp,
                                location.latitude + "," + location.longitude,
                                null,
                                null,
                                null));
                    }
                }
            }
        }

        return locationList;
    }

    /**
     * Maps SleepData to columns. The sleep states are stored as the Arrays.toString form, for
     * example "[1, 2, 3]".
     */
    private static ContentValues getContentValues(final SleepData d) {
        final ContentValues cv = new ContentValues();
        addCommonContentValues(cv, d);
        addValueIfNotNull(cv, "sleep_state", Arrays.toString(d.getSleepState()));
        return cv;
    }

    /**
     * String.valueOf never yields null, so start_time and end_time are always written, and only a
     * null server id is left out.
     */
    private static void addCommonContentValues(final ContentValues cv, final ActivityData ad) {
        addValueIfNotNull(cv, "server_id", ad.getServerId());
        addValueIfNotNull(cv, "start_time", String.valueOf(ad.getStartTime()));
        addValueIfNotNull(cv, "end_time", String.valueOf(ad.getEndTime()));
    }

    private static void addValueIfNotNull(
            final ContentValues cv, final String colName, final String value) {
        if (value != null) {
            cv.put(colName, value);
        }
    }

    /**
     * Shape of one point in the "locations" JSON. Gson fills the fields by their serialized names,
     * and time stays a string until TimeUtils parses it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static class OfflineLocationModel {
        @SerializedName("latitude")
        double latitude;

        @SerializedName("longitude")
        double longitude;

        @SerializedName("time")
        String time;
    }

    /**
     * Commits the batch against the offline provider's authority and does nothing for an empty
     * list. RemoteException and OperationApplicationException are logged and swallowed, so callers
     * get no sign that the write failed.
     */
    static void apply(final ContentResolver cr, final ArrayList<ContentProviderOperation> ops) {
        try {
            if (ops.size() > 0) {
                final String authority = "com.velnenor.lifelog.logger.provider.offline";
                cr.applyBatch(authority, ops);
            }
        } catch (RemoteException | OperationApplicationException e) {
            Logger.d("Exception in applyBatch : " + e.getMessage());
        }
    }

    @Override
    public List<Thumbnail> getThumbnailList(long from, long to, int maxThumbnails) {
        // The offline log records no photos.
        return new ArrayList<>();
    }
}
