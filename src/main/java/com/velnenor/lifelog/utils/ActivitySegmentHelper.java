package com.velnenor.lifelog.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.HeartRateStats;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.model.WeatherItem;
import com.velnenor.lifelog.provider.BodyMetricHandler;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for creating activity segments.
 */
public class ActivitySegmentHelper {

    /** Don't suggest a place if stayed less than 40 minutes. */
    private static final long TIME_LIMIT_FOR_SUGGESTING_PLACE = TimeUnit.MINUTES.toMillis(40);

    /** Time limit for merging activities. E.g. three sleep or run activities with 2 minutes or less between them is merged. */
    private static final long TIME_LIMIT_FOR_MERGING_ACTIVITIES = TimeUnit.MINUTES.toMillis(2);

    /** Used for deciding if the same location or not. */
    private static final long LIMIT_FOR_MERGING_PLACES_METERS = 70;

    /**
     * Orders by start time. Entries with the same start are ordered by hashCode, so this
     * comparator never returns 0.
     */
    private static final Comparator<ActivityData> activityComparator = new Comparator<ActivityData>() {
        @Override
        public int compare(final ActivityData lhs, final ActivityData rhs) {
            return lhs.getStartTime() > rhs.getStartTime() ? 1 :
                    lhs.getStartTime() < rhs.getStartTime() ? -1 :
                            lhs.hashCode() <= rhs.hashCode() ? -1 : 1;
        }
    };

    /**
     * Sleep and physical data are combined, and gaps are filled with IDLE items. OTHER physical
     * data gets no segment of its own. Its time falls into the IDLE gaps, where getIdleItem adds
     * its calories and steps.
     */
    public static List<ActivitySegment> getPhysicalDataForJourneyView(Context context, long from, long to) {
        final SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(context);
        final BodyMetricHandler bodyMetricHandler = ContentHandlerFactory.getBodyMetricsHandler(context);
        final List<MoveLocation> locations = getLocations(context, from, to);

        final List<ActivityDataHolder<PhysicalData>> physicalDataList = syncDataHandler.getPhysicalData(from, to, null);
        final List<ActivityDataHolder<SleepData>> sleepDataList = syncDataHandler.getSleepData(from, to);

        List<ActivityDataHolder> dataHolders = new ArrayList<>();
        dataHolders.addAll(physicalDataList);
        dataHolders.addAll(sleepDataList);

        return createListWithNoGaps(dataHolders, bodyMetricHandler, locations, from, to, ActivityType.OTHER);
    }

    /**
     * Physical data only. With a null ignore type, only data whose type resolves to null is
     * skipped.
     */
    public static List<ActivitySegment> getPhysicalDataForLocationsView(Context context, long from, long to) {
        final SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(context);
        final BodyMetricHandler bodyMetricHandler = ContentHandlerFactory.getBodyMetricsHandler(context);
        final List<MoveLocation> locations = getLocations(context, from, to);
        final List<LocationType> locationTypes = syncDataHandler.getAllLocationTypes();

        final List<ActivityDataHolder<PhysicalData>> physicalDataList = syncDataHandler.getPhysicalData(from, to, null);

        List<ActivityDataHolder> dataHolders = new ArrayList<>();
        dataHolders.addAll(physicalDataList);

        final List<ActivitySegment> items = createListWithNoGaps(dataHolders, bodyMetricHandler, locations, from, to, null);
        // IDLE items must become STILL items before merging, because STILL items are merged by
        // location type and IDLE items carry none.
        List<ActivitySegment> result = transformIdleToStill(context, items, locationTypes);
        mergeNeighboringItems(result);
        return result;
    }

    /**
     * Removes IDLE items with no location information and transforms IDLE item to STILL items if information is available.
     * @param items  all segments containing physical data.
     * @param locationTypes list of all the places stored in the database.
     * @return list where idle items are removed if there was no info available to make it to a still item.
     */
    private static List<ActivitySegment> transformIdleToStill(Context context,
            final List<ActivitySegment> items,
            final List<LocationType> locationTypes) {

        List<ActivitySegment> result = new ArrayList<>();

        for (ActivitySegment activitySegment : items) {
            boolean keep = true;
            // A segment with no locations is dropped unless it is IDLE and a place is found for
            // it. An IDLE segment with no locations never gets one, since findLocationType returns
            // null for an empty list.
            if (activitySegment.getLocations().isEmpty()) {
                keep = false;
            }
            if (activitySegment.getActivityType() == ActivityType.IDLE) {
                LocationType locationType = findLocationType(context, activitySegment.getLocations(), locationTypes,
                        activitySegment.getFromTime(), activitySegment.getToTime());

                if (locationType != null) {
                    activitySegment.setLocationType(locationType);
                    // Once a place is assigned, the raw fixes are dropped. From here on, STILL
                    // items are compared by location type only.
                    activitySegment.clearLocations();
                    activitySegment.setActivityType(ActivityType.STILL);
                    keep = true;
                } else {
                    keep = false;
                }
            }

            if (keep) {
                result.add(activitySegment);
            }
        }
        return result;
    }

    /**
     * Merges STILL items in the same place into one item, and merges neighboring
     * items of the same activity type that are close in time.
     */
    private static void mergeNeighboringItems(List<ActivitySegment> items) {
        // Iterates a copy because items is changed inside the loop. Removing from the list being
        // iterated would throw ConcurrentModificationException.
        final List<ActivitySegment> tempList = new ArrayList<ActivitySegment>(items);
        ActivitySegment lastStill = null;
        ActivitySegment lastItem = null;

        for (ActivitySegment item : tempList) {
            // A STILL item merges into the last kept STILL item with an equal location type,
            // whatever lies between them and however long the gap. STILL items with a null
            // location type never merge.
            if (item.getActivityType() == ActivityType.STILL) {
                if (lastStill != null && item.getLocationType() != null
                        && item.getLocationType().equals(lastStill.getLocationType())) {
                    lastStill.merge(item);
                    items.remove(item);
                } else {
                    lastStill = item;
                }
            } else {
                // Other items merge only into the last kept non-STILL item, so STILL items between
                // two runs of the same type do not separate them.
                if (shouldMergeItems(lastItem, item)) {
                    lastItem.merge(item);
                    items.remove(item);
                } else {
                    lastItem = item;
                }
            }
        }
    }

    private static boolean shouldMergeItems(ActivitySegment prevItem, ActivitySegment nextItem) {
        // An overlap (negative gap) also merges. Example: the previous item ends at 10:00:00 and
        // the next starts at 10:02:00. The gap of 120000 ms equals the limit, so they merge.
        return prevItem != null && nextItem != null
                && prevItem.getActivityType().equals(nextItem.getActivityType())
                && (nextItem.getFromTime() - prevItem.getToTime() <= TIME_LIMIT_FOR_MERGING_ACTIVITIES);
    }

    /**
     * Try to find location type for the location
     * @return locationType if found otherwise null
     */
    private static LocationType findLocationType(Context context, List<MoveLocation> locations,
                                                 List<LocationType> locationTypes, long from, long to) {
        List<LocationHolder> mergedLocations = new ArrayList<LocationHolder>();
        long startOfMergedLocation = from;
        MoveLocation mergeLocation = null;

        // A stored place within 70 m of any location wins at once. Locations are checked in list
        // order, and this happens before any suggestion is considered.
        for (MoveLocation location : locations) {
            for (LocationType locationType : locationTypes) {
                if (isSameLocation(location.getLatLng(), locationType.getLatLng())) {
                    return locationType;
                }
            }

            if (mergeLocation == null) {
                mergeLocation = location;
            }

            // Consecutive locations within 70 m of the group's first location form one group. A
            // location further away closes the group and starts a new one at its own start time.
            // The first group is timed from the segment start, not from its first location.
            if (!isSameLocation(mergeLocation.getLatLng(), location.getLatLng())) {
                mergedLocations.add(new LocationHolder(mergeLocation.getLatLng(), location.getStartTimeLong() - startOfMergedLocation));
                mergeLocation = location;
                startOfMergedLocation = location.getStartTimeLong();
            }
        }

        if (mergeLocation != null) {
            // The last group runs until the segment end. Example: a last group starting 30 minutes
            // before to lasts 30 minutes, which is under the 40 minute limit, so it yields no
            // suggestion.
            mergedLocations.add(new LocationHolder(mergeLocation.getLatLng(), to - startOfMergedLocation));
        }

        //Try to find location in mergedLocations where we have stayed long enough so we can make a suggestion
        for (LocationHolder holder : mergedLocations) {
            // The first group that reaches 40 minutes is suggested, not the longest one. The
            // suggestion is keyed by the group's first coordinates as "lat,lng".
            if (holder.mDuration >= TIME_LIMIT_FOR_SUGGESTING_PLACE) {
                String locationString = holder.mLatLng.latitude + "," + holder.mLatLng.longitude;
                return new LocationType(context,
                        locationString,
                        context.getResources().getString(R.string.building_suggested),
                        context.getResources().getString(R.string.map_dialog_location_suggested_other)
                );
            }
        }

        //No suggestion possible
        return null;
    }

    /**
     * Creates ActivitySegments from the data given.
     * Adds IDLE items where there are time periods without data.
     * @param dataHolders    list filled with PhysicalData objects and/or SleepData objects.
     * @param from     start time
     * @param to       end time
     * @param ignoreType activity type whose data is skipped.
     * @return A list of segments where all gaps between from and to in the given list
     * are filled with items marked as idle.
     */
    private static List<ActivitySegment> createListWithNoGaps(List<ActivityDataHolder> dataHolders,
                                                              BodyMetricHandler bodyMetricHandler,
                                                              List<MoveLocation> locations,
                                                              long from, long to, ActivityType ignoreType) {

        // Sorts the caller's list in place. getIdleItem later scans the same list.
        sortActivityDataHoldersOnTime(dataHolders);

        final List<ActivitySegment> items = new ArrayList<>();
        // idleStartTime is the end of the time covered so far. Only gaps after it become IDLE
        // items.
        long idleStartTime = from;

        for (ActivityDataHolder dataHolder : dataHolders) {
            ActivityType type = ActivityType.getActivityType(dataHolder.getActivityData());
            // Skipped types do not extend the covered time, so their periods end up inside IDLE
            // items.
            if (ignoreType == type) {
                continue;
            }

            ActivitySegment item = parseActivityData(dataHolder, type, bodyMetricHandler, locations);

            // Example with from 0, to 100 and items [10,30], [20,50], [60,120]: the result is IDLE
            // [0,10], [10,30], [20,50], IDLE [50,60], [60,120]. It then stops because 120 is past
            // to. Overlapping items are all kept.
            if (item.getFromTime() > idleStartTime) {
                items.add(
                        getIdleItem(idleStartTime, Math.min(to, item.getFromTime()), dataHolders, bodyMetricHandler, ActivityType.IDLE, locations));

                idleStartTime = item.getToTime();
                if (idleStartTime > to) {
                    items.add(item);
                    break;
                }
            } else if (item.getToTime() > idleStartTime) {
                idleStartTime = item.getToTime();
            }

            items.add(item);

        }

        // Trailing gap up to to. It is skipped when the last item already reaches or passes to.
        if (idleStartTime < to) {
            items.add(getIdleItem(idleStartTime, to, dataHolders, bodyMetricHandler,
                                  ActivityType.IDLE, locations));
        }

        return items;
    }

    /**
     * Creates a list of segments containing application data.
     * @param context Used for db access.
     * @param from    start time.
     * @param to      end time.
     * @return List of segments.
     */
    public static List<ActivitySegment> getAppAndContentData(Context context, long from, long to) {

        List<ActivitySegment> activityDataList = new ArrayList<>();

        SyncDataHandler handler = ContentHandlerFactory.getSyncDataHandler(context);
        BodyMetricHandler bodyMetricHandler = ContentHandlerFactory.getBodyMetricsHandler(context);

        //Get all data so we can play with them.
        List<ApplicationData> applicationDataList = handler.getApplicationData(from, to, null, true);
        List<ActivityData> allDataList = new ArrayList<>();

        //Filter out the blacklisted packages.
        for (ApplicationData appData : applicationDataList) {
            // App entries of type OTHER and blacklisted packages are left out. The music data
            // added below is not filtered.
            boolean blacklisted = DataBlacklist.containsPackage(appData.getPackageName());
            if (ActivityType.OTHER != ActivityType.getActivityType(appData) && !blacklisted) {
                allDataList.add(appData);
            }
        }
        allDataList.addAll(handler.getMusicData(from, to));

        // Sorting by start time lets the merge scan below stop at the first entry outside the
        // window, since every later entry starts later still.
        Collections.sort(allDataList, activityComparator);

        List<ActivityData> addedValues = new ArrayList<>();
        int currentIndex = 0;
        while (currentIndex < allDataList.size()) {

            ActivityData activityData = allDataList.get(currentIndex);

            ActivityType type = ActivityType.getActivityType(activityData);

            // Entries already taken into an earlier group are skipped, so each entry ends up in at
            // most one group.
            if (type == null || addedValues.contains(activityData)) {
                currentIndex++;
                continue;
            }

            List<ActivityData> activitiesToMerge = new ArrayList<>();
            activitiesToMerge.add(activityData);
            addedValues.add(activityData);

            int lastCheckedIndex = currentIndex;
            int addedIndex = currentIndex;

            long fromTime = activityData.getStartTime();
            long toTime = activityData.getEndTime();

            // Scans forward while the next entry starts before the end of the last entry added
            // plus half its type's minimum width. Example for apps: the last added entry ends at
            // 10:00 and half the width is 10 minutes, so an entry starting at 10:09 is in range.
            while (shouldMerge(allDataList, addedIndex, lastCheckedIndex + 1)) {
                ActivityData mergeActivity = allDataList.get(lastCheckedIndex + 1);
                lastCheckedIndex++;

                // Entries of another type, or already grouped, are passed over but do not end the
                // scan. An entry of another type is picked up later by a group of its own type.
                if (!type.equals(ActivityType.getActivityType(mergeActivity)) || addedValues.contains(mergeActivity)) {
                    continue;
                }

                if (fromTime > mergeActivity.getStartTime()) {
                    fromTime = mergeActivity.getStartTime();
                }

                if (toTime < mergeActivity.getEndTime()) {
                    toTime = mergeActivity.getEndTime();
                }

                activitiesToMerge.add(mergeActivity);
                addedValues.add(mergeActivity);

                //Next call to shouldMerge() will be [addedIndex] and [addedIndex + 1]
                addedIndex = lastCheckedIndex;
            }

            // The group list is in sorted order, so its first entry has the earliest start.
            activityDataList.add(parseApplicationData(activitiesToMerge, type, bodyMetricHandler));
            currentIndex++;
        }

        return activityDataList;
    }

    /**
     * Converts weather objects to weather item objects.
     * @param weatherList list containing Weather objects.
     * @return list containing WeatherItem objects.
     */
    public static List<WeatherItem> parseWeather(List<Weather> weatherList) {
        List<WeatherItem> items = new ArrayList<>();

        // Keeps only entries that start after the end of the last kept one, so overlapping entries
        // are dropped. Because temp starts at 0, entries starting at or before 0 are dropped too.
        long temp = 0;
        for (Weather w : weatherList) {
            if (w.getStartTimeLong() <= temp) {
                continue;
            }
            items.add(new WeatherItem(w.getStartTimeLong(), w.getEndTimeLong(), w.getCloudLevel(), w.getRainLevel(),
                    w.getSnowLevel(), w.getTemperatureInCelsius(), w.getMobileLink()));
            temp = w.getEndTimeLong();
        }
        return items;
    }


    /**
     * Get list of locations  that the user has been in.
     * Between from and to.
     * @param context Used for database access.
     * @param from    start time
     * @param to      end time
     * @return a list of MoveLocation objects.
     */
    private static List<MoveLocation> getLocations(Context context, long from, long to) {
        SyncDataHandler handler = ContentHandlerFactory.getSyncDataHandler(context);
        return handler.getLocations(from, to);
    }

    /**
     * Sorts the given list on start time, then on end time.
     * @param dataHolders list of ActivityDataHolder objects (SleepData, PhysicalData...)
     */
    private static void sortActivityDataHoldersOnTime(List<ActivityDataHolder> dataHolders) {
        Collections.sort(dataHolders, new Comparator<ActivityDataHolder>() {
            @Override
            public int compare(final ActivityDataHolder lhs, final ActivityDataHolder rhs) {
                return lhs.getActivityData().getStartTime() > rhs.getActivityData().getStartTime() ? 1 :
                       lhs.getActivityData().getStartTime() < rhs.getActivityData().getStartTime() ? -1 :
                       lhs.getActivityData().getEndTime() > rhs.getActivityData().getEndTime() ? 1 :
                       lhs.getActivityData().getEndTime() < rhs.getActivityData().getEndTime() ? -1 : 0;
            }
        });
    }

    private static boolean isSameLocation(LatLng locA, LatLng locB) {
        // Null coordinates on either side never match, and the distance must be strictly under 70
        // m.
        return locA != null && locB != null
               && LocationUtils.getDistance(locA, locB) < LIMIT_FOR_MERGING_PLACES_METERS;
    }


    /**
     * Checks if the given periodStart or periodEnd is in the given range or outside all sides of the range.
     * @param periodStart start time
     * @param periodEnd   end time
     * @param fromTime    start time
     * @param toTime      end time
     * @return true if it is in range or outside on all ends of range. false otherwise.
     */
    private static boolean isInOrOverlapping(long periodStart, long periodEnd, long fromTime, long toTime) {
        // Bounds are exclusive, so a period that only touches the range does not count. For range
        // [10,20]: [5,10] gives false, [5,11] gives true, and [5,25] gives true through the last
        // clause.
        return (periodStart > fromTime && periodStart < toTime)
                || (periodEnd > fromTime && periodEnd < toTime)
                || (periodStart <= fromTime && periodEnd >= toTime);
    }

    /**
     * Creates an item marked with the given type between fromTime and toTime.
     * @param fromTime start time of the item.
     * @param toTime   end time of the item.
     * @param specialHandling data whose OTHER physical data overlapping the range is summed into the item.
     * @return the created item, or null if toTime is not after fromTime.
     */
    private static ActivitySegment getIdleItem(final long fromTime, final long toTime,
                                               List<ActivityDataHolder> specialHandling, BodyMetricHandler bodyMetricHandler,
                                               ActivityType overwriteType, List<MoveLocation> locations) {
        ActivitySegment idleItem = null;

        // An empty or reversed range yields null.
        if (toTime > fromTime) {

            float totalAEE = 0f;
            int steps = 0;
            for (ActivityDataHolder activityDataHolder : specialHandling) {
                final ActivityData activityData = activityDataHolder.getActivityData();

                if (activityData instanceof PhysicalData) {
                    final PhysicalData physicalData = (PhysicalData) activityData;
                    final long start = physicalData.getStartTime();
                    final long end = physicalData.getEndTime();

                    // Each OTHER entry adds its whole values, even when it only partly overlaps.
                    // Example: an entry with 300 steps from 9:50 to 10:10 adds all 300 steps to an
                    // idle item from 10:00 to 11:00.
                    if (ActivityType.getActivityType(physicalData).equals(ActivityType.OTHER)
                        && isInOrOverlapping(start, end, fromTime, toTime)) {
                        totalAEE += physicalData.getTotalAEECalories();
                        steps += physicalData.getTotalStepCount();
                    }
                }
            }

            // Single-element arrays carry the totals into the synthetic PhysicalData built below.
            float[] aeeCalArray = {totalAEE};
            int[] stepsArray = {steps};

            PhysicalData standingData = new PhysicalData(0, fromTime, toTime, overwriteType.getType(), aeeCalArray,
                                                         stepsArray);

            idleItem = parseActivityData(new ActivityDataHolder<>(standingData), overwriteType, bodyMetricHandler,
                                         locations);
        }

        return idleItem;
    }

    /**
     * Converts an activity data object to a segment.
     * @param activityType activity type of the activity data. e.g walking, running and so on.
     * @return the segment, with the locations overlapping its time range.
     */
    private static ActivitySegment parseActivityData(ActivityDataHolder activityDataHolder, ActivityType activityType,
                                                     BodyMetricHandler bodyMetricHandler, List<MoveLocation> locations) {

        final ActivityData activityData = activityDataHolder.getActivityData();

        final long startTime = activityData.getStartTime();
        final long endTime = activityData.getEndTime();
        List<ActivityData> activityDataList = new ArrayList<ActivityData>();
        activityDataList.add(activityData);
        // One heart rate query per segment, over the segment's own time range.
        final HeartRateStats heartRateStats = bodyMetricHandler.getHeartRateAvgMinMax(startTime, endTime);
        List<MoveLocation> itemLocations = new ArrayList<MoveLocation>();
        if (!locations.isEmpty()) {

            for (MoveLocation l : locations) {

                final long locationStartTime = l.getStartTimeLong();
                final long locationEndTime = l.getEndTimeLong();

                // Uses the same exclusive-bound overlap rule as getIdleItem, so a location ending
                // exactly at the segment start is not attached.
                if (isInOrOverlapping(locationStartTime, locationEndTime, startTime, endTime)) {
                    itemLocations.add(l);
                }
            }
        }

        return new ActivitySegment(
                activityType,
                startTime,
                endTime,
                activityDataList,
                heartRateStats,
                itemLocations
        );
    }

    private static ActivitySegment parseApplicationData(List<ActivityData> activityDataList, ActivityType activityType,
                                                        BodyMetricHandler bodyMetricHandler) {

        ActivitySegment item = null;

        if (!activityDataList.isEmpty()) {
            // The start comes from the first entry, which is the earliest when the list is in
            // sorted order. The end is the latest end and never before the start.
            long startTime = activityDataList.get(0).getStartTime();
            long maxEnd = startTime;

            for (ActivityData actData : activityDataList) {
                if (actData.getEndTime() > maxEnd) {
                    maxEnd = actData.getEndTime();
                }
            }

            // Null for an empty list or a null type. App segments carry no locations.
            if (activityType != null) {
                final HeartRateStats heartRateStats = bodyMetricHandler.getHeartRateAvgMinMax(startTime, maxEnd);
                item = new ActivitySegment(
                        activityType,
                        startTime,
                        maxEnd,
                        activityDataList,
                        heartRateStats,
                        new ArrayList<MoveLocation>()
                );
            }
        }

        return item;
    }

    private static boolean shouldMerge(List<? extends ActivityData> activityList, int firstIndex, int secondIndex) {
        // Indices past the end of the list return false, which ends the scan.
        if (firstIndex < activityList.size() && secondIndex < activityList.size()) {

            final long secondStartTime = activityList.get(secondIndex).getStartTime();
            final long firstEndTime = activityList.get(firstIndex).getEndTime();

            // The window uses the type of the entry at firstIndex, so that type's half width
            // decides.
            return secondStartTime < (firstEndTime + (getActivityMinWidth(ActivityType.getActivityType(activityList.get(firstIndex))) / 2));
        }
        return false;
    }

    private static int getActivityMinWidth(ActivityType activityType) {
        switch (activityType.getCategory()) {
            case APPLICATION:
                // 20 min is 1,200,000 ms; shouldMerge uses half, 600,000 ms (10 min).
                return (int) ((20 * 60 * 1000) * 1f); //min width of 20min
            default:
                // 5 min is 300,000 ms; shouldMerge uses half, 150,000 ms.
                return (int) ((5 * 60 * 1000) * 1f); //min width of 5min
        }
    }

    private static class LocationHolder {
        private LatLng mLatLng;
        /**
         * Milliseconds spent in the group, compared with the 40 minute limit.
         */
        private long mDuration;

        private LocationHolder(LatLng latLng, long duration) {
            mLatLng = latLng;
            mDuration = duration;
        }
    }
}
