package com.velnenor.lifelog.ui.graph;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.ui.graph.GraphData.MinMaxObject;
import com.velnenor.lifelog.ui.graph.GraphData.MinMaxType;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TextDirectionalityUtils;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Helper class to setup conditional layout for the graph details
 */
public class GoalLayoutUtils {
    /**
     * One image per detail row, indexed like sHeaderIdList and sValueIdList. All three hold six
     * ids, which caps the layout at six rows.
     */
    private static int[] sHeaderImageIdList = {
        R.id.graph_detail_header_image1,
        R.id.graph_detail_header_image2,
        R.id.graph_detail_header_image3,
        R.id.graph_detail_header_image4,
        R.id.graph_detail_header_image5,
        R.id.graph_detail_header_image6,
    };
    private static int[] sHeaderIdList = {
        R.id.graph_detail_header1,
        R.id.graph_detail_header2,
        R.id.graph_detail_header3,
        R.id.graph_detail_header4,
        R.id.graph_detail_header5,
        R.id.graph_detail_header6,
    };
    private static int[] sValueIdList = {
        R.id.graph_detail_value1,
        R.id.graph_detail_value2,
        R.id.graph_detail_value3,
        R.id.graph_detail_value4,
        R.id.graph_detail_value5,
        R.id.graph_detail_value6,
    };
    /**
     * Five dividers for the gaps between six rows.
     */
    private static int[] sDividerList = {
        R.id.graph_detail_divider1,
        R.id.graph_detail_divider2,
        R.id.graph_detail_divider3,
        R.id.graph_detail_divider4,
        R.id.graph_detail_divider5,
    };
    /**
     * Shared by every setup method. Each public entry point clears both lists first, then appends
     * rows in display order, so one setup must finish before another starts or their rows
     * interleave. Both lists must stay the same length for setupTexts to draw anything.
     */
    private static ArrayList<String> sHeaders = new ArrayList<String>();
    private static ArrayList<String> sValues = new ArrayList<String>();

    /**
     * Must run before a setup method adds its first row, otherwise rows from the previous call
     * stay at the front of the lists.
     */
    private static void clearHeadersAndValues() {
        sHeaders.clear();
        sValues.clear();
    }

    private static void setupTexts(View rootView, ArrayList<String> headers,
            ArrayList<String> values) {
        // Returns without touching any view when headers and values differ in length, when there
        // is no root view, or when there are more than six rows. Only six header, value and image
        // ids exist, so six is the cap. On an early return nothing is blanked, and whatever an
        // earlier call showed stays on screen.
        if (headers.size() != values.size() ||
            rootView == null ||
            headers.size() > 6) {
            return;
        }
        // Row i shows headers[i] above values[i]. This loop only ever makes views visible, so rows
        // past headers.size() keep whatever text and visibility the layout or an earlier call gave
        // them.
        for (int i = 0; i < headers.size(); i++) {
            ((TextView) rootView.findViewById(sHeaderIdList[i])).setText(headers.get(i));
            ((TextView) rootView.findViewById(sValueIdList[i])).setText(values.get(i));
            rootView.findViewById(sHeaderIdList[i]).setVisibility(View.VISIBLE);
            rootView.findViewById(sValueIdList[i]).setVisibility(View.VISIBLE);
            if (i > 0) {
                // Divider i-1 sits between rows i-1 and i. The first row gets no divider, and six
                // rows use all five.
                rootView.findViewById(sDividerList[i - 1]).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row colours for the calorie breakdown, indexed by row minus one.
     */
    private static final int CALORIE_COLORS[] = {
        0xFFED523D,
        0xFFA63C2D
    };

    /**
     * Colours rows 1 and 2 only, skipping row 0, which holds the goal comparison or the average.
     * Row i gets CALORIE_COLORS[i - 1]. The calorie views add active and passive right after row
     * 0, so those two rows get the colours and later min/max rows stay uncoloured.
     */
    private static void setupCalorieDrawables(View rootView, ArrayList<String> headers) {
        if (rootView != null) {
            if (headers.size() <= 6) {
                for (int i = 1; i < headers.size() && i <= CALORIE_COLORS.length; i++) {
                    View v = rootView.findViewById(sHeaderImageIdList[i]);
                    v.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(CALORIE_COLORS[i - 1]);
                }
            } else {
                for (int i = 1; i < headers.size(); i++) {
                    rootView.findViewById(sHeaderImageIdList[i]).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adds the goal comparison as the next row but colours value slot 0, so it must be the first
     * row added after clearHeadersAndValues. Progress equal to the goal counts as above goal with
     * a difference of 0. The difference is rounded to whole units: goal 10000 and progress 7499.6
     * give 2501 below goal, shown in black. Above the goal the value is shown in goal_green.
     */
    private static void setUpAverageView(View rootView, int goal, float progress,
            boolean useTimeFormat, ActivityType actType) {
        final boolean rTL = TextDirectionalityUtils.isRTL();
        Resources res = rootView.getResources();
        int color;

        if (goal > progress) {
            sHeaders.add(res.getString(R.string.below_goal_txt));
            // add minus sign at value
            int value = Math.round(goal - progress);
            if (useTimeFormat) {
                // In right-to-left layouts the minus goes between the number and the unit instead
                // of in front of the whole string.
                if (rTL) {
                    sValues.add(TimeUtils.getTimeFormattedString(rootView.getContext(), value)
                            + "- " + TimeUtils.getTimeUnit(rootView.getContext(), value));
                } else {
                    sValues.add("-" + TimeUtils.getTimeFormattedStringWithUnit(
                            rootView.getContext(), value));
                }
            } else {
                // Non-time values pass the negative number to the formatter instead of prefixing
                // "-".
                sValues.add(PresentationHelper.getValueWithUnit(res, -value, actType));
            }
            color = 0xff000000;
        } else {
            sHeaders.add(res.getString(R.string.above_goal_txt));
            int value = Math.round(progress - goal);
            if (useTimeFormat) {
                sValues.add(TimeUtils.getTimeFormattedStringWithUnit(rootView.getContext(), value));
            } else {
                sValues.add(PresentationHelper.getValueWithUnit(res, value, actType));
            }
            color = rootView.getResources().getColor(R.color.goal_green);
        }
        ((TextView) rootView.findViewById(sValueIdList[0])).setTextColor(color);
    }

    /**
     * Setup the views for Transportation day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupTransportDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        // Day views start with the goal row, so setUpAverageView colours the value in slot 0 that
        // belongs to it.
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, true, ActivityType.TRANSPORTATION);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Transportation week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupTransportWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Transportation month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupTransportMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        addDurationMinMax(rootView, graphData.minMaxMap);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Bike day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupBikeDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, true, ActivityType.BICYCLE);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Bike week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupBikeWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Bike month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupBikeMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        addDurationMinMax(rootView, graphData.minMaxMap);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Walking day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupWalkingDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, true, ActivityType.WALKING);
        addDistance(rootView, graphData.distance,
                SharedPreferencesHelper.getImperialUnitsSetting(rootView.getContext()));
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Walking week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupWalkingWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        addDistance(rootView, graphData.distance,
                SharedPreferencesHelper.getImperialUnitsSetting(rootView.getContext()));
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);

        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Walking Month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupWalkingMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        addDistance(rootView, graphData.distance,
                SharedPreferencesHelper.getImperialUnitsSetting(rootView.getContext()));
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);
        // Up to five rows here: average, distance, calories, longest and shortest, which stays
        // within the six-row limit of setupTexts.
        addDurationMinMax(rootView, graphData.minMaxMap);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Running day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupRunningDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, true, ActivityType.RUNNING);
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);
        // Read once so distance and pace use the same unit setting. This view puts calories before
        // distance, whereas the running week and month views list it after pace.
        boolean imperial = SharedPreferencesHelper
                .getImperialUnitsSetting(rootView.getContext());
        addDistance(rootView, graphData.distance, imperial);
        addPace(rootView, graphData.pace, imperial);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Running week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupRunningWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        boolean imperial = SharedPreferencesHelper
                .getImperialUnitsSetting(rootView.getContext());
        addDistance(rootView, graphData.distance, imperial);
        addPace(rootView, graphData.pace, imperial);
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Running month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupRunningMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        boolean imperial = SharedPreferencesHelper
                .getImperialUnitsSetting(rootView.getContext());
        addDistance(rootView, graphData.distance, imperial);
        addPace(rootView, graphData.pace, imperial);
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);
        // Unlike addDurationMinMax, this adds only the longest row and shows it even when it
        // equals the shortest. It is still skipped when the timestamp is -1. This view can reach
        // five rows: average, distance, pace, calories and longest.
        addTimeWithDate(rootView, R.string.longest_duration_txt, graphData.minMaxMap.get(MinMaxType.HIGHEST_VALUE).value,
                graphData.minMaxMap.get(MinMaxType.HIGHEST_VALUE).timestamp);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Stairs day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupStairsDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, false, ActivityType.STAIRS);
        // The stairs day view keeps the calories row even at zero, whereas the walking and running
        // day views drop it.
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Stairs week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupStairsWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, ActivityType.STAIRS, true);
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Stairs month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupStairsMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, ActivityType.STAIRS, true);
        addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Steps day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupStepsDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, false, ActivityType.STEPS);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Steps week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupStepsWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, ActivityType.STEPS, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Steps month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupStepsMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, ActivityType.STEPS, true);
        addStepsMinMax(rootView, graphData.minMaxMap);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Sleep day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param progress Value for the current day
     * @param lightSleep The amount of light sleep per day
     * @param deepSleep The amount of deep sleep per day
     * @param awake The amount of awake per day
     */
    public static void setupSleepingDayView(View rootView, int goal, float progress,
            int lightSleep, int deepSleep, int awake) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, progress, true, ActivityType.SLEEP);
        addSleep(rootView, lightSleep, deepSleep, awake);
        setupTexts(rootView, sHeaders, sValues);
    }
    /**
     * Deep and light rows appear whenever any sleep was recorded, even if one of them is zero. The
     * awake row appears only when awake is positive. Each addDrawable colours the image beside the
     * row just added, so it must directly follow its addTime.
     */
    private static void addSleep(View rootView, int lightSleep, int deepSleep, int awake) {
        int sumSleep = deepSleep + lightSleep + awake;
        if (sumSleep > 0) {
            addTime(rootView, R.string.deep_sleep_txt, deepSleep, true);
            addDrawable(rootView, sHeaders.size() - 1, 0xFF52508F);
            addTime(rootView, R.string.light_sleep_txt, lightSleep, true);
            addDrawable(rootView, sHeaders.size() - 1, 0xFF7572CC);
            if (awake > 0) {
                addTime(rootView, R.string.awake_txt, awake, true);
                addDrawable(rootView, sHeaders.size() - 1, 0xFFB5B5B5);
            }
        }
    }
    /**
     * Shows deep and light sleep as percentages and awake time as a duration. Nothing is added
     * when all three are zero.
     */
    private static void addSleepPercentage(View rootView, int lightSleep, int deepSleep, int awake) {
        int sumSleep = deepSleep + lightSleep + awake;
        if (sumSleep > 0) {
            //Do not count awake time
            int deepPercentage = Math.round(100f * deepSleep / (deepSleep + lightSleep));
            int lightPercentage = 100 - deepPercentage;
            addValue(rootView, R.string.deep_sleep_txt, deepPercentage, "%", true);
            addDrawable(rootView, sHeaders.size() - 1, 0xFF52508F);
            addValue(rootView, R.string.light_sleep_txt, lightPercentage, "%", true);
            addDrawable(rootView, sHeaders.size() - 1, 0xFF7572CC);
            if (awake > 0) {
                addTime(rootView, R.string.awake_txt, awake, true);
                addDrawable(rootView, sHeaders.size() - 1, 0xFFB5B5B5);
            }
        }
    }
    /**
     * position is a row index from 0 to 5. Callers pass sHeaders.size() - 1 to mark the newest
     * row.
     */
    private static void addDrawable(View rootView, int position, int drawable) {
        View v = rootView.findViewById(sHeaderImageIdList[position]);
        v.setVisibility(View.VISIBLE);
        v.setBackgroundColor(drawable);
    }

    /**
     * Setup the views for Sleep week detail graphs
     * @param rootView Root View
     * @param average The average value for the current week
     * @param lightSleep The amount of light sleep per week
     * @param deepSleep The amount of deep sleep per week
     * @param awake The amount of awake per week
     */
    public static void setupSleepingWeekView(View rootView, int average, int lightSleep, int deepSleep, int awake ) {
        clearHeadersAndValues();
        addTime(rootView, R.string.avg_sleep_time_txt, average, true);
        addSleepPercentage(rootView, lightSleep, deepSleep, awake);
        setupTexts(rootView, sHeaders, sValues);
    }
    /**
     * Setup the views for Sleep Month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current month
     * @param lightSleep The amount of light sleep per month
     * @param deepSleep The amount of deep sleep per month
     * @param awake The amount of awake per month
     */
    public static void setupSleepingMonthYearView(View rootView, GraphViewDataHolder graphData,
            int lightSleep, int deepSleep, int awake) {
        clearHeadersAndValues();
        addTime(rootView, R.string.avg_sleep_time_txt, graphData.averageValue, true);
        addSleepPercentage(rootView, lightSleep, deepSleep, awake);
        addDurationMinMax(rootView, graphData.minMaxMap);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Calories day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupCaloriesDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, false, ActivityType.CALORIES);
        addValue(rootView, R.string.active_calories_txt, graphData.calories, ActivityType.CALORIES, true);
        // Passive calories are the total minus the active part: progress 2200 with 600 active
        // gives 1600.
        addValue(rootView, R.string.passive_calories_txt, graphData.progress-graphData.calories, ActivityType.CALORIES, true);
        setupTexts(rootView, sHeaders, sValues);
        setupCalorieDrawables(rootView, sHeaders);
    }

    /**
     * Setup the views for Calories week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupCaloriesWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addValue(rootView, R.string.avg_calories_txt, graphData.averageValue, ActivityType.CALORIES, true);
        addValue(rootView, R.string.active_calories_txt, graphData.calories, ActivityType.CALORIES, true);
        addValue(rootView, R.string.passive_calories_txt, graphData.progress-graphData.calories, ActivityType.CALORIES, true);
        setupTexts(rootView, sHeaders, sValues);
        setupCalorieDrawables(rootView, sHeaders);
    }
    /**
     * Setup the views for Calories month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupCaloriesMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addValue(rootView, R.string.avg_calories_txt, graphData.averageValue, ActivityType.CALORIES, true);
        addValue(rootView, R.string.active_calories_txt, graphData.calories, ActivityType.CALORIES, true);
        addValue(rootView, R.string.passive_calories_txt, graphData.progress-graphData.calories, ActivityType.CALORIES, true);
        addCaloriesMinMax(rootView, graphData.minMaxMap);
        setupTexts(rootView, sHeaders, sValues);
        setupCalorieDrawables(rootView, sHeaders);
    }

    /**
     * Setup the views for Application day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupApplicationDayView(View rootView, int goal, GraphViewDataHolder graphData, ActivityType actType) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, true, actType);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Application week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupApplicationWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Application month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupApplicationMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        addDurationMinMax(rootView, graphData.minMaxMap);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Photo day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupPhotoDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, false, ActivityType.PHOTO);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Photo week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupPhotoWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, ActivityType.PHOTO, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Photo month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupPhotoMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, ActivityType.PHOTO, true);
        // HIGHEST_VALUE must be in the map. The row is skipped when its timestamp is -1.
        addValueWithDate(rootView, R.string.most_nmbr_of_photos_txt, graphData.minMaxMap.get(MinMaxType.HIGHEST_VALUE).value,
                ActivityType.PHOTO, graphData.minMaxMap.get(MinMaxType.HIGHEST_VALUE).timestamp);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Music day detail graphs
     * @param rootView Root View
     * @param goal Goal for current day
     * @param graphData Data for the current day
     */
    public static void setupMusicDayView(View rootView, int goal, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        setUpAverageView(rootView, goal, graphData.progress, true, ActivityType.MUSIC);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Music week detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupMusicWeekView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setup the views for Music month and year detail graphs
     * @param rootView Root View
     * @param graphData Data for the current day
     */
    public static void setupMusicMonthYearView(View rootView, GraphViewDataHolder graphData) {
        clearHeadersAndValues();
        addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Without forceShow, the row is dropped when the value is exactly 0.
     */
    private static void addValue(View rootView, int headerId, float value, ActivityType actType) {
        addValue(rootView, headerId, value, actType, false);
    }

    private static void addValue(View rootView, int headerId, float value,
            ActivityType actType, boolean forceShow) {
        // forceShow keeps a zero row visible, as for a daily average of 0.
        if (forceShow || value != 0.0f) {
            Resources res = rootView.getResources();
            sHeaders.add(res.getString(headerId));
            sValues.add(PresentationHelper.getValueWithUnit(res, value, actType));
        }
    }

    private static void addTime(View rootView, int headerId, float value, boolean forceShow) {
        if (forceShow || value != 0.0f) {
            sHeaders.add(rootView.getResources().getString(headerId));
            sValues.add(TimeUtils.getTimeFormattedStringWithUnit(rootView.getContext(), value));
        }
    }

    private static void addTimeWithDate(View rootView, int headerId, float value, long time) {
        // A timestamp of -1 means no date is known, and the row is left out. The value and the
        // date go on separate lines.
        if (time != -1) {
            sHeaders.add(rootView.getResources().getString(headerId));
            sValues.add(TimeUtils.getTimeFormattedStringWithUnit(rootView.getContext(), value)
                    + " \n" + TimeUtils.getMediumDisplayDateWithYear(time));
        }
    }

    private static void addPaceValue(View rootView, int headerId, String value) {
        if (value != null) {
            sHeaders.add(rootView.getResources().getString(headerId));
            sValues.add(value);
        }
    }

    private static void addValue(View rootView, int headerId, float value, String unit, boolean forceShow) {
        if (forceShow || value != 0.0f) {
            sHeaders.add(rootView.getResources().getString(headerId));
            sValues.add(PresentationHelper.getValueWithUnit(value, unit));
        }
    }

    private static void addDistance(View rootView, float distanceInMeters, boolean imperialUnits) {
        // Distance has no forceShow, so a zero distance gets no row in any view.
        if (distanceInMeters != 0.0f) {
            sHeaders.add(rootView.getResources().getString(R.string.distance_txt));
            sValues.add(PresentationHelper.getDistanceWithUnit(rootView.getResources(),
                    distanceInMeters, imperialUnits));
        }
    }

    private static void addPace(View rootView, float pace, boolean imperialUnits) {
        // A pace of zero or less gets no row. addPaceValue also skips a null formatted string.
        if (pace > 0) {
            addPaceValue(rootView, R.string.avg_pace_txt, PresentationHelper.getPaceWithUnit(pace,
                    imperialUnits));
        }
    }


    private static void addValueWithDate(View rootView, int headerId, float value,
            ActivityType actType, long time) {
        // Same -1 rule as addTimeWithDate. The formatted value and the date are split by a
        // newline.
        if (time != -1) {
            Resources res = rootView.getResources();
            sHeaders.add(res.getString(headerId));
            sValues.add(PresentationHelper.getValueWithUnit(res, value, actType) + "\n"
                    + TimeUtils.getMediumDisplayDateWithYear(time));
        }
    }

    private static void addDurationMinMax(View rootView, Map<MinMaxType, MinMaxObject> minMaxMap) {
        // The longest and shortest rows are added together, and only when the two extremes differ.
        // Both HIGHEST_VALUE and LOWEST_VALUE must be in the map, since their fields are read
        // without a null check.
        if (minMaxMap.get(MinMaxType.HIGHEST_VALUE).value != minMaxMap.get(MinMaxType.LOWEST_VALUE).value) {
            addTimeWithDate(rootView, R.string.longest_duration_txt, minMaxMap.get(MinMaxType.HIGHEST_VALUE).value,
                    minMaxMap.get(MinMaxType.HIGHEST_VALUE).timestamp);
            addTimeWithDate(rootView, R.string.shortest_duration_txt, minMaxMap.get(MinMaxType.LOWEST_VALUE).value,
                    minMaxMap.get(MinMaxType.LOWEST_VALUE).timestamp);
        }
    }
    private static void addStepsMinMax(View rootView, Map<MinMaxType, MinMaxObject> minMaxMap) {
        if (minMaxMap.get(MinMaxType.HIGHEST_VALUE).value != minMaxMap.get(MinMaxType.LOWEST_VALUE).value) {
            addValueWithDate(rootView, R.string.most_daily_steps_txt,
                    minMaxMap.get(MinMaxType.HIGHEST_VALUE).value,
                    ActivityType.STEPS, minMaxMap.get(MinMaxType.HIGHEST_VALUE).timestamp);
            addValueWithDate(rootView, R.string.least_daily_steps_txt,
                    minMaxMap.get(MinMaxType.LOWEST_VALUE).value,
                    ActivityType.STEPS, minMaxMap.get(MinMaxType.LOWEST_VALUE).timestamp);
        }
    }
    private static void addCaloriesMinMax(View rootView, Map<MinMaxType, MinMaxObject> minMaxMap) {
        if (minMaxMap.get(MinMaxType.HIGHEST_VALUE).value != minMaxMap.get(MinMaxType.LOWEST_VALUE).value) {
            addValueWithDate(rootView, R.string.most_daily_calories_txt,
                    minMaxMap.get(MinMaxType.HIGHEST_VALUE).value,
                    ActivityType.CALORIES, minMaxMap.get(MinMaxType.HIGHEST_VALUE).timestamp);
            addValueWithDate(rootView, R.string.least_daily_calories_txt,
                    minMaxMap.get(MinMaxType.LOWEST_VALUE).value,
                    ActivityType.CALORIES, minMaxMap.get(MinMaxType.LOWEST_VALUE).timestamp);
        }
    }
}
