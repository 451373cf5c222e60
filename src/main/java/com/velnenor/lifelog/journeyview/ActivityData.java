package com.velnenor.lifelog.journeyview;

import com.velnenor.lifelog.journeyview.data.DataProvider;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.model.WeatherItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class handles the different {@link ActivitySegment}s, i.e. how they should be merged and how
 * to get the current weather {@link WeatherItem} at a specific time and so on. This class also
 * holds the different data that is used in the scene.
 */
public class ActivityData {

    private final long mStartOfDay;

    private final List<ActivitySegment> mPhysicalData;

    private final List<ActivitySegment> mApplicationData;

    private final List<WeatherItem> mWeatherData;

    private final List<Tile.Update> mDashboardData;

    private final List<ActivitySegment> mMergedActivities;

    private WeatherItem mLastWeatherItemAtTime;

    private ActivitySegment mLastPhysicalItemAtTime;

    private ActivitySegment mLastApplicationItemAtTime;

    public ActivityData(DataProvider dataProvider, long startOfDay) {
        mStartOfDay = startOfDay;
        Calendar calendar = JourneyUtils.obtainCalendar();
        calendar.setTimeInMillis(startOfDay);
        calendar.add(Calendar.DATE, 1);
        // End of day is one calendar day later, not a fixed 24 hours, so a day with a
        // daylight-saving shift spans 23 or 25 hours.
        long endOfDay = calendar.getTimeInMillis();
        // The calendar goes back to the pool and must not be used after this call.
        JourneyUtils.recycleCalendar(calendar);

        mPhysicalData = dataProvider.getPhysicalData(startOfDay, endOfDay);
        mApplicationData = dataProvider.getApplicationData(startOfDay, endOfDay);
        mWeatherData = dataProvider.getWeatherData(startOfDay, endOfDay);
        mDashboardData = dataProvider.getDashboardData(startOfDay, endOfDay);
        // Physical and application segments go into one list ordered by start time. This assumes
        // each input list is already sorted by start time.
        mMergedActivities = mergeActivities(getPhysicalItems(), mApplicationData);
    }

    public long getStartOfDay() {
        return mStartOfDay;
    }

    public int getItemCount() {
        return mMergedActivities.size();
    }

    /**
     * Get the {@link ActivitySegment} at index.
     *
     * @param index The position of the data you would like to fetch
     * @return The {@link ActivitySegment}
     */
    public ActivitySegment getItem(int index) {
        return mMergedActivities.get(index);
    }

    /**
     * Fetches the corresponding physical item for the given time
     *
     * @param fromTime The time you are looking for
     * @return The {@link ActivitySegment} or null
     */
    ActivitySegment getPhysicalItemAt(long fromTime) {
        // The last hit is kept so that repeated lookups inside the same segment skip the scan.
        // Both bounds are inclusive, so at a shared boundary the cached segment wins.
        if (mLastPhysicalItemAtTime != null && mLastPhysicalItemAtTime.getFromTime() <= fromTime
                && fromTime <= mLastPhysicalItemAtTime.getToTime()) {
            return mLastPhysicalItemAtTime;
        }
        List<ActivitySegment> physicalData = getPhysicalItems();
        int physicalDataCount = physicalData.size();
        for (int d = 0; d < physicalDataCount; d++) {
            ActivitySegment item = physicalData.get(d);
            // The first match in list order is returned. Overlapping later segments are never
            // reached.
            if (item.getFromTime() <= fromTime && fromTime <= item.getToTime()) {
                mLastPhysicalItemAtTime = item;
                return item;
            }
        }
        return null;
    }

    /**
     * Fetches the corresponding weather item for the given time, returns NULL if no item is found.
     *
     * @param fromTime The time you are looking for
     * @return The {@link WeatherItem} or null
     */
    WeatherItem getWeatherItemAt(long fromTime) {
        // This uses the same inclusive last-hit shortcut as getPhysicalItemAt.
        if (mLastWeatherItemAtTime != null && mLastWeatherItemAtTime.getFromTime() <= fromTime
                && fromTime <= mLastWeatherItemAtTime.getToTime()) {
            return mLastWeatherItemAtTime;
        }
        int weatherDataCount = mWeatherData.size();
        for (int d = 0; d < weatherDataCount; d++) {
            WeatherItem item = mWeatherData.get(d);
            if (item.getFromTime() <= fromTime && fromTime <= item.getToTime()) {
                mLastWeatherItemAtTime = item;
                return item;
            }
        }
        return null;
    }

    public List<Tile.Update> getDashboardData() {
        return mDashboardData;
    }

    private List<ActivitySegment> getPhysicalItems() {
        return mPhysicalData;
    }

    /**
     * Segments without an animation are skipped, so an overlapping segment that has one can be
     * returned instead.
     */
    ActivitySegment getApplicationAnimationAtSpecificTime(long fromTime) {
        if (mLastApplicationItemAtTime != null && mLastApplicationItemAtTime.getFromTime() <= fromTime
                && fromTime <= mLastApplicationItemAtTime.getToTime()) {
            return mLastApplicationItemAtTime;
        }
        for (ActivitySegment appItem : mApplicationData) {
            if (appItem.getFromTime() <= fromTime && fromTime <= appItem.getToTime()) {
                if (AppUsageFrameAnim.hasAnimationFor(appItem.getActivityType())) {
                    mLastApplicationItemAtTime = appItem;
                    return appItem;
                }
            }
        }
        return null;
    }

    /**
     * Merges the given {@link List}s containing {@link ActivitySegment}s and returns a new
     * List ordered by start time.
     */
    @SafeVarargs
    private static List<ActivitySegment> mergeActivities(
            List<ActivitySegment>... listsToMerge) {
        // This is a k-way merge. For example, physical starts [1, 5] and application starts [3]
        // merge to 1, 3, 5. Empty inputs give an empty list.
        int totalSize = 0;
        for (List<ActivitySegment> toMerge : listsToMerge) {
            totalSize += toMerge.size();
        }
        int[] counters = new int[listsToMerge.length];
        List<ActivitySegment> mergedList = new ArrayList<ActivitySegment>(totalSize);
        // Each round consumes exactly one item, so itemToMerge is never null while items remain.
        // The lists must not change during the merge.
        while (mergedList.size() < totalSize) {
            int listToMergeIndex = 0;
            ActivitySegment itemToMerge = null;
            for (int i = 0; i < listsToMerge.length; i++) {
                List<ActivitySegment> toMerge = listsToMerge[i];
                if (counters[i] < toMerge.size()) {
                    ActivitySegment item = toMerge.get(counters[i]);
                    // The strict < keeps ties with the earlier list, so a physical segment comes
                    // before an application segment that starts at the same time.
                    if (itemToMerge == null || item.getFromTime() < itemToMerge.getFromTime()) {
                        itemToMerge = item;
                        listToMergeIndex = i;
                    }
                }
            }
            mergedList.add(itemToMerge);
            counters[listToMergeIndex]++;
        }

        return mergedList;
    }

}
