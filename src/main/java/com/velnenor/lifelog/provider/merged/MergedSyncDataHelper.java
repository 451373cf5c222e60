/*
 * Serves every read request by asking both the default (synced) handler and the offline handler
 * with the same arguments and combining their answers. Lists are merged by appending the offline
 * results onto the list the default handler returned. Single-value lookups pick one of the two
 * answers, or the one that is not null. Counts and thumbnails only consult the offline handler
 * while the default result is below the caller's limit. The write methods have empty bodies, and
 * the goal-state queries return true without consulting either handler.
 */
package com.velnenor.lifelog.provider.merged;

import android.content.Context;

import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhotoData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.SyncData;
import com.velnenor.lifelog.model.Thumbnail;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.provider.DefaultSyncDataHandler;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.provider.offline.OfflineSyncDataHandler;

import java.util.List;

/**
 * Implements the SyncDataHandler interface, so callers can use it in place of a single handler.
 */
public class MergedSyncDataHelper implements SyncDataHandler {

    /**
     * Its results come first in every merged list, and it is asked first in every fallback.
     */
    private final DefaultSyncDataHandler mDefaultSyncDataHandler;
    private final OfflineSyncDataHandler mOfflineSyncDataHandler;

    /**
     * Both handlers are built from the same Context when this helper is created, and neither is
     * replaced afterwards.
     */
    public MergedSyncDataHelper(Context context){
        mDefaultSyncDataHandler = new DefaultSyncDataHandler(context);
        mOfflineSyncDataHandler = new OfflineSyncDataHandler(context);
    }

    @Override
    public void clearAll() {
    }

    @Override
    public void applySyncData(SyncData syncData) {
    }

    @Override
    public void addActivityData(List<ActivityDataResponse> activityData) {
    }

    @Override
    public List<ApplicationData> getApplicationData(long fromTime, long toTime, String uri,
                                                    boolean analyze) {
        // Default entries come first and offline entries follow, with no sorting or de-duplication
        // between the two sources.
        List<ApplicationData> applicationData = mDefaultSyncDataHandler.getApplicationData(fromTime,
                                                                         toTime, uri, analyze);
        applicationData.addAll(mOfflineSyncDataHandler.getApplicationData(fromTime, toTime, uri,
                                                         analyze));
        return applicationData;
    }

    @Override
    public void addLocations(List<MoveLocation[]> locations) {
    }

    @Override
    public void addLocationTypes(List<LocationType> locationTypes) {
    }

    @Override
    public void removeLocationType(String id) {
    }

    @Override
    public List<MoveLocation> getLocations(long fromTime, long toTime) {
        List<MoveLocation> locations = mDefaultSyncDataHandler.getLocations(fromTime, toTime);
        locations.addAll(mOfflineSyncDataHandler.getLocations(fromTime, toTime));

        return locations;
    }

    @Override
    public MoveLocation getFirstLocation(long fromTime, long toTime) {
        // Of the two earliest locations, keeps the one with the smaller start time, and keeps
        // whichever one is non-null if the other is missing.
        MoveLocation moveLocation = mDefaultSyncDataHandler.getFirstLocation(fromTime, toTime);
        MoveLocation location = mOfflineSyncDataHandler.getFirstLocation(fromTime, toTime);

        if (moveLocation == null) {
            moveLocation = location;
        } else if (location != null) {
            // On equal start times the offline location wins because of the >= comparison; for
            // example, default 100 and offline 100 returns the offline one.
            if (moveLocation.getStartTimeLong() >= location.getStartTimeLong()) {
                moveLocation = location;
            }
        }

        return moveLocation;
    }

    @Override
    public MoveLocation getLastLocation(long fromTime, long toTime) {
        // Mirrors getFirstLocation but keeps the later start time; both ends are compared by start
        // time, not by end time.
        MoveLocation moveLocation = mDefaultSyncDataHandler.getLastLocation(fromTime, toTime);
        MoveLocation location = mOfflineSyncDataHandler.getLastLocation(fromTime, toTime);

        if(moveLocation == null){
            moveLocation = location;
        } else if ( location != null) {
            // On equal start times the offline location wins, since <= lets it replace the default
            // one.
            if (moveLocation.getStartTimeLong() <= location.getStartTimeLong()) {
                moveLocation = location;
            }
        }
        return moveLocation;
    }

    @Override
    public List<LocationType> getAllLocationTypes() {
        List<LocationType> locationTypes = mDefaultSyncDataHandler.getAllLocationTypes();
        locationTypes.addAll(mOfflineSyncDataHandler.getAllLocationTypes());

        return locationTypes;
    }

    @Override
    public List<PhysicalData> getPhysicalData(long fromTime, long toTime, String source,
                                              boolean analyze) {
        List<PhysicalData> physicalData = mDefaultSyncDataHandler.getPhysicalData(fromTime, toTime,
                                                                source, analyze);
        physicalData.addAll(mOfflineSyncDataHandler.getPhysicalData(fromTime, toTime, source,
                                                                    analyze));
        return physicalData;
    }

    @Override
    public List<SleepData> getSleepData(long fromTime, long toTime) {
        List<SleepData> sleepData = mDefaultSyncDataHandler.getSleepData(fromTime, toTime);
        sleepData.addAll(mOfflineSyncDataHandler.getSleepData(fromTime, toTime));
        return sleepData;
    }

    @Override
    public boolean hasSleepData() {
        // Short-circuits, so the offline handler is not asked when the default handler already
        // reports sleep data.
        return mDefaultSyncDataHandler.hasSleepData() || mOfflineSyncDataHandler.hasSleepData();
    }

    @Override
    public List<MusicData> getMusicData(long fromTime, long toTime) {
        List<MusicData> musicData = mDefaultSyncDataHandler.getMusicData(fromTime, toTime);
        musicData.addAll(mOfflineSyncDataHandler.getMusicData(fromTime, toTime));
        return musicData;

    }

    @Override
    public List<PhotoData> getPhotoData(long fromTime, long toTime) {
        List<PhotoData> photoData = mDefaultSyncDataHandler.getPhotoData(fromTime, toTime);
        photoData.addAll(mOfflineSyncDataHandler.getPhotoData(fromTime, toTime));

        return photoData;
    }

    @Override
    public List<GoalWrapper> getAllGoals() {
        // The default goals take priority: an offline goal is added only when the merged list has
        // no goal with its activity type yet.
        List<GoalWrapper> goals = mDefaultSyncDataHandler.getAllGoals();
        List<GoalWrapper> offlineGoals = mOfflineSyncDataHandler.getAllGoals();
        for(GoalWrapper goalWrapper : offlineGoals){
            // The check runs against the growing merged list, so if two offline goals share a
            // type, only the first of them is added.
            if(notInList(goalWrapper, goals)){
                goals.add(goalWrapper);
            }
        }
        return goals;
    }

    /**
     * Returns false as soon as any entry has the same activity type, compared with ==, and returns
     * true for an empty list.
     */
    private boolean notInList(GoalWrapper goalWrapper, List<GoalWrapper> goalWrappers){
        for(GoalWrapper g : goalWrappers){
            if(g.getActivityType() == goalWrapper.getActivityType()){
                return false;
            }
        }
        return true;
    }

    @Override
    public GoalWrapper getGoalFromActivityType(String type) {
        // The offline handler is only a fallback for the case where the default handler returns
        // null for the type.
        GoalWrapper defaultGoal =  mDefaultSyncDataHandler.getGoalFromActivityType(type);
        if(defaultGoal == null){
            defaultGoal = mOfflineSyncDataHandler.getGoalFromActivityType(type);
        }

        return defaultGoal;
    }

    @Override
    public boolean setGoalByType(String type, float goal) {
        return true;
    }

    @Override
    public boolean hasSyncedGoals() {
        return true;
    }

    @Override
    public void addGoal(Goal goal) {
    }

    @Override
    public void addGoals(List<Goal> goals) {
    }

    @Override
    public void updateGoals(List<GoalWrapper> goalWrappers) {
    }

    @Override
    public List<Weather> getWeather(long fromTime, long toTime) {
        List<Weather> weatherList = mDefaultSyncDataHandler.getWeather(fromTime, toTime);
        weatherList.addAll(mOfflineSyncDataHandler.getWeather(fromTime, toTime));
        return weatherList;
    }

    @Override
    public void addWeather(List<Weather> weather) {
    }

    @Override
    public void addBookmarks(LifeBookmark[] lifeBookmarks) {
    }

    @Override
    public void removeBookmark(String id) {
    }

    @Override
    public List<LifeBookmark> getAllBasicBookmarks() {
        List<LifeBookmark> basicBookmarks = mDefaultSyncDataHandler.getAllBasicBookmarks();
        basicBookmarks.addAll(mOfflineSyncDataHandler.getAllBasicBookmarks());
        return basicBookmarks;
    }

    @Override
    public void removeActivityData(String id) {
    }

    @Override
    public long getOldestActivityDataTime() {
        long defaultTime = mDefaultSyncDataHandler.getOldestActivityDataTime();
        long loggerTime = mOfflineSyncDataHandler.getOldestActivityDataTime();
        // Returns the smaller of the two oldest times; for example, default 500 and offline 300
        // gives 300.
        return (defaultTime < loggerTime) ? defaultTime : loggerTime;
    }

    @Override
    public List<Thumbnail> getThumbnailList(long fromTime, long toTime, int maxSize) {
        //poll a sample from both data sources and merge
        List<Thumbnail> list = mDefaultSyncDataHandler.getThumbnailList(fromTime, toTime, maxSize);
        // The offline sample is fetched only while the default one is short of maxSize, and the
        // merged list is not trimmed. With maxSize 5 and 3 default thumbnails, up to 5 more can be
        // appended, giving 8.
        if (list.size() < maxSize) {
            list.addAll(mOfflineSyncDataHandler.getThumbnailList(fromTime, toTime, maxSize));
        }
        return list;
    }

    @Override
    public long getNumberOfSessionsWithSpotifyLog(long fromTime, long toTime, int limitedSize) {
        //query number of current database, if it reaches the limit, only use that figure.
        //Otherwise the result from offline data logger will also be polled, and add to the result.
        long num = mDefaultSyncDataHandler.getNumberOfSessionsWithSpotifyLog(fromTime, toTime,
                                                                             limitedSize);
        // With limit 10, a default count of 10 is returned as is, while a default count of 4 plus
        // an offline count of 8 gives 12, so the sum can exceed the limit.
        if (num < limitedSize) {
            num += mOfflineSyncDataHandler.getNumberOfSessionsWithSpotifyLog(fromTime, toTime,
                                                                             limitedSize);
        }

        return num;
    }

    @Override
    public long getNumberOfApplicationData(long fromTime, long toTime, String uri,
                                           int limited_size) {
        long num = mDefaultSyncDataHandler.
                                    getNumberOfApplicationData(fromTime, toTime, uri, limited_size);
        // Uses the same limit rule as the session count: the offline figure is added only while
        // the default count is below limited_size.
        if (num < limited_size) {
            num += mOfflineSyncDataHandler.
                               getNumberOfApplicationData(fromTime,toTime,uri,limited_size);
        }

        return num;
    }
}
