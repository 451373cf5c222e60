/*
 * Contract for reading and writing each kind of lifelog data (physical activity, sleep, locations,
 * location types, applications, music, photos, thumbnails, goals, weather and bookmarks), mostly
 * as reads over a from/to time span and as add, update or remove calls keyed by server id.
 * OfflineSyncDataHandler implements it and treats span bounds as epoch milliseconds and each span
 * as matching any record that overlaps it. That implementation answers kinds it does not store
 * with empty lists, null, zero, true or no-ops, so callers cannot tell missing data from
 * unsupported data.
 */
package com.velnenor.lifelog.provider;

import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhotoData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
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

public interface SyncDataHandler {

    void addActivityData(List<ActivityDataResponse> data);

    List<ApplicationData> getApplicationData(long startTime, long endTime, String category, boolean ordered);

    void addLocationTypes(final List<LocationType> l);

    void removeLocationType(final String locationType);

    void addLocations(final List<MoveLocation[]> locations);

    List<MoveLocation> getLocations(long from, long to);

    List<LocationType> getAllLocationTypes();

    /**
     * In the offline implementation, a null activityType returns every type, and the match ignores
     * case.
     */
    List<ActivityDataHolder<PhysicalData>> getPhysicalData(final long from,
                                                           final long to,
                                                           final String activityType);

    List<ActivityDataHolder<SleepData>> getSleepData(final long fromTs, final long toTs);

    void addSleepData(final SleepData d);

    List<MusicData> getMusicData(final long fromTime, final long toTime);

    List<PhotoData> getPhotoData(final long fromTime, final long toTime);

    void addGoal(Goal goal);

    void addGoals(List<Goal> goals);

    void addWeather(final List<Weather> w);

    List<Weather> getWeather(long startTime, long endTime);

    List<GoalWrapper> getAllGoals();

    GoalWrapper getGoalFromActivityType(String activityType);

    boolean setGoalByType(String activityType, float value);

    boolean hasSyncedGoals();

    void updateGoals(final List<GoalWrapper> goals);

    List<LifeBookmark> getAllBasicBookmarks();

    void addBookmarks(LifeBookmark[] bookmarks);

    void removeBookmark(final String serverId);

    /**
     * In the offline implementation, this deletes the matching physical and sleep rows in one
     * batch.
     */
    void removeActivityData(final String serverId);

    void updateActivityData(final String serverId, final String targetActivityType);

    /**
     * The offline implementation returns Long.MAX_VALUE when neither table reports an older time.
     */
    long getOldestActivityDataTime();

    long getNumberOfSessionsWithSpotifyLog(long from, long to, int maxCount);

    long getNumberOfApplicationData(long from, long to, String pkg, int maxCount);

    /**
     * Thumbnails of the photos taken in the span, at most maxThumbnails of them.
     */
    List<Thumbnail> getThumbnailList(long from, long to, int maxThumbnails);
}
