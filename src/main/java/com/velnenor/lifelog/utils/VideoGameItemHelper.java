/*
 * Turns logged data for a time range into timeline items for a game-style day view. These include
 * physical activity and sleep with idle gaps filled in, merged app, music and photo entries,
 * bookmarks, weather, and background trees and buildings. Activity, content and bookmark items get
 * a Runnable click action that opens a content dialog or the bookmark screen through the given
 * Activity. Per-category minimum and maximum widths, in milliseconds, are passed into items and
 * also set how close app entries must be to merge. The only shared state is the constant tree
 * table and the start-time comparator.
 */
package com.velnenor.lifelog.utils;

import android.app.Activity;
import android.content.Intent;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.journeyview.ContentDialogHelper;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.VideoGameBackgroundItem;
import com.velnenor.lifelog.model.VideoGameItem;
import com.velnenor.lifelog.model.VideoGameWeatherItem;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.ui.BookmarkActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class VideoGameItemHelper {

    /**
     * A plain holder for one view's lists; locationItems starts null while the other two start
     * empty.
     */
    public static class DataHolder {
        public List<VideoGameItem> avatarDataList = new ArrayList<>();
        public List<MoveLocation> locationItems;
        public List<VideoGameBackgroundItem> locationTypes = new ArrayList<>();
    }

    /**
     * getTrees picks from this table by a seeded random index, so changing its length changes
     * which tree every day shows.
     */
    private static final int[] TREES = {
            R.drawable.mountainscene_tree_dark_1, R.drawable.mountainscene_tree_dark_2,
            R.drawable.mountainscene_tree_dark_3, R.drawable.mountainscene_tree_dark_4,
            R.drawable.mountainscene_tree_blue_1, R.drawable.mountainscene_tree_blue_2
    };

    /**
     * Orders by start time and breaks ties by hash code, so entries with the same start are not
     * kept in their input order.
     */
    private static final Comparator<ActivityData> activityComparator = new Comparator<ActivityData>() {
        @Override
        public int compare(ActivityData lhs, ActivityData rhs) {
            if (lhs.getStartTime() > rhs.getStartTime()) {
                return 1;
            } else if (lhs.getStartTime() == rhs.getStartTime()) {
                return lhs.hashCode() > rhs.hashCode() ? 1 : -1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Builds items for non-OTHER physical activities and for sleep, sorted by from time, then to
     * time. Idle items are appended after the sorted part, so the final list is not fully sorted.
     * Each item opens its content dialog in the activity when clicked.
     */
    public static List<VideoGameItem> getPhysicalData(SyncDataHandler syncDataHandler, long from, long to,
            Activity activity) {
        List<VideoGameItem> gameItemList = new ArrayList<>();
        List<PhysicalData> physicalDataList = ActivityDataHolder.unwrap(syncDataHandler
                .getPhysicalData(from, to, null));
        List<SleepData> sleepDataList = ActivityDataHolder.unwrap(syncDataHandler
                .getSleepData(from, to));
        // Null and OTHER activity types are dropped here, but OTHER data is still used later as
        // the calorie and step source for idle gaps.
        for(PhysicalData physicalData : physicalDataList) {
            ActivityType activityType = ActivityType.getActivityType(physicalData);
            if(isValidType(activityType)) {
                VideoGameItem gameItem = parseActivityData(physicalData, activityType);
                if (gameItem != null) {
                    gameItemList.add(gameItem);
                }
            }
        }
        // Sleep entries are always typed SLEEP.
        for(SleepData sleepData : sleepDataList) {
            VideoGameItem gameItem = parseActivityData(sleepData, ActivityType.SLEEP);
            if(gameItem != null) {
                gameItemList.add(gameItem);
            }
        }
        //Sort items in a total array
        Collections.sort(gameItemList, new Comparator<VideoGameItem>() {
            @Override
            public int compare(VideoGameItem lhs, VideoGameItem rhs) {
                if(lhs.getFromTime() > rhs.getFromTime()) {
                    return 1;
                } else if(lhs.getFromTime() < rhs.getFromTime()) {
                    return -1;
                } else {
                    if(lhs.getToTime() > rhs.getToTime()) {
                        return 1;
                    } else if (lhs.getToTime() < rhs.getToTime()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        // This must run after the sort, since the idle walk assumes from-time order. Idle items
        // land at the end of the list.
        addIdleItemsToList(gameItemList, physicalDataList, from, to);
        // This runs last so that idle items get a click action too.
        setContentDialogActions(gameItemList, activity);
        return gameItemList;
    }

    /**
     * The click action of each item opens the content dialog of its span, as the journey view
     * does for a segment.
     */
    private static void setContentDialogActions(List<VideoGameItem> items, final Activity activity) {
        // Heart rate is queried when the item is clicked, not when it is built, and the segment
        // gets an empty location list.
        for (final VideoGameItem item : items) {
            item.setAction(new Runnable() {
                @Override
                public void run() {
                    ContentDialogHelper.launchContentDialog(new ActivitySegment(item.getActivityType(),
                            item.getFromTime(), item.getToTime(), item.getActivityDatas(),
                            ContentHandlerFactory.getBodyMetricsHandler(activity)
                                    .getHeartRateAvgMinMax(item.getFromTime(), item.getToTime()),
                            new ArrayList<MoveLocation>()), activity);
                }
            });
        }
    }

    /**
     * One item a bookmark, at its time. Clicking it opens the bookmark's screen for that time,
     * with requestCode for its result.
     */
    public static List<VideoGameItem> parseBookmarks(List<LifeBookmark> bookmarks, final Activity activity,
            final int requestCode) {
        List<VideoGameItem> items = new ArrayList<>();
        for (final LifeBookmark bookmark : bookmarks) {
            // Each bookmark becomes a zero-length item at its timestamp with order id 0; whether
            // it has audio decides its type.
            ActivityType type = bookmark.hasAudio() ? ActivityType.AUDIO_BOOKMARK : ActivityType.BOOKMARK;
            VideoGameItem item = new VideoGameItem(type, bookmark.getTimestampLong(),
                    bookmark.getTimestampLong(), null, getActivityMinWidth(type),
                    getActivityMaxWidth(type), bookmark.getTimestamp(), 0);
            item.setAction(new Runnable() {
                @Override
                public void run() {
                    activity.startActivityForResult(new Intent(activity, BookmarkActivity.class)
                            .putExtra(BookmarkActivity.TIME_EXTRA, bookmark.getTimestampLong()), requestCode);
                }
            });
            items.add(item);
        }
        return items;
    }

    /**
     * One tree an hour for the day starting at startTime, its place in the hour, kind and size
     * drawn from a generator seeded with that time, so a day always shows the same trees.
     */
    public static List<VideoGameBackgroundItem> getTrees(long startTime) {
        List<VideoGameBackgroundItem> trees = new ArrayList<>();
        // Seeding with startTime makes the output repeat for the same day. Each hour takes three
        // draws in a fixed order: offset, tree index, then scale. Reordering them changes every
        // day's trees.
        Random random = new Random(startTime);
        for (int hour = 0; hour < 24; hour++) {
            // Example: hour 5 lands between startTime + 18,000,000 and startTime + 21,599,999 ms.
            // The scale on the next line lies in [0.5, 1.0).
            long time = startTime + hour * 3600000L + random.nextInt(3600000);
            trees.add(new VideoGameBackgroundItem(time, time, TREES[random.nextInt(TREES.length)],
                    0.5 + random.nextDouble() / 2));
        }
        return trees;
    }

    /**
     * The building of each place whose type has one, over the time spent there.
     */
    public static List<VideoGameBackgroundItem> parseLocationTypes(List<MoveLocation> locations) {
        List<VideoGameBackgroundItem> buildings = new ArrayList<>();
        for (MoveLocation location : locations) {
            LocationType type = location.getLocationType();
            // A null type or an icon id of 0 means no building is drawn for that place.
            if (type != null && type.getIcon() != 0) {
                buildings.add(new VideoGameBackgroundItem(location.getStartTimeLong(),
                        location.getEndTimeLong(), type.getIcon(), 1.0));
            }
        }
        return buildings;
    }

    /**
     * Walks the sorted items with a cursor that starts at from. An item starting past the cursor
     * leaves a gap that becomes an idle item, while overlapping items only push the cursor
     * forward. Idle items are gathered separately and appended at the end, because adding to the
     * list while iterating it would throw. Example: from 0, to 100, with items [10,20], [15,30]
     * and [50,60], gives idle [0,10], [30,50] and [60,100].
     */
    private static void addIdleItemsToList(List<VideoGameItem> gameItemList, List<PhysicalData> physicalDataList, long from, long to) {
        List<VideoGameItem> idleGameItems = new ArrayList<>();
        long time = from;
        for(VideoGameItem gameItem : gameItemList) {
            if (gameItem.getFromTime() > time) {
                VideoGameItem idleGameItem = getIdleVideoGameItem(time, Math.min(to, gameItem.getFromTime()), physicalDataList);
                if(idleGameItem != null) {
                    idleGameItems.add(idleGameItem);
                }
                time = gameItem.getToTime();
                // Once the cursor passes to, later items cannot leave a gap inside the range, and
                // the tail check below also fails.
                if(time > to) {
                    break;
                }
            } else if(gameItem.getToTime() > time) {
                time = gameItem.getToTime();
            }
        }

        // This is the tail gap from the last item's end to the range end. It is skipped when the
        // cursor has reached or passed to.
        if(time < to) {
            VideoGameItem idleGameItem = getIdleVideoGameItem(time, to, physicalDataList);
            if(idleGameItem != null) {
                idleGameItems.add(idleGameItem);
            }
        }

        gameItemList.addAll(idleGameItems);
    }

    /**
     * Returns null for an empty or reversed span. Otherwise it builds a synthetic IDLE
     * PhysicalData with id 0 whose calories and steps are the totals of OTHER entries that touch
     * the span.
     */
    private static VideoGameItem getIdleVideoGameItem(long from, long to, List<PhysicalData> physicalDataList) {
        VideoGameItem video = null;
        if(to > from) {
            int id = 0;
            String serverId = ActivityType.IDLE.getType();
            float calories = 0f;
            // These are single-element arrays because the PhysicalData constructor takes arrays.
            int[] stepcount = new int[] {0};
            // sum up calories and steps of "other" activities overlapping the idle period
            for(PhysicalData data : physicalDataList) {
                if(ActivityType.getActivityType(data).equals(ActivityType.OTHER) ) {
                    // An entry counts if its start or end lies strictly inside the span, or if it
                    // covers the whole span. Its full totals are added even when it extends beyond
                    // the span. Example: for span [100,200], [50,150] and [100,200] count, but
                    // [200,300] does not.
                    if((data.getStartTime() > from && data.getStartTime() < to)
                            || (data.getEndTime() > from && data.getEndTime() < to)
                            || (data.getStartTime() <= from && data.getEndTime() >= to)) {
                        calories += data.getTotalAEECalories();
                        stepcount[0] += data.getTotalStepCount();
                    }
                }
            }
            float[] noCalories = new float[] {calories};
            PhysicalData model = new PhysicalData(id, from, to, serverId, noCalories, stepcount);
            video = parseActivityData(model, ActivityType.IDLE);
        }
        return video;
    }

    /**
     * Wraps one entry in its own data list and returns null only for a null type. The item uses
     * the entry's server id and order id 0.
     */
    private static VideoGameItem parseActivityData(ActivityData activityData, ActivityType activityType) {
        long fromTime = activityData.getStartTime();
        long toTime = activityData.getEndTime();
        List<ActivityData> data = new ArrayList<>();
        data.add(activityData);
        return activityType != null
                ? new VideoGameItem(activityType, fromTime, toTime, data, getActivityMinWidth(activityType),
                getActivityMaxWidth(activityType), activityData.getServerId(), 0) : null;
    }

    /**
     * Returns null for an empty list or a null type. The from time is the first entry's start,
     * which callers pass in start order, and the to time is the latest end, never below from.
     */
    private static VideoGameItem parseApplicationData(List<ActivityData> data,
            ActivityType activityType, int orderId) {
        VideoGameItem video;
        if (data.isEmpty()) {
            video = null;
        } else {
            long fromTime = data.get(0).getStartTime();
            long toTime = fromTime;
            for (ActivityData actData : data) {
                if (actData.getEndTime() > toTime) {
                    toTime = actData.getEndTime();
                }
            }
            video = activityType != null
                    ? new VideoGameItem(activityType, fromTime, toTime, data,
                    getActivityMinWidth(activityType),
                    getActivityMaxWidth(activityType), data.get(0).getServerId(),
                    orderId) : null;
        }
        return video;

    }

    /**
     * Keeps an entry only if it starts after the end of the last kept one, so the input must be in
     * time order. Example: [10,60], [30,90], [61,120] keeps the first and third entries. A start
     * equal to the previous end is dropped, and so is a start of 0 before anything is kept.
     */
    public static List<VideoGameWeatherItem> parseWeather(List<Weather> weatherDataList) {
        List<VideoGameWeatherItem> videoGameItemList = new ArrayList<>();
        long prevTime = 0;
        for(Weather weatherData : weatherDataList) {
            long startTime = weatherData.getStartTimeLong();
            if(startTime > prevTime) {
                VideoGameWeatherItem videoGameWeatherItem = new VideoGameWeatherItem(weatherData.getStartTimeLong(),
                        weatherData.getEndTimeLong(), weatherData.getCloudLevel(),
                        weatherData.getRainLevel(), weatherData.getSnowLevel(),
                        weatherData.getTemperatureInCelsius(),
                        weatherData.getMobileLink());
                videoGameItemList.add(videoGameWeatherItem);
                prevTime = weatherData.getEndTimeLong();
            }
        }
        return videoGameItemList;
    }

    /**
     * Collects apps, excluding OTHER, null types and blacklisted packages, plus music and photos.
     * After sorting by start, items of the same type that follow within half the min width are
     * merged into one item. Each item opens its content dialog in the activity when clicked.
     */
    public static List<VideoGameItem> getAppAndContentData(SyncDataHandler syncDataHandler, long from, long to,
            Activity activity) {
        int orderIdIncrement = 0;
        List<VideoGameItem> gameItemList = new ArrayList<>();
        long prevStartOfDay = 0;
        List<ApplicationData> applicationDataList = syncDataHandler
                .getApplicationData(from, to, null, true);
        // App entries are filtered here. Music and photo entries are added unfiltered, and any
        // with a null type is skipped in the merge loop.
        List<ActivityData> allDataList = new ArrayList<>();
        for(ApplicationData applicationData : applicationDataList) {
            boolean hasBlacklistedPackage =
                    DataBlacklist.containsPackage(applicationData.getPackageName());
            if(isValidType(ActivityType.getActivityType(applicationData)) &&
                    !hasBlacklistedPackage) {
                allDataList.add(applicationData);
            }
        }
        allDataList.addAll(syncDataHandler
                .getMusicData(from,to));
        allDataList.addAll(syncDataHandler
                .getPhotoData(from,to));
        //Sort items in a total array
        Collections.sort(allDataList, activityComparator);

        // Holds entries already merged into an earlier item. contains scans by equals, so each
        // check is linear in the number of entries merged so far.
        List<ActivityData> addedValues = new ArrayList<>();
        for(int i = 0; i < allDataList.size(); i++) {
            ActivityData value = allDataList.get(i);
            ActivityType type = ActivityType.getActivityType(value);
            if (type != null && !addedValues.contains(value)) {
                List<ActivityData> addedData = new ArrayList<>();
                addedData.add(value);
                addedValues.add(value);
                int firstTimeIndex = i;
                int lastTimeIndex = i;
                long firstTime = value.getStartTime();
                long lastTime = value.getEndTime();
                // firstTimeIndex scans ahead while shouldMerge holds, comparing the scanned
                // entry's start with the end of lastTimeIndex, the last entry merged. Entries of
                // another type inside the window are passed over without merging and are handled
                // later at their own index. Example for apps: half the min width is 600,000 ms, so
                // an entry ending at 60,000 absorbs a same-type entry starting at 500,000.
                while(shouldMerge(allDataList, lastTimeIndex, firstTimeIndex + 1)) {
                    firstTimeIndex += 1;
                    ActivityData nextValue = allDataList.get(firstTimeIndex);
                    if(type.equals(ActivityType.getActivityType(nextValue)) && !addedValues.contains(nextValue)) {
                        if(firstTime > nextValue.getStartTime()) {
                            firstTime = nextValue.getStartTime();
                        }
                        if(lastTime < nextValue.getEndTime()) {
                            lastTime = nextValue.getEndTime();
                        }
                        addedData.add(nextValue);
                        addedValues.add(nextValue);
                        lastTimeIndex = firstTimeIndex;
                    }
                }
                // ten minutes past the merged end decides which day the item belongs to
                long currntStartOfDay = TimeUtils.getStartOfDay(lastTime + 600000L);
                // Order ids count up for consecutive items assigned to the same day and reset to 0
                // when the day changes; for example, three items on one day get 0, 1 and 2.
                if(currntStartOfDay != prevStartOfDay) {
                    orderIdIncrement = 0;
                } else {
                    orderIdIncrement++;
                }
                prevStartOfDay = currntStartOfDay;
                // type is non-null and addedData holds at least value, so the item is never null
                // here.
                VideoGameItem item = parseApplicationData(addedData, type, orderIdIncrement);
                gameItemList.add(item);
            }
        }

        setContentDialogActions(gameItemList, activity);
        return gameItemList;
    }

    private static boolean isValidType(ActivityType type) {
        return type != null && !type.equals(ActivityType.OTHER);
    }

    /**
     * Returns false once either index runs past the list, which ends the merge loop. A merge needs
     * a start strictly earlier than current's end plus half its min width: 600,000 ms for apps and
     * 150,000 otherwise. current always indexes a merged entry, whose type is non-null, so the
     * width lookup gets a valid type.
     */
    private static boolean shouldMerge(List<? extends ActivityData> dataList, int current, int future) {
        if(current < dataList.size() && future < dataList.size()) {
            long futureStartTime = dataList.get(future).getStartTime();
            long currentEndTime = dataList.get(current).getEndTime();
            int minWidth = getActivityMinWidth(ActivityType.getActivityType(dataList.get(current))) / 2;
            if ((futureStartTime) < (currentEndTime + minWidth)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Widths are in milliseconds and chosen by category. type must be non-null, since getCategory
     * is called on it.
     */
    private static int getActivityMinWidth(ActivityType type) {
        switch (type.getCategory()) {
            case APPLICATION:
                return 1200000; // 20 minutes
            default:
                return 300000; // 5 minutes
        }
    }

    /**
     * Uses the same category split as the min width, and the result is passed to items as their
     * upper width.
     */
    private static int getActivityMaxWidth(ActivityType type) {
        switch (type.getCategory()) {
            case APPLICATION:
                return 86400000; // 1 day
            default:
                return 14400000; // 4 hours
        }
    }
}
