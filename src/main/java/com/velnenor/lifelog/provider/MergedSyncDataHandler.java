package com.velnenor.lifelog.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhotoData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.Thumbnail;
import com.velnenor.lifelog.model.Weather;

import java.util.List;

/**
 * Reads combine synced data from DefaultSyncDataHandler with locally logged data from
 * OfflineSyncDataHandler. Most writes go to the synced handler only; sleep data goes to the
 * offline handler only.
 */
public class MergedSyncDataHandler implements SyncDataHandler {

    /**
     * Key of the row in the default key-value provider that holds the last successful sync time.
     */
    public static final String KEY_LAST_SUCCESSFUL_SYNC = "last_successful_sync";

    private final Context mContext;

    private final DefaultSyncDataHandler mDefaultSyncDataHandler;

    private final OfflineSyncDataHandler mOfflineSyncDataHandler;

    MergedSyncDataHandler(Context context) {
        mContext = context;
        mDefaultSyncDataHandler = new DefaultSyncDataHandler(context);
        mOfflineSyncDataHandler = new OfflineSyncDataHandler(context);
    }

    @Override
    public void addActivityData(List<ActivityDataResponse> activities) {
        mDefaultSyncDataHandler.addActivityData(activities);
    }

    @Override
    public List<ApplicationData> getApplicationData(long fromTime, long toTime, String category, boolean ordered) {
        return mDefaultSyncDataHandler.getApplicationData(fromTime, toTime, category, ordered);
    }

    @Override
    public void addLocations(List<MoveLocation[]> locationsList) {
        mDefaultSyncDataHandler.addLocations(locationsList);
    }

    @Override
    public void addLocationTypes(List<LocationType> locationTypes) {
        mDefaultSyncDataHandler.addLocationTypes(locationTypes);
    }

    @Override
    public void removeLocationType(String labelId) {
        mDefaultSyncDataHandler.removeLocationType(labelId);
    }

    @Override
    public List<MoveLocation> getLocations(long fromTime, long toTime) {
        // Combine the synced data with the locally logged data
        List<MoveLocation> combinedResult = mDefaultSyncDataHandler.getLocations(fromTime, toTime);
        // For example, from 1000 to 5000 with last sync at 3000 asks offline for 3000..5000. With
        // last sync at 6000 the offline query is skipped.
        long lastSyncTime = getLastSuccessfulSyncTime();
        // Adjust the time span for the sync to only cover the time after the last sync
        fromTime = fromTime > lastSyncTime ? fromTime : lastSyncTime;
        if (fromTime <= toTime) {
            // Only do the sync in the case the time span is valid, if not -> skip as
            // the entire time span has been synced.
            combinedResult.addAll(mOfflineSyncDataHandler.getLocations(fromTime, toTime));
        }
        return combinedResult;
    }

    @Override
    public List<LocationType> getAllLocationTypes() {
        return mDefaultSyncDataHandler.getAllLocationTypes();
    }

    @Override
    public List<ActivityDataHolder<PhysicalData>> getPhysicalData(long fromTime, long toTime, String category) {
        // Combine the synced data with the locally logged data
        List<ActivityDataHolder<PhysicalData>> combinedResult =
                mDefaultSyncDataHandler.getPhysicalData(fromTime, toTime, category);
        // Same cut-off rule as getLocations.
        long lastSyncTime = getLastSuccessfulSyncTime();
        // Adjust the time span for the sync to only cover the time after the last sync
        fromTime = fromTime > lastSyncTime ? fromTime : lastSyncTime;
        if (fromTime <= toTime) {
            // Only do the sync in the case the time span is valid, if not -> skip as
            // the entire time span has been synced.
            combinedResult.addAll(mOfflineSyncDataHandler.getPhysicalData(fromTime, toTime, category));
        }
        return combinedResult;
    }

    @Override
    public List<ActivityDataHolder<SleepData>> getSleepData(long fromTime, long toTime) {
        List<ActivityDataHolder<SleepData>> combinedResult =
                mDefaultSyncDataHandler.getSleepData(fromTime, toTime);
        // Unlike locations and physical data, offline sleep data is not cut at the last sync time;
        // both sources are queried over the whole span.
        combinedResult.addAll(mOfflineSyncDataHandler.getSleepData(fromTime, toTime));
        return combinedResult;
    }

    @Override
    public void addSleepData(SleepData sleepData) {
        // Sleep data is written to the offline handler only.
        mOfflineSyncDataHandler.addSleepData(sleepData);
    }

    @Override
    public List<MusicData> getMusicData(long fromTime, long toTime) {
        return mDefaultSyncDataHandler.getMusicData(fromTime, toTime);
    }

    @Override
    public List<PhotoData> getPhotoData(long fromTime, long toTime) {
        // Only synced data has photos; the offline log keeps none.
        return mDefaultSyncDataHandler.getPhotoData(fromTime, toTime);
    }

    @Override
    public List<GoalWrapper> getAllGoals() {
        return mDefaultSyncDataHandler.getAllGoals();
    }

    @Override
    public GoalWrapper getGoalFromActivityType(String category) {
        return mDefaultSyncDataHandler.getGoalFromActivityType(category);
    }

    @Override
    public boolean setGoalByType(String type, float value) {
        return mDefaultSyncDataHandler.setGoalByType(type, value);
    }

    @Override
    public boolean hasSyncedGoals() {
        return mDefaultSyncDataHandler.hasSyncedGoals();
    }

    @Override
    public void addGoal(Goal goalSync) {
        mDefaultSyncDataHandler.addGoal(goalSync);
    }

    @Override
    public void addGoals(List<Goal> goals) {
        mDefaultSyncDataHandler.addGoals(goals);
    }

    @Override
    public void updateGoals(List<GoalWrapper> goals) {
        mDefaultSyncDataHandler.updateGoals(goals);
    }

    @Override
    public List<Weather> getWeather(long fromTime, long toTime) {
        return mDefaultSyncDataHandler.getWeather(fromTime, toTime);
    }

    @Override
    public void addWeather(List<Weather> weatherList) {
        mDefaultSyncDataHandler.addWeather(weatherList);
    }

    @Override
    public List<LifeBookmark> getAllBasicBookmarks() {
        return mDefaultSyncDataHandler.getAllBasicBookmarks();
    }

    @Override
    public void addBookmarks(LifeBookmark[] bookmarks) {
        mDefaultSyncDataHandler.addBookmarks(bookmarks);
    }

    @Override
    public void removeBookmark(String timeStamp) {
        mDefaultSyncDataHandler.removeBookmark(timeStamp);
    }

    @Override
    public void removeActivityData(String activityId) {
        // The id is removed from both handlers because the activity may be stored in either.
        mDefaultSyncDataHandler.removeActivityData(activityId);
        mOfflineSyncDataHandler.removeActivityData(activityId);
    }

    @Override
    public void updateActivityData(String activityId, String newCategory) {
        // Both handlers are updated for the same reason as removeActivityData.
        mDefaultSyncDataHandler.updateActivityData(activityId, newCategory);
        mOfflineSyncDataHandler.updateActivityData(activityId, newCategory);
    }

    @Override
    public long getOldestActivityDataTime() {
        // Returns Long.MAX_VALUE when neither handler reports an earlier time. Query order does
        // not affect the minimum.
        long time = Long.MAX_VALUE;
        long tempTime = mOfflineSyncDataHandler.getOldestActivityDataTime();
        if (tempTime < time) {
            time = tempTime;
        }
        tempTime = mDefaultSyncDataHandler.getOldestActivityDataTime();
        if (tempTime < time) {
            time = tempTime;
        }
        return time;
    }
    /**
     * Retrieves the number of track sessions with a Spotify log.
     * @param startDate the start date
     * @param endDate the end date
     * @param maxCount the maximum count
     * @return the number of track sessions matching to the date span
     */
    @Override
    public long getNumberOfSessionsWithSpotifyLog(long startDate, long endDate, int maxCount){
        return mDefaultSyncDataHandler.getNumberOfSessionsWithSpotifyLog(startDate, endDate, maxCount);
    }

    /**
     * Retrieves the number of application data entries of a certain app
     * @param startDate the start date
     * @param endDate the end date
     * @param packageName the package name of the app
     * @param maxCount the maximum count
     * @return the number of entries matching the given time span and application
     */
    @Override
    public long getNumberOfApplicationData(long startDate, long endDate, String packageName, int maxCount){
        return mDefaultSyncDataHandler.getNumberOfApplicationData(startDate, endDate, packageName, maxCount);

    }

    /**
     * Reads the last sync time from the {@link DefaultKeyValueProvider}.
     * See {@link #KEY_LAST_SUCCESSFUL_SYNC}
     *
     * @return long time for the last successful sync, if none found 0 is returned;
     */
    private long getLastSuccessfulSyncTime() {
        // 0 is the default when no sync is recorded. The cut-off in the callers then leaves any
        // non-negative fromTime unchanged, so offline data covers the whole requested span.
        long time = 0;
        Uri defaultKeyValueProviderUri = DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE;
        String selection = "key=?";
        String[] selectionArgs = new String[]{KEY_LAST_SUCCESSFUL_SYNC};
        // Fetch the key-value pair from the default key value provider
        // using the key KEY_LAST_SUCCESSFUL_SYNC
        try (Cursor cursor = mContext.getContentResolver().query(
                defaultKeyValueProviderUri,
                null,
                selection, selectionArgs,
                null)) {
            // Only the first matching row is read. The try-with-resources closes the cursor, and a
            // null cursor leaves the time at 0.
            if (null != cursor && cursor.moveToFirst()) {
                // getColumnIndex returns -1 if the "value" column is missing.
                time = cursor.getLong(cursor.getColumnIndex("value"));
            }
        }
        return time;
    }

    @Override
    public List<Thumbnail> getThumbnailList(long from, long to, int maxThumbnails) {
        // Only synced data has photos; the offline log keeps none.
        return mDefaultSyncDataHandler.getThumbnailList(from, to, maxThumbnails);
    }
}
