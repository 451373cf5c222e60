/*
 * Serves a fixed, made-up daily routine of physical activity, sleep, music, photo and app-usage
 * entries through the SyncDataHandler interface, rebuilding it from the clock on every read
 * instead of storing anything. Each data read builds the routine twice, once anchored to the
 * current day and once to the day before, joins the two lists and passes them through the shared
 * time-window filter. The private day builders place entries at fixed offsets from a day's start,
 * and the add helpers drop entries that have not begun yet and clip ones still running at the
 * current time, so results grow as the day goes on. The write and count methods ignore their
 * input, and the class keeps no mutable state.
 */
package com.velnenor.lifelog.provider.tryitout;

import com.velnenor.lifelog.activityengine.sleep.SleepState;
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
import com.velnenor.lifelog.model.SyncData;
import com.velnenor.lifelog.model.Thumbnail;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Provides fake data for inherent lifelog library try it out feature. All data provided by the
 * methods are made up one day of data, one night of sleep data, one day of media data, i.e. music
 * listening and gallery viewing, app data etc. The data is generated on the fly for the period
 * from midnight yesterday to now.
 */
public class TryItOutSyncDataHandler implements SyncDataHandler {

    private static final String EMPTY_STRING = "";

    /**
     * Zero-length arrays shared by every generated entry, so generated music, photo and physical
     * entries carry no tracks, photos or energy values.
     */
    private static final Track[] NO_TRACKS = new Track[] {
    };

    private static final Photo[] NO_PHOTODATA = new Photo[] {
    };

    private static final float[] NO_AEE = new float[] {
    };

    @Override
    public List<GoalWrapper> getAllGoals() {
        // One wrapper per supported type, in this order, each built by getGoalFromActivityType, so
        // the list always holds five non-null entries.
        List<GoalWrapper> goalWrappers = new ArrayList<GoalWrapper>();
        goalWrappers.add(getGoalFromActivityType(ActivityType.STEPS.getType()));
        goalWrappers.add(getGoalFromActivityType(ActivityType.WALKING.getType()));
        goalWrappers.add(getGoalFromActivityType(ActivityType.RUNNING.getType()));
        goalWrappers.add(getGoalFromActivityType(ActivityType.BICYCLE.getType()));
        goalWrappers.add(getGoalFromActivityType(ActivityType.TRANSPORTATION.getType()));
        return goalWrappers;
    }

    @Override
    public GoalWrapper getGoalFromActivityType(String activityType) {
        GoalWrapper goalWrapper = null;
        ActivityType type = ActivityType.getActivityType(activityType);
        // Only these five types get a wrapper, all built with the same fixed arguments; any other
        // resolved type falls through and null is returned.
        switch (type) {
            case STEPS:
            case WALKING:
            case RUNNING:
            case BICYCLE:
            case TRANSPORTATION:
                goalWrapper = new GoalWrapper(0, activityType, true, 0L, 0);
                break;
        }
        return goalWrapper;
    }

    @Override
    public void addGoal(Goal goal) {

    }

    @Override
    public void addGoals(List<Goal> goals) {
        // ignore
    }

    @Override
    public void updateGoals(List<GoalWrapper> goals) {
        // ignore
    }

    @Override
    public boolean hasSyncedGoals() {
        // No goal is ever stored, so this reports none synced and goal writes below return false.
        return false;
    }

    @Override
    public boolean setGoalByType(String aActivityType, float aValue) {
        return false;
    }

    public void clearAll() {
        // ignore
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ApplicationData> getApplicationData(long aTimeFrom, long aTimeTo,
            String aActivityType, boolean aWithExternal) {
        // The clock is read once so both day batches and the later filtering share one notion of
        // now.
        long timeOfDay = System.currentTimeMillis();
        List<ApplicationData> data = new ArrayList<ApplicationData>();
        data.addAll(getDayOfApplicationData(timeOfDay));
        // One millisecond before the start of the current day, so this second batch is laid out on
        // the preceding day.
        data.addAll(getDayOfApplicationData(TimeUtils.getStartOfDay(timeOfDay) - 1));
        // aWithExternal is not read; only the time window and the optional activity type narrow
        // the result.
        return filter(data, aTimeFrom, aTimeTo, aActivityType);
    }

    @Override
    public long getNumberOfApplicationData(long aTimeFrom, long aTimeTo, String aPackageNameFilter,
            int maxEntries) {
        // ignore
        return 0;
    }

    @Override
    public List<MoveLocation> getLocations(long aTimeFrom, long aTimeTo) {
        // ignore
        return new ArrayList<MoveLocation>();
    }

    public MoveLocation getFirstLocation(long aTimeFrom, long aTimeTo) {
        // ignore
        return null;
    }

    public MoveLocation getLastLocation(long aTimeFrom, long aTimeTo) {
        // ignore
        return null;
    }

    @Override
    public List<LocationType> getAllLocationTypes() {
        // ignore
        return new ArrayList<LocationType>();
    }

    @Override
    public List<ActivityDataHolder<PhysicalData>> getPhysicalData(long aTimeFrom, long aTimeTo,
            String aActivityType) {
        // Delegates with aWithExternal false, which the overload does not read anyway.
        return ActivityDataHolder.wrap(getPhysicalData(aTimeFrom, aTimeTo, aActivityType, false));
    }

    @SuppressWarnings("unchecked")
    public List<PhysicalData> getPhysicalData(long aTimeFrom, long aTimeTo, String aActivityType,
            boolean aWithExternal) {
        long timeOfDay = System.currentTimeMillis();
        List<PhysicalData> data = new ArrayList<PhysicalData>();
        data.addAll(getDayOfPhysicalData(timeOfDay));
        data.addAll(getDayOfPhysicalData(TimeUtils.getStartOfDay(timeOfDay) - 1));
        List<PhysicalData> dataForActivityType;
        // A null activity type keeps every generated activity; otherwise only entries whose
        // resolved type equals the requested one pass.
        if (aActivityType != null) {
            ActivityType type = ActivityType.getActivityType(aActivityType);
            dataForActivityType = filter(data, type);
        } else {
            dataForActivityType = data;
        }
        return filter(dataForActivityType, aTimeFrom, aTimeTo, aActivityType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ActivityDataHolder<SleepData>> getSleepData(long aTimeFrom, long aTimeTo) {
        long timeOfDay = System.currentTimeMillis();
        List<SleepData> data = new ArrayList<SleepData>();
        data.addAll(getNightOfSleepData(timeOfDay));
        data.addAll(getNightOfSleepData(TimeUtils.getStartOfDay(timeOfDay) - 1));
        // Sleep has no activity type, so null skips type filtering and only the time window
        // applies.
        return ActivityDataHolder.wrap(filter(data, aTimeFrom, aTimeTo, null));
    }

    public boolean hasSleepData() {
        // Always true, consistent with getNightOfSleepData: today's night starts two hours before
        // today's start, which is always in the past, so at least one sleep entry is always
        // generated.
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PhotoData> getPhotoData(long aTimeFrom, long aTimeTo) {
        long timeOfDay = System.currentTimeMillis();
        List<PhotoData> data = new ArrayList<PhotoData>();
        data.addAll(getDayOfPhotoData(timeOfDay));
        data.addAll(getDayOfPhotoData(TimeUtils.getStartOfDay(timeOfDay) - 1));
        // Photo and music reads below pass null, so only the time window narrows them.
        return filter(data, aTimeFrom, aTimeTo, null);
    }

    @Override
    public List<Thumbnail> getThumbnailList(long aTimeFrom, long aTimeTo, int maxEntries) {
        // ignore
        return new ArrayList<Thumbnail>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<MusicData> getMusicData(long aTimeFrom, long aTimeTo) {
        long timeOfDay = System.currentTimeMillis();
        List<MusicData> data = new ArrayList<MusicData>();
        data.addAll(getDayOfMusicData(timeOfDay));
        data.addAll(getDayOfMusicData(TimeUtils.getStartOfDay(timeOfDay) - 1));
        return filter(data, aTimeFrom, aTimeTo, null);
    }

    @Override
    public long getNumberOfSessionsWithSpotifyLog(long aTimeFrom, long aTimeTo, int maxEntries) {
        // ignore
        return 0;
    }

    @Override
    public ArrayList<Weather> getWeather(long aTimeFrom, long aTimeTo) {
        // ignore
        return new ArrayList<Weather>();
    }

    @Override
    public List<LifeBookmark> getAllBasicBookmarks() {
        // ignore
        return null;
    }

    @Override
    public void addLocationTypes(List<LocationType> locationTypes) {
        // ignore
    }

    @Override
    public void removeLocationType(String name) {
        // ignore
    }

    @Override
    public void addLocations(List<MoveLocation[]> locationsList) {
        // ignore
    }

    @Override
    public void addWeather(List<Weather> weather) {
        // ignore
    }

    @Override
    public void addBookmarks(LifeBookmark[] bookmarks) {
        // ignore
    }

    @Override
    public void removeBookmark(String guid) {
        // ignore
    }

    @Override
    public void addActivityData(List<ActivityDataResponse> responseList) {
        // ignore
    }

    @Override
    public void removeActivityData(String guid) {
        // ignore
    }

    @Override
    public void updateActivityData(String guid, String activityType) {
        // ignore
    }

    @Override
    public void addSleepData(SleepData sleepData) {
        // ignore
    }

    public void applySyncData(SyncData data) {
        // ignore
    }

    @Override
    public long getOldestActivityDataTime() {
        long timeOfDay = System.currentTimeMillis();
        // The start of the day containing the millisecond before today's start, i.e. the midnight
        // the previous-day batches are anchored to; the previous night's sleep entry still begins
        // two hours earlier.
        return TimeUtils.getStartOfDay(TimeUtils.getStartOfDay(timeOfDay) - 1);
    }

    /**
     * Builds one day's activities back to back from 07:00: walk 07:00–07:20, transport to 07:50,
     * walk to 08:00, run to 08:30, then after gaps bike 09:00–09:20, walk to 09:30, walk
     * 11:30–11:50, bike 15:50–16:30, run to 16:33, transport to 17:03 and walk 18:33–19:03. Each
     * start is the previous start plus its duration plus any gap, so changing one duration shifts
     * every later entry.
     */
    private List<PhysicalData> getDayOfPhysicalData(long timeOfDay) {
        long startTimeOfDay = TimeUtils.getStartOfDay(timeOfDay);
        List<PhysicalData> data = new ArrayList<PhysicalData>();

        long startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(7);
        long duration = TimeUnit.MINUTES.toMillis(20);
        addPhysicalData(data, startTime, duration, ActivityType.WALKING, 60);

        startTime += duration;
        duration = TimeUnit.MINUTES.toMillis(30);
        addPhysicalData(data, startTime, duration, ActivityType.TRANSPORTATION, 0);

        startTime += duration;
        duration = TimeUnit.MINUTES.toMillis(10);
        addPhysicalData(data, startTime, duration, ActivityType.WALKING, 60);

        startTime += duration;
        duration = TimeUnit.MINUTES.toMillis(30);
        addPhysicalData(data, startTime, duration, ActivityType.RUNNING, 120);

        // Adds a 30-minute gap after the run, so the bike ride starts at 09:00.
        startTime += duration + TimeUnit.MINUTES.toMillis(30);
        duration = TimeUnit.MINUTES.toMillis(20);
        addPhysicalData(data, startTime, duration, ActivityType.BICYCLE, 0);

        startTime += duration;
        duration = TimeUnit.MINUTES.toMillis(10);
        addPhysicalData(data, startTime, duration, ActivityType.WALKING, 60);

        // Two-hour gap after the 09:30 walk end, giving the 11:30 walk.
        startTime += duration + TimeUnit.HOURS.toMillis(2);
        duration = TimeUnit.MINUTES.toMillis(20);
        addPhysicalData(data, startTime, duration, ActivityType.WALKING, 60);

        // Four-hour gap after 11:50, giving the 15:50 bike ride.
        startTime += duration + TimeUnit.HOURS.toMillis(4);
        duration = TimeUnit.MINUTES.toMillis(40);
        addPhysicalData(data, startTime, duration, ActivityType.BICYCLE, 60);

        startTime += duration;
        duration = TimeUnit.MINUTES.toMillis(3);
        addPhysicalData(data, startTime, duration, ActivityType.RUNNING, 120);

        startTime += duration;
        duration = TimeUnit.MINUTES.toMillis(30);
        addPhysicalData(data, startTime, duration, ActivityType.TRANSPORTATION, 0);

        // Gap of one and a half hours after the 17:03 transport end, so this walk starts at 18:33
        // and is recorded with zero steps per minute.
        startTime += duration + TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(30);
        duration = TimeUnit.MINUTES.toMillis(30);
        addPhysicalData(data, startTime, duration, ActivityType.WALKING, 0);

        return data;
    }

    private List<SleepData> getNightOfSleepData(long timeOfDay) {
        long startTimeOfDay = TimeUtils.getStartOfDay(timeOfDay);
        List<SleepData> data = new ArrayList<SleepData>();

        long duration = TimeUnit.HOURS.toMillis(8);
        // Eight hours ending six hours after the day's start, so the night runs from 22:00 the
        // evening before until 06:00.
        long startTime = startTimeOfDay - duration + TimeUnit.HOURS.toMillis(6);
        addSleepData(data, startTime, duration);

        return data;
    }

    private List<MusicData> getDayOfMusicData(long timeOfDay) {
        long startTimeOfDay = TimeUtils.getStartOfDay(timeOfDay);
        List<MusicData> data = new ArrayList<MusicData>();

        // Three listening sessions at fixed times, 08:00–09:00, 10:00–10:30 and 16:30–17:00, each
        // set from the day's start rather than from the previous entry.
        long startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(8);
        long duration = TimeUnit.MINUTES.toMillis(60);
        addMusicData(data, startTime, duration);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(10);
        duration = TimeUnit.MINUTES.toMillis(30);
        addMusicData(data, startTime, duration);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(16) + TimeUnit.MINUTES.toMillis(30);
        duration = TimeUnit.MINUTES.toMillis(30);
        addMusicData(data, startTime, duration);

        return data;
    }

    private List<PhotoData> getDayOfPhotoData(long timeOfDay) {
        long startTimeOfDay = TimeUtils.getStartOfDay(timeOfDay);
        List<PhotoData> data = new ArrayList<PhotoData>();

        // Gallery sessions at 07:05–07:15, 12:00–12:01 and 13:00–13:01.
        long startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(7)
                + TimeUnit.MINUTES.toMillis(5);
        long duration = TimeUnit.MINUTES.toMillis(10);
        addPhotoData(data, startTime, duration);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(12);
        duration = TimeUnit.MINUTES.toMillis(1);
        addPhotoData(data, startTime, duration);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(13);
        duration = TimeUnit.MINUTES.toMillis(1);
        addPhotoData(data, startTime, duration);

        return data;
    }

    private List<ApplicationData> getDayOfApplicationData(long timeOfDay) {
        long startTimeOfDay = TimeUtils.getStartOfDay(timeOfDay);
        List<ApplicationData> data = new ArrayList<ApplicationData>();
        // App-usage sessions at fixed offsets from the day's start, each tagged with an app
        // category activity type that the type filter in getApplicationData can match.
        long startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(6)
                + TimeUnit.MINUTES.toMillis(5);
        long duration = TimeUnit.MINUTES.toMillis(5);
        addApplicationData(data, startTime, duration, ActivityType.COMMUNICATION);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(9) + TimeUnit.MINUTES.toMillis(30);
        duration = TimeUnit.MINUTES.toMillis(10);

        addApplicationData(data, startTime, duration, ActivityType.BROWSING);

        // Advanced by the browsing session's ten minutes, so the game session directly follows it,
        // 09:40–10:00.
        startTime += TimeUnit.MINUTES.toMillis(10);
        duration = TimeUnit.MINUTES.toMillis(20);

        addApplicationData(data, startTime, duration, ActivityType.GAME);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(10) + TimeUnit.MINUTES.toMillis(15);
        duration = TimeUnit.MINUTES.toMillis(15);
        addApplicationData(data, startTime, duration, ActivityType.COMMUNICATION);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(12) + TimeUnit.MINUTES.toMillis(55);
        duration = TimeUnit.MINUTES.toMillis(10);
        addApplicationData(data, startTime, duration, ActivityType.ENTERTAINMENT);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(13) + TimeUnit.MINUTES.toMillis(30);
        duration = TimeUnit.MINUTES.toMillis(10);
        addApplicationData(data, startTime, duration, ActivityType.BROWSING);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(14);
        duration = TimeUnit.MINUTES.toMillis(60);
        addApplicationData(data, startTime, duration, ActivityType.BOOKS);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(17) + TimeUnit.MINUTES.toMillis(10);
        duration = TimeUnit.MINUTES.toMillis(60);
        addApplicationData(data, startTime, duration, ActivityType.WATCH);

        startTime = startTimeOfDay + TimeUnit.HOURS.toMillis(20) + TimeUnit.MINUTES.toMillis(30);
        duration = TimeUnit.MINUTES.toMillis(60);
        addApplicationData(data, startTime, duration, ActivityType.BROWSING);
        return data;
    }

    /**
     * Optionally narrows by activity type, then keeps entries that overlap the window [fromTime,
     * min(toTime, now)] with both ends inclusive.
     */
    private static <V extends ActivityData> List<V> filter(List<V> activityDatas, long fromTime,
            long toTime, String activityType) {
        List<V> dataForActivityType;
        if (activityType != null) {
            ActivityType type = ActivityType.getActivityType(activityType);
            dataForActivityType = filter(activityDatas, type);
        } else {
            dataForActivityType = activityDatas;
        }

        long now = System.currentTimeMillis();
        // Clamping to now keeps a window reaching into the future from being treated as longer
        // than what has elapsed; generated entries never end after now anyway.
        long toTimeNotInFuture = Math.min(toTime, now);
        List<V> filteredList = new ArrayList<V>();
        for (V data : dataForActivityType) {
            long startTime = data.getStartTime();
            long endTime = data.getEndTime();
            // An entry passes if its start or end lies inside the window, or it spans the whole
            // window. Example: window 08:10–08:20 and a run 08:00–08:30 passes through the third
            // test, while an entry ending exactly at fromTime passes through the second.
            if (isWithin(startTime, fromTime, toTimeNotInFuture)
                    || isWithin(endTime, fromTime, toTimeNotInFuture)
                    || (startTime < fromTime && endTime > toTimeNotInFuture)) {
                filteredList.add(data);
            }
        }
        return filteredList;
    }

    private static <V extends ActivityData> List<V> filter(List<V> activityList,
            ActivityType type) {
        List<V> ret = new ArrayList<V>();
        for (V item : activityList) {
            // Resolves each item's type from the item itself and compares it to the requested
            // type; the order of the input list is kept.
            if (type.equals(ActivityType.getActivityType(item))) {
                ret.add(item);
            }
        }
        return ret;
    }

    private static boolean isWithin(long time, long from, long to) {
        // Both bounds inclusive, so a timestamp equal to from or to counts as inside.
        return time >= from && time <= to;
    }

    private static void addPhysicalData(List<PhysicalData> list, long startTime, long duration,
            ActivityType type, int stepsPerMinute) {
        // Entries starting at or after now are dropped, and one already under way is cut off at
        // now. Example: at 08:10 the 08:00 run of 30 minutes becomes 08:00–08:10.
        long now = System.currentTimeMillis();
        if (startTime < now) {
            long actualDuration = Math.min(duration, now - startTime);

            // Whole minutes only, rounded down: 90 seconds gives one per-minute step value, and
            // under a minute gives an empty array while the entry is still added.
            int nrOfMinutes = (int)actualDuration / 60000;
            int[] steps = new int[nrOfMinutes];
            for (int i = 0; i < nrOfMinutes; i++) {
                steps[i] = stepsPerMinute;
            }

            PhysicalData pd = new PhysicalData(0, startTime, startTime + actualDuration,
                    type.getType(), NO_AEE, steps);
            list.add(pd);
        }
    }

    private static void addSleepData(List<SleepData> list, long startTime,
            long duration) {
        long now = System.currentTimeMillis();
        if (startTime < now) {
            long actualDuration = Math.min(duration, now - startTime);
            // Same clipping and whole-minute rounding as for physical data, so a night still in
            // progress at 03:00 yields 300 minute values.
            int nrOfMinutes = (int)actualDuration / 60000;
            int[] sleepState = new int[nrOfMinutes];
            for (int i = 0; i < nrOfMinutes; i++) {
                // Every minute of the night is marked with the server value of the deep sleep
                // state.
                sleepState[i] = SleepState.DEEP.toServerValue();
            }
            list.add(new SleepData(0, EMPTY_STRING, EMPTY_STRING, startTime,
                    startTime + actualDuration, sleepState));
        }
    }

    private static void addMusicData(List<MusicData> list, long startTime,
            long duration) {
        long now = System.currentTimeMillis();
        if (startTime < now) {
            // Clipped to now the same way; music, photo and app entries have no per-minute array,
            // so only start and end reflect the clipping.
            long actualDuration = Math.min(duration, now - startTime);
            list.add(new MusicData(0, EMPTY_STRING, EMPTY_STRING, startTime, startTime
                    + actualDuration, NO_TRACKS));
        }
    }

    private static void addPhotoData(List<PhotoData> list, long startTime,
            long duration) {
        long now = System.currentTimeMillis();
        if (startTime < now) {
            long actualDuration = Math.min(duration, now - startTime);
            list.add(new PhotoData(0, EMPTY_STRING, EMPTY_STRING, startTime, startTime
                    + actualDuration, NO_PHOTODATA));
        }
    }

    private static void addApplicationData(List<ApplicationData> list, long startTime,
            long duration, ActivityType appActivityType) {
        long now = System.currentTimeMillis();
        if (startTime < now) {
            long actualDuration = Math.min(duration, now - startTime);
            // The type string comes from the category passed in, which is what the activity-type
            // filter in getApplicationData compares against; the other text fields are empty.
            list.add(new ApplicationData(0, EMPTY_STRING, EMPTY_STRING, startTime,
                    startTime + actualDuration, appActivityType.getType(), EMPTY_STRING,
                    EMPTY_STRING, EMPTY_STRING));
        }
    }

}
