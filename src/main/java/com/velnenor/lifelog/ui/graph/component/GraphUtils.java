/*
 * Turns the figures held in a GraphViewData (its holder, context, view type and sleep fields) into
 * lists of header/value Item rows for each kind of graph, builds the stress summary, and inflates
 * legend and icon views. Each setupX method picks its rows with a switch on mViewType and hands
 * off to private addX helpers. Those helpers read a string resource, format the number, duration,
 * distance or date, and append an Item, unless the value is zero and showIfZero is false, or the
 * timestamp is -1. The min/max helpers read HIGHEST_VALUE and LOWEST_VALUE from the holder's
 * minMaxMap and add a pair of dated rows only when the two values differ. The view helpers at the
 * end inflate layouts and attach them to a parent ViewGroup themselves.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.graph.GraphData;
import com.velnenor.lifelog.ui.graph.GraphViewDataHolder;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utilities for the graph components.
 */
public class GraphUtils {

    /**
     * Joins a formatted value and its date in the dated rows, for example a duration, then "  -
     * ", then a medium date with year.
     */
    private static final String SEPARATOR = "  -  ";

    /**
     * Adds rows only for view types 1, 2 and 3, so any other type, including 0, returns an empty
     * list. Types 2 and 3 give the same rows: the daily average, always shown even when zero,
     * followed by longest and shortest duration rows when minMaxMap holds differing extremes.
     */
    static List<Item> setupApplications(GraphViewData graphViewData) {
        List<Item> activityValues = new ArrayList<Item>();
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;
        switch (graphViewData.mViewType) {
            case 1:
                addTime(activityValues, graphViewData.mContext, R.string.daily_avg_txt,
                        holder.averageValue, true);
                break;
            case 2:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                addDurationMinMax(activityValues, graphViewData.mContext,
                        holder.minMaxMap);
                break;
            case 3:
                addTime(activityValues, graphViewData.mContext, R.string.daily_avg_txt,
                        holder.averageValue, true);
                addDurationMinMax(activityValues, graphViewData.mContext,
                        holder.minMaxMap);
                break;
            default:
        }
        return activityValues;
    }

    /**
     * Builds four StressItems in a fixed order (high, medium, low, recovery), each carrying its
     * share and a header and body string id. It then picks a title and description for the latest
     * reading and a time label. The percentages are stored as given and are not checked to add up
     * to 100.
     */
    static StressContent setupStress(long measureTime, long earlierMeasureTime, int latestStressValue, int highStress,
            int mediumStress, int lowStress, int noStress) {
        StressContent content = new StressContent();
        List<StressItem> items = new ArrayList<>();
        items.add(new StressItem(highStress, R.string.effort_high_text,
                R.string.bodyeffort_high_explanation));
        items.add(new StressItem(mediumStress, R.string.effort_medium_text,
                R.string.bodyeffort_medium_explanation));
        items.add(new StressItem(lowStress, R.string.effort_low_text,
                R.string.bodyeffort_low_explanation));
        items.add(new StressItem(noStress, R.string.effort_recovery_text,
                R.string.bodyeffort_recovery_explanation));

        int titleId;
        int descriptionId;
        // Buckets go from the top down, so each check only has to test its lower bound. For
        // example, 80 gives high, 60 gives medium, 30 gives low, and 10 gives recovery. Any
        // negative value also falls through to recovery.
        if (latestStressValue >= 75) {
            titleId = R.string.effort_high_text;
            descriptionId = R.string.bodyeffort_high_explanation;
        } else if (latestStressValue >= 50) {
            titleId = R.string.effort_medium_text;
            descriptionId = R.string.bodyeffort_medium_explanation;
        } else if (latestStressValue >= 25) {
            titleId = R.string.effort_low_text;
            descriptionId = R.string.bodyeffort_low_explanation;
        } else {
            titleId = R.string.effort_recovery_text;
            descriptionId = R.string.bodyeffort_recovery_explanation;
        }

        String timeSpan;
        // A span is shown only when both times are positive. With only the latest time positive,
        // that single time is shown. Otherwise, for example when both are 0 or -1, the label is a
        // plain dash.
        if (earlierMeasureTime > 0 && measureTime > 0) {
            timeSpan = TimeUtils.getTimeSpan(earlierMeasureTime, measureTime);
        } else if (measureTime > 0) {
            timeSpan = TimeUtils.getTime(measureTime);
        } else {
            timeSpan = "-";
        }

        content.mLatestTitleId = titleId;
        content.mLatestDescriptionId = descriptionId;
        content.mTimeSpan = timeSpan;
        content.mStressItems = items;
        return content;
    }

    /**
     * Every calorie row here is added with showIfZero true, so zero values still appear. View type
     * 0 shows active and passive calories. Types 1 to 3 put the average first, and types 2 and 3
     * also append most and least daily calories. Other view types return an empty list.
     */
    static List<Item> setupCalories(GraphViewData graphViewData) {
        List<Item> caloriesValues = new ArrayList<>();
        // Passive rows use the darker shade of the calories colour and active rows use the primary
        // shade. The colour is stored on the Item rather than as a resource id.
        int passiveColor = ActivityType.CALORIES.getPrimaryDarkColor();
        int activeColor = ActivityType.CALORIES.getPrimaryColor();
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;
        switch (graphViewData.mViewType) {
            case 0:
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.active_calories_txt, holder.calories,
                        ActivityType.CALORIES, true, activeColor, 0);
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.passive_calories_txt, holder.progress - holder.calories,
                        ActivityType.CALORIES, true, passiveColor, 0);
                break;
            case 1:
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.avg_calories_txt, holder.averageValue, ActivityType.CALORIES,
                        true);
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.active_calories_txt, holder.calories,
                        ActivityType.CALORIES, true, activeColor, 0);
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.passive_calories_txt, holder.progress - holder.calories,
                        ActivityType.CALORIES, true, passiveColor, 0);
                break;
            case 2:
                addValue(caloriesValues, graphViewData.mContext, R.string.avg_calories_txt,
                        holder.averageValue, ActivityType.CALORIES, true);
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.active_calories_txt, holder.calories,
                        ActivityType.CALORIES, true, activeColor, 0);
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.passive_calories_txt, holder.progress - holder.calories,
                        ActivityType.CALORIES, true, passiveColor, 0);
                addCaloriesMinMax(caloriesValues, graphViewData.mContext, holder.minMaxMap);
                break;
            case 3:
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.avg_calories_txt, holder.averageValue, ActivityType.CALORIES,
                        true);
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.active_calories_txt, holder.calories,
                        ActivityType.CALORIES, true, activeColor, 0);
                addValue(caloriesValues, graphViewData.mContext,
                        R.string.passive_calories_txt, holder.progress - holder.calories,
                        ActivityType.CALORIES, true, passiveColor, 0);
                addCaloriesMinMax(caloriesValues, graphViewData.mContext, holder.minMaxMap);
                break;
            default:
        }
        return caloriesValues;
    }

    /**
     * View types 1, 2 and 3 fall through to one branch that adds only the daily average time.
     * Every other type gives an empty list.
     */
    static List<Item> setupMusic(GraphViewData graphViewData) {
        List<Item> activityValues = new ArrayList<>();
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;
        switch (graphViewData.mViewType) {
            case 1:
            case 2:
            case 3:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                break;
            default:
        }
        return activityValues;
    }

    /**
     * Looks up the user's unit system on each call so that distance and pace follow the imperial
     * or metric setting. Calories are added without showIfZero, so a zero calorie figure drops
     * that row. Distance drops out at zero, and pace is dropped unless it is above zero.
     */
    static List<Item> setupRunning(GraphViewData graphViewData) {
        List<Item> activityValues = new ArrayList<>();
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;
        boolean isImperialUnits = User
                .getUser(graphViewData.mContext).getUnitSystem() == UserProfileContract.UnitSystem.IMPERIAL;
        switch (graphViewData.mViewType) {
            case 0:
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addPace(activityValues, graphViewData.mContext, holder.pace,
                        isImperialUnits);
                break;
            case 1:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addPace(activityValues, graphViewData.mContext, holder.pace,
                        isImperialUnits);
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                break;
            case 2:
            case 3:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addPace(activityValues, graphViewData.mContext, holder.pace,
                        isImperialUnits);
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                // Unlike addDurationMinMax, this adds only the longest duration and does not
                // compare it with the lowest value. The row is still skipped when the timestamp is
                // -1. minMaxMap must contain HIGHEST_VALUE, or reading .value throws a
                // NullPointerException.
                addTimeWithDate(activityValues, graphViewData.mContext,
                        R.string.longest_duration_txt, holder.minMaxMap.get(
                                GraphData.MinMaxType.HIGHEST_VALUE).value,
                        holder.minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
                break;
            default:
        }
        return activityValues;
    }

    /**
     * Steps use addValue with ActivityType.STEPS rather than addTime, so the average is formatted
     * as a count with a unit. Types 2 and 3 add the most and least daily steps rows.
     */
    static List<Item> setupSteps(GraphViewData graphViewData) {
        List<Item> activityValues = new ArrayList<>();
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;
        switch (graphViewData.mViewType) {
            case 1:
                addValue(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue,
                        ActivityType.STEPS, true);
                break;
            case 2:
            case 3:
                addValue(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue,
                        ActivityType.STEPS, true);
                addStepsMinMax(activityValues, graphViewData.mContext,
                        holder.minMaxMap);
                break;
            default:
        }
        return activityValues;
    }

    /**
     * The day view lists each sleep category as a duration. There is no switch on mViewType here;
     * the caller chooses this method for the day view.
     */
    static List<Item> setupSleepingDayView(GraphViewData graphViewData) {
        List<Item> sleepValues = new ArrayList<>();
        addSleep(sleepValues, graphViewData.mContext, graphViewData.mLightSleep,
                graphViewData.mDeepSleep, graphViewData.mAwake, graphViewData.mManualSleep, graphViewData.mAutoSleep);
        return sleepValues;
    }

    static List<Item> setupSleepingWeekView(GraphViewData graphViewData) {
        List<Item> sleepValues = new ArrayList<>();
        // Adds 0.5 before the int cast to round a non-negative average to the nearest whole unit,
        // for example 412.6 + 0.5 = 413.1, which truncates to 413. The month/year variant below
        // passes averageValue without this rounding.
        int roundedValue = (int) (graphViewData.mGraphViewHolder.averageValue + 0.5);
        addTime(sleepValues, graphViewData.mContext,
                R.string.avg_sleep_time_txt, roundedValue, true);
        addSleepPercentage(sleepValues, graphViewData.mContext, graphViewData.mLightSleep,
                graphViewData.mDeepSleep, graphViewData.mAwake, graphViewData.mManualSleep, graphViewData.mAutoSleep);
        return sleepValues;
    }

    /**
     * Adds the average sleep time, the sleep percentages, and then the longest and shortest sleep
     * rows. The extremes appear only when minMaxMap's highest and lowest values differ.
     */
    static List<Item> setupSleepingMonthYearView(GraphViewData graphViewData) {
        List<Item> sleepValues = new ArrayList<>();
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;
        addTime(sleepValues, graphViewData.mContext,
                R.string.avg_sleep_time_txt, holder.averageValue, true);
        addSleepPercentage(sleepValues, graphViewData.mContext, graphViewData.mLightSleep,
                graphViewData.mDeepSleep, graphViewData.mAwake, graphViewData.mManualSleep, graphViewData.mAutoSleep);
        addDurationMinMax(sleepValues, graphViewData.mContext, holder.minMaxMap);
        return sleepValues;
    }

    /**
     * Same row shape as setupApplications: the daily average for types 1 to 3, and duration
     * extremes added for types 2 and 3.
     */
    static List<Item> setupTimeDetails(GraphViewData graphViewData) {
        List<Item> activityValues = new ArrayList<>();
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;

        switch (graphViewData.mViewType) {
            case 1:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                break;
            case 2:
            case 3:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                addDurationMinMax(activityValues, graphViewData.mContext, holder.minMaxMap);
                break;
            default:
        }
        return activityValues;
    }

    /**
     * Walking and biking build identical rows. Distance comes first for type 0, and the daily
     * average is put ahead of it for types 1 to 3. Distance and calories rows are omitted when
     * their values are zero, because neither call sets showIfZero.
     */
    static List<Item> setupWalkingView(GraphViewData graphViewData) {
        List<Item> activityValues = new ArrayList<>();
        boolean isImperialUnits = User
                .getUser(graphViewData.mContext).getUnitSystem() == UserProfileContract.UnitSystem.IMPERIAL;
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;
        switch (graphViewData.mViewType) {
            case 0:
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                break;
            case 1:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                break;
            case 2:
            case 3:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                addDurationMinMax(activityValues, graphViewData.mContext, holder.minMaxMap);
                break;
            default:
        }
        return activityValues;
    }

    /**
     * Mirrors setupWalkingView row for row, with the unit system read from the current user so
     * distance is shown in imperial or metric.
     */
    static List<Item> setupBikingView(GraphViewData graphViewData) {
        List<Item> activityValues = new ArrayList<>();
        boolean isImperialUnits = User
                .getUser(graphViewData.mContext).getUnitSystem() == UserProfileContract.UnitSystem.IMPERIAL;
        GraphViewDataHolder holder = graphViewData.mGraphViewHolder;
        switch (graphViewData.mViewType) {
            case 0:
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                break;
            case 1:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                break;
            case 2:
            case 3:
                addTime(activityValues, graphViewData.mContext,
                        R.string.daily_avg_txt, holder.averageValue, true);
                addDistance(activityValues, graphViewData.mContext, holder.distance,
                        isImperialUnits);
                addValue(activityValues, graphViewData.mContext, R.string.calories_txt,
                        holder.calories, ActivityType.CALORIES);
                addDurationMinMax(activityValues, graphViewData.mContext, holder.minMaxMap);
                break;
            default:
        }
        return activityValues;
    }

    /**
     * One legend row: a header string, a formatted value string, and a colour and icon that are 0
     * when unset. In this file the colour is either 0 or a colour value from
     * ContextCompat.getColor or an ActivityType getter.
     */
    public static class Item {
        String mHeader;
        String mValue;
        int mColorId;
        int mIconId;

        public Item(String header, String value, int colorId, int iconId) {
            mHeader = header;
            mValue = value;
            mColorId = colorId;
            mIconId = iconId;
        }
    }

    /**
     * Result of setupStress: string ids for the bucket of the latest reading, the formatted time
     * label, and the four per-level items in high-to-low order.
     */
    static class StressContent {
        int mLatestTitleId;
        int mLatestDescriptionId;
        String mTimeSpan;
        List<StressItem> mStressItems;
    }

    /**
     * Share of one stress level, with the string ids for its header and its explanation.
     */
    static class StressItem {
        int mPercent;
        int mHeaderId;
        int mBodyId;

        StressItem(int percent, int headerId, int bodyId) {
            mPercent = percent;
            mHeaderId = headerId;
            mBodyId = bodyId;
        }
    }

    /**
     * Returns without adding anything when the five durations sum to zero or less. Otherwise each
     * category gets a timed row only if its own value is positive, in the order deep, light,
     * awake, manual, automatic, and each row carries its own sleep colour.
     */
    private static void addSleep(List<Item> sleepData, Context context,
                                 int light, int deep, int awake, int manual, int automatic) {
        int sum = deep + light + awake + manual + automatic;
        if (sum > 0) {
            if (deep > 0) {
                addTime(sleepData, context,
                        R.string.deep_sleep_txt, deep, true,
                        ContextCompat.getColor(context, R.color.sleep_primary_dark_color), 0);
            }
            if (light > 0) {
                addTime(sleepData, context,
                        R.string.light_sleep_txt, light, true,
                        ContextCompat.getColor(context, R.color.sleep_primary_color), 0);
            }
            if (awake > 0) {
                addTime(sleepData, context, R.string.awake_txt,
                        awake, true, ContextCompat.getColor(context, R.color.sleep_awake_color),
                        0);
            }
            if (manual > 0) {
                addTime(sleepData, context, R.string.manual_sleep_txt, manual,
                        true, ContextCompat.getColor(context, R.color.sleep_manual_color), 0);
            }
            if (automatic > 0) {
                addTime(sleepData, context, R.string.manual_sleep_txt, automatic,
                        true, ContextCompat.getColor(context, R.color.sleep_auto_color), 0);
            }
        }
    }

    /**
     * Only deep and the second argument, sum (callers pass mLightSleep here), become percentages,
     * and they are taken out of deep + sum alone. For example, deep 90 and sum 270 give 90 * 100 /
     * 360 = 25% and 75%. Awake time and the manual/automatic total are listed as durations, not
     * percentages.
     */
    private static void addSleepPercentage(List<Item> itemList, Context context,
            int sum, int deep, int awake, int manual, int automatic) {
        // The guard sums all five inputs, so a record holding only awake time still passes it and
        // produces just the awake row. The percentage divisions run only inside their own
        // positive-value checks, so deep + sum is never zero when it is used as a divisor.
        int sumSleep = deep + sum + awake + manual + automatic;
        if (sumSleep > 0) {
            if (deep > 0) {
                addValue(itemList, context,
                        R.string.deep_sleep_txt, Math.round((float) deep * 100f / (float) (deep + sum)),
                        "%", true,
                        ContextCompat.getColor(context, R.color.sleep_primary_dark_color), 0);
            }
            if (sum > 0) {
                addValue(itemList, context,
                        R.string.light_sleep_txt, Math.round((float) sum * 100f / (float) (deep + sum)),
                        "%", true, ContextCompat.getColor(context, R.color.sleep_primary_color),
                        0);
            }
            if (awake > 0) {
                addTime(itemList, context, R.string.awake_txt,
                        awake, true, ContextCompat.getColor(context, R.color.sleep_awake_color),
                        0);
            }
            // Manual and automatic sleep are merged into a single duration row, shown in the
            // manual colour. For example, 30 manual plus 45 automatic gives one row of 75.
            if (manual > 0 || automatic > 0) {
                addTime(itemList, context,
                        R.string.manual_sleep_txt, manual + automatic, true,
                        ContextCompat.getColor(context, R.color.sleep_manual_color), 0);
            }
        }
    }

    /**
     * Shorthand that hides zero values and leaves the colour and icon unset, both at 0.
     */
    private static void addValue(List<Item> itemList, Context context,
            int resId, float value, ActivityType activityType) {
        addValue(itemList, context, resId, value, activityType, false);
    }

    /**
     * Passes 0 for colour and icon, so only showIfZero varies between callers.
     */
    private static void addValue(List<Item> itemList, Context context,
            int resId, float value, ActivityType activityType, boolean showIfZero) {
        addValue(itemList, context, resId, value, activityType, showIfZero, 0, 0);
    }

    /**
     * Formats the value with the unit that belongs to activityType through PresentationHelper,
     * then appends the row. Nothing is added when value is exactly 0 and showIfZero is false.
     */
    private static void addValue(List<Item> itemList, Context context,
                                 int resId, float value, ActivityType activityType,
                                 boolean showIfZero, int colorResId, int iconResId) {
        if (showIfZero || value != 0) {
            Resources resources = context.getResources();
            String header = resources.getString(resId);
            String val = PresentationHelper.getValueWithUnit(resources, value, activityType);
            itemList.add(new Item(header, val, colorResId, iconResId));
        }
    }

    /**
     * Duration row with no colour or icon. The value is passed straight to TimeUtils for
     * formatting.
     */
    private static void addTime(List<Item> itemList, Context context, int resId, float value,
            boolean showIfZero) {
        addTime(itemList, context, resId, value, showIfZero, 0, 0);
    }

    /**
     * Same zero rule as addValue, but the value is formatted as a duration with its unit rather
     * than by activity type.
     */
    private static void addTime(List<Item> itemList, Context context, int resId, float value,
                                boolean showIfZero, int colorResId, int iconResId) {
        if (showIfZero || value != 0) {
            String header = context.getResources().getString(resId);
            String val = TimeUtils.getTimeFormattedStringWithUnit(context, value);
            itemList.add(new Item(header, val, colorResId, iconResId));
        }
    }

    /**
     * A timestamp of -1 means there is no date to show, so the row is skipped. Otherwise the value
     * reads as a formatted duration, then SEPARATOR, then the medium date with year. The value
     * itself is never checked for zero.
     */
    private static void addTimeWithDate(List<Item> itemList, Context context, int resId, float value,
            long time) {
        if (time != -1) {
            String header = context.getResources().getString(resId);
            StringBuilder builder = new StringBuilder();
            builder.append(TimeUtils.getTimeFormattedStringWithUnit(context, value))
                    .append(SEPARATOR).append(TimeUtils.getMediumDisplayDateWithYear(time));
            String currDate = builder.toString();
            itemList.add(new Item(header, currDate, 0, 0));
        }
    }

    /**
     * Adds an already formatted pace string as the value; a null string adds no row.
     */
    private static void addPaceValue(List<Item> itemList, Context context, int resId, String value) {
        if (value != null) {
            String header = context.getResources().getString(resId);
            itemList.add(new Item(header, value, 0, 0));
        }
    }

    /**
     * Variant for values that bring their own unit string, such as the "%" used by the sleep
     * percentages. The trailing true is passed through to PresentationHelper.getValueWithUnit.
     */
    private static void addValue(List<Item> itemList, Context context,
            int resId, float value, String unit, boolean showIfZero, int colorResId,
            int iconResId) {
        if (showIfZero || value != 0) {
            String header = context.getResources().getString(resId);
            String val = PresentationHelper.getValueWithUnit(value, unit, true);
            itemList.add(new Item(header, val, colorResId, iconResId));
        }
    }

    /**
     * Skips a zero distance. Negative distances are still formatted and added, unlike pace.
     */
    private static void addDistance(List<Item> itemList, Context context, float value,
            boolean imperialUnits) {
        if (value != 0) {
            String header = context.getResources().getString(R.string.distance_txt);
            String val = PresentationHelper
                    .getDistanceWithUnit(context.getResources(), value, imperialUnits);
            itemList.add(new Item(header, val, 0, 0));
        }
    }

    /**
     * Only a strictly positive pace is formatted, so zero or negative pace adds no row. The
     * formatted string becomes the row value under the average-pace header.
     */
    private static void addPace(List<Item> itemList, Context context, float value,
            boolean imperialUnits) {
        if (value > 0) {
            String header = PresentationHelper.getPaceWithUnit(
                    context.getResources(), value, imperialUnits);
            addPaceValue(itemList, context,
                    R.string.avg_pace_txt, header);
        }
    }

    /**
     * Dated counterpart of addValue: the value is formatted by activity type, then joined to the
     * date with SEPARATOR. A timestamp of -1 skips the row.
     */
    private static void addValueWithDate(List<Item> itemList, Context context, int resId,
            float value, ActivityType activityType, long time) {
        if (time != -1) {
            Resources resources = context.getResources();
            String header = resources.getString(resId);
            StringBuilder builder = new StringBuilder();
            builder.append(PresentationHelper.getValueWithUnit(resources, value, activityType))
                    .append(SEPARATOR).append(TimeUtils.getMediumDisplayDateWithYear(time));
            String currDate = builder.toString();
            itemList.add(new Item(header, currDate, 0, 0));
        }
    }

    /**
     * Adds the longest row, then the shortest row, only when the highest and lowest values differ,
     * because with equal extremes both rows would repeat one figure. For example, highest 95 and
     * lowest 95 add nothing, while 95 and 20 add two dated rows. Both map keys must be present, or
     * .value throws a NullPointerException.
     */
    private static void addDurationMinMax(List<Item> itemList, Context context,
            Map<GraphData.MinMaxType, GraphData.MinMaxObject> minMaxMap) {
        if (minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value !=
                minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value) {
            addTimeWithDate(itemList, context, R.string.longest_duration_txt,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
            addTimeWithDate(itemList, context, R.string.shortest_duration_txt,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).timestamp);
        }
    }

    /**
     * Same rule as addDurationMinMax, but the rows are formatted as step counts under the most and
     * least daily steps headers.
     */
    private static void addStepsMinMax(List<Item> itemList, Context context,
            Map<GraphData.MinMaxType, GraphData.MinMaxObject> minMaxMap) {
        if (minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value !=
                minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value) {
            addValueWithDate(itemList, context, R.string.most_daily_steps_txt,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value,
                    ActivityType.STEPS,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
            addValueWithDate(itemList, context, R.string.least_daily_steps_txt,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value,
                    ActivityType.STEPS,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).timestamp);
        }
    }

    /**
     * Same rule again, formatted as calories under the most and least daily calories headers.
     */
    private static void addCaloriesMinMax(List<Item> itemList, Context context,
                                       Map<GraphData.MinMaxType, GraphData.MinMaxObject> minMaxMap) {
        if (minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value !=
                minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value) {
            addValueWithDate(itemList, context, R.string.most_daily_calories_txt,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value,
                    ActivityType.CALORIES,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
            addValueWithDate(itemList, context, R.string.least_daily_calories_txt,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value,
                    ActivityType.CALORIES,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).timestamp);
        }
    }

    /**
     * Builds the inflater from the view's own context, so the inflated layouts pick up that
     * context's theme.
     */
    private static LayoutInflater getInflater(View v) {
        return LayoutInflater.from(v.getContext());
    }

    /**
     * Inflates with attachToRoot false so the layout params come from the parent while the
     * inflated view itself is returned, then adds it to the parent explicitly. Passing true would
     * make inflate return the parent instead.
     */
    public static View inflate(ViewGroup parent, int resource) {
        View v = getInflater(parent).inflate(resource, parent, false);
        parent.addView(v);
        return v;
    }

    /**
     * The graph_activity_item layout must have an ImageView as its root, or the cast fails. The
     * colour is applied as the background and the icon as the image before the view is added to
     * content.
     */
    static void addActivityIcon(ViewGroup content, int color, int iconId) {
        ImageView img = (ImageView) getInflater(content).inflate(R.layout.graph_activity_item,
                content, false);
        img.setBackgroundColor(color);
        img.setImageResource(iconId);
        content.addView(img);
    }

    /**
     * Inflates one legend row from graph_legend_item, whose root must be a LinearLayout. The
     * header is always set, while the value and colour swatch are shown only when provided.
     * alignment is applied as the row's gravity.
     */
    static void addLegendItem(ViewGroup content, String header, String value, int colorRes,
            int alignment) {
        LinearLayout root =
                (LinearLayout) getInflater(content).inflate(R.layout.graph_legend_item,
                        content, false);
        TextView txt = (TextView) root.findViewById(R.id.header);
        txt.setText(header);

        // An empty or null value leaves the progress_goal view in whatever visibility the layout
        // gives it.
        if (!TextUtils.isEmpty(value)) {
            txt = (TextView) root.findViewById(R.id.progress_goal);
            txt.setText(value);
            txt.setVisibility(View.VISIBLE);
        }
        // colorRes is resolved as a colour resource id through ContextCompat.getColor, so it must
        // be a resource id and not a colour value. 0 or less leaves the swatch hidden as laid out.
        if (colorRes > 0) {
            View color = root.findViewById(R.id.drawable_color);
            color.setBackgroundColor(ContextCompat.getColor(root.getContext(), colorRes));
            color.setVisibility(View.VISIBLE);
        }
        // Gravity is set last, after the children are configured, and the row is attached to
        // content only after that.
        root.setGravity(alignment);
        content.addView(root);
    }
}
