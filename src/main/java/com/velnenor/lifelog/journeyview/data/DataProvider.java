/*
 * Supplies journey-view data for a time range from..to: app and content segments, physical
 * segments, weather items and dashboard tile updates. Each public getter first checks whether the
 * range starts after the end of today and, if so, returns an empty list without querying anything.
 * Otherwise it delegates to ActivitySegmentHelper or to handlers obtained from
 * ContentHandlerFactory. Weather is fetched with a 24-hour margin and then trimmed and given end
 * times by repairWeatherData. Dashboard updates come in a fixed order: app usage, then weight,
 * then one tile per stored goal.
 */
package com.velnenor.lifelog.journeyview.data;

import android.content.Context;

import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.WeatherItem;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.service.GoalChecker;
import com.velnenor.lifelog.utils.ActivitySegmentHelper;
import com.velnenor.lifelog.utils.DataBlacklist;
import com.velnenor.lifelog.utils.DataUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataProvider {

    private final Context mContext;

    public DataProvider(Context context) {
        mContext = context;
    }

    public List<ActivitySegment> getApplicationData(long from, long to) {
        List<ActivitySegment> activitySegments = new ArrayList<>();
        if (!isRequestingFutureData(from)) {
            activitySegments.addAll(ActivitySegmentHelper.getAppAndContentData(mContext, from, to));
        }
        return activitySegments;
    }

    public List<ActivitySegment> getPhysicalData(long from, long to) {
        List<ActivitySegment> physicalData = new ArrayList<>();
        if (!isRequestingFutureData(from)) {
            physicalData.addAll(ActivitySegmentHelper.getPhysicalDataForJourneyView(
                    mContext, from, to));
        }
        return physicalData;
    }

    public List<WeatherItem> getWeatherData(long from, long to) {
        List<WeatherItem> items = new ArrayList<>();
        if (!isRequestingFutureData(from)) {
            // The query widens the range by 24 hours on each side so that an item starting before
            // from can still cover the start of the view.
            SyncDataHandler handler = ContentHandlerFactory.getSyncDataHandler(mContext);
            items.addAll(ActivitySegmentHelper.parseWeather(
                    handler.getWeather(from - TimeUnit.HOURS.toMillis(24L), to
                            + TimeUnit.HOURS.toMillis(24L))));
            repairWeatherData(items, from, to);
        }
        return items;
    }

    /**
     * Updates weather data to have the correct time span and skip items that are unneeded for the
     * current view.
     */
    private void repairWeatherData(List<WeatherItem> items, long from, long to) {
        // Each weather item lasts at most 12 hours, or until the next item starts, whichever is
        // earlier.
        int maxHourDiff = 12;
        WeatherItem currentWeather = null;
        for (int i = 0, len = items.size(); i < len; i++) {
            WeatherItem nextWeatherItem = items.get(i);
            if (currentWeather != null) {
                // Example: current starts 10:00 and next starts 23:00, so toDate is min(22:00,
                // 23:00) = 22:00.
                long toDate = Math.min(currentWeather.getFromTime() + TimeUnit.HOURS.toMillis(
                        maxHourDiff),
                        nextWeatherItem.getFromTime());
                currentWeather.setToTime(toDate);
                // Skip weather history earlier than from.
                if (currentWeather.getToTime() < from) {
                    // The previous item sits at index i-1. Decrementing i first makes remove(i)
                    // hit it and leaves nextWeatherItem at the new i, so the loop's i++ still
                    // advances to the element after it.
                    i--;
                    len--;
                    items.remove(i);
                }
            }
            // Skip weather forecast beyond "to".
            if (nextWeatherItem.getFromTime() >= to) {
                // Nulling nextWeatherItem means the following iteration does not set an end time
                // on the removed item. The index adjustment mirrors the branch above, and remove(i
                // + 1) targets the slot nextWeatherItem occupied after any earlier removal.
                nextWeatherItem = null;
                i--;
                len--;
                items.remove(i + 1);
            }
            currentWeather = nextWeatherItem;
        }
        // The last surviving item has no successor, so its end is capped by 12 hours or by to.
        // Example: from 20:00 with to 22:00 gives 22:00.
        if (currentWeather != null) {
            // Make new weather item last the maximum number of hours, or as long as the items in
            // the current view.
            long toDate = Math.min(currentWeather.getFromTime() + TimeUnit.HOURS.toMillis(
                    maxHourDiff), to);
            currentWeather.setToTime(toDate);
        }
    }

    /**
     * Get latest dashboard values goals for given period.
     */
    public List<Tile.Update> getDashboardData(long from, long to) {
        List<Tile.Update> updates;
        // Any from after today's end yields an empty list, with no app-usage or weight tiles
        // either.
        if (isRequestingFutureData(from)) {
            updates = new ArrayList<>();
        } else {
            HeartRateData heartRateData = ContentHandlerFactory.getBodyMetricsHandler(mContext)
                    .getLastHeartRateReadingBetween(from, to);

            updates = new ArrayList<>();
            SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
            addAppUsageItem(mContext, syncDataHandler, from, to, updates);
            addWeightItem(updates);
            List<GoalWrapper> allGoals = syncDataHandler.getAllGoals();
            for (GoalWrapper wrapper : allGoals) {
                switch (wrapper.getActivityType()) {
                    case BODYEFFORT:
                        wrapper.setCurrentValue(
                                heartRateData != null ? heartRateData.getHeartRateBPM() : -1);
                        break;
                    case SLEEP:
                        // Sleep range is shifted back by twelve hours.
                        long offset = TimeUnit.HOURS.toMillis(12);
                        GoalChecker.updateGoalWrapper(from - offset, to - offset, wrapper, mContext,
                                true);
                        break;
                    case CALORIES:
                        // Calories are not counted beyond the current time.
                        GoalChecker.updateGoalWrapper(from, Math.min(to, System.currentTimeMillis()),
                                wrapper, mContext, true);
                        break;
                    default:
                        GoalChecker.updateGoalWrapper(from, to, wrapper, mContext, true);
                        break;
                }
                // The last argument is true only when the goal is positive, so a goal of 0 or
                // below yields false.
                Tile.Update update = new Tile.Update(wrapper.getActivityType().getType(),
                        wrapper.getGoalObj().getGoal(), wrapper.getCurrentValue(), wrapper
                        .getGoalObj().getGoal() > 0);
                updates.add(update);
            }
        }
        return updates;
    }

    private void addWeightItem(List<Tile.Update> updates) {
        User profile = User.getUser(mContext);
        float weight = profile.getWeight();
        // Weight has no goal, so it is passed as 0 with the flag false.
        Tile.Update weightUpdate = new Tile.Update(ActivityType.WEIGHT.getType(), 0, weight, false);
        updates.add(weightUpdate);
    }

    private void addAppUsageItem(Context context, SyncDataHandler syncDataHandler, long from,
            long to, List<Tile.Update> updates) {
        // get application usage time.
        List<ApplicationData> applicationUsageList = syncDataHandler.getApplicationData(from, to,
                null, false);
        float appAccumulatedDuration = 0;
        for (ApplicationData appInfo : applicationUsageList) {
            String appPackage = appInfo.getPackageName();
            // Skip blacklisted applications.
            if (!DataBlacklist.containsPackage(appPackage)) {
                long appStartTime = appInfo.getStartTime();
                long appEndTime = appInfo.getEndTime();
                // Only the part of each session that getIncludedDataDuration counts within
                // from..to is added. It is converted to minutes as a float, so 90000 ms adds 1.5.
                long durationInMillis =
                        DataUtils.getIncludedDataDuration(appStartTime, appEndTime, from, to);
                appAccumulatedDuration = appAccumulatedDuration
                        + ((float)durationInMillis / TimeUnit.MINUTES.toMillis(1));
            }
        }
        // The default of -1 means that when no limit is stored, the tile's goal is -1 and its flag
        // is false.
        int maxAppUsageDuration = SharedPreferencesHelper.getAppUsageDurationLimit(context, -1);
        Tile.Update update = new Tile.Update(ActivityType.APP_USAGE.getType(), maxAppUsageDuration,
                appAccumulatedDuration,
                maxAppUsageDuration > 0);
        updates.add(update);
    }

    private boolean isRequestingFutureData(long from) {
        long todayEnd = TimeUtils.getEndOfDay(System.currentTimeMillis());
        // The comparison is strict, so a from exactly at the end of today still counts as current
        // data.
        return from > todayEnd;
    }
}
