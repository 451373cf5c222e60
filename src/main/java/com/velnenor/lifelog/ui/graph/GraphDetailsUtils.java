package com.velnenor.lifelog.ui.graph;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TextDirectionalityUtils;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Helper class for setting up the graph details.
 */
public class GraphDetailsUtils {

    /**
     * Ids of sub-views that repeat inside every row layout listed in sLayoutIdList.
     */
    private static final int ID_COLOR = R.id.graph_list_item_color;

    private static final int ID_HEADER = R.id.graph_list_item_header;

    private static final int ID_IMAGE = R.id.graph_list_item_image;

    private static final int ID_VALUE = R.id.graph_list_item_value;

    /**
     * ID list for the details parts.
     */
    private static int[] sLayoutIdList = {
            R.id.graph_detail_1, R.id.graph_detail_2, R.id.graph_detail_3, R.id.graph_detail_4,
            R.id.graph_detail_5, R.id.graph_detail_6
    };

    /**
     * Shared by all setup methods. Each public setup clears these lists, appends rows in display
     * order, then hands them to setupTexts, so sHeaders.get(i) and sValues.get(i) together make up
     * row i.
     */
    private static ArrayList<String> sHeaders = new ArrayList<String>();

    /**
     * Stays the same length as sHeaders because every add method appends to both lists or to
     * neither.
     */
    private static ArrayList<String> sValues = new ArrayList<String>();

    /**
     * Placed between a value and its date in the extreme-value rows.
     */
    private static final String SEPARATOR = "  -  ";

    /**
     * Setter for application details.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param actType the activity type
     * @param viewType current type of graph view
     */
    static void setupApplications(View rootView, int goal, GraphViewDataHolder graphData,
            ActivityType actType, int viewType) {
        // viewType 0 compares progress with the goal, 1 shows the daily average, and 2 and 3 also
        // add the extremes from minMaxMap. Any other value leaves the lists empty, so setupTexts
        // shows no rows.
        clearHeadersAndValues();
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, true, actType);
                break;
            case 1:
                // Unlike viewType 2 and 3, this shows no extremes.
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);

                break;
            case 2:
            case 3:
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
                addDurationMinMax(rootView, graphData.minMaxMap);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Sets up the body effort summary by dividing the data into
     * high/medium/low/recovery.
     * @param rootView the root view for the details
     * @param healthy the percentage that the user has spent with high body
     *        effort
     * @param fitness the percentage that the user has spent with medium body
     *        effort
     * @param performance the percentage that the user has spent with low body
     *        effort
     * @param recovery the percentage that the user has spent in recovery
     */
    static void setupBodyEffort(View rootView, int healthy, int fitness, int performance,
            int recovery) {
        clearHeadersAndValues();
        // When all four values are zero, nothing is changed: not the generic header, the
        // explanation or any row.
        if ((healthy + fitness + performance + recovery) > 0) {
            TextView summaryHeader = (TextView) rootView.findViewById(R.id.generic_header);
            summaryHeader.setVisibility(View.VISIBLE);
            summaryHeader.setText(rootView.getResources()
                    .getString(R.string.effort_daily_summary));
            setupExplanation(rootView, R.string.effort_daily_summary_explanation);
            // healthy goes to the high row, fitness to medium and performance to low, shown in
            // that order.
            addValueWithExplanation(rootView, R.string.effort_high_text,
                    R.string.bodyeffort_high_explanation,
                    healthy, "%");

            addValueWithExplanation(rootView, R.string.effort_medium_text,
                    R.string.bodyeffort_medium_explanation,
                    fitness, "%");

            addValueWithExplanation(rootView, R.string.effort_low_text,
                    R.string.bodyeffort_low_explanation,
                    performance, "%");

            addValueWithExplanation(rootView, R.string.effort_recovery_text,
                    R.string.bodyeffort_recovery_explanation,
                    recovery, "%");

            setupTexts(rootView, sHeaders, sValues);
        }
    }

    /**
     * Setter for calorie details.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param actType the activity type
     * @param viewType current type of graph view
     */
    static void setupCalories(View rootView, int goal, GraphViewDataHolder graphData,
            ActivityType actType, int viewType) {
        clearHeadersAndValues();
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, false, actType);
                addValue(rootView, R.string.active_calories_txt, graphData.calories, actType, true);
                // Passive calories are progress minus active calories. showZero is true, so a zero
                // or negative result still gets a row.
                addValue(rootView, R.string.passive_calories_txt, graphData.progress -
                        graphData.calories, actType, true);
                // Runs after all rows are added so that headers.size() counts them.
                setupCalorieDrawables(rootView, sHeaders);
                break;
            case 1:
                addValue(rootView, R.string.avg_calories_txt, graphData.averageValue, actType, true);
                addValue(rootView, R.string.active_calories_txt, graphData.calories, actType, true);
                addValue(rootView, R.string.passive_calories_txt, graphData.progress -
                        graphData.calories, actType, true);
                setupCalorieDrawables(rootView, sHeaders);
                break;
            case 2:
            case 3:
                addValue(rootView, R.string.avg_calories_txt, graphData.averageValue, actType, true);
                addValue(rootView, R.string.active_calories_txt, graphData.calories, actType, true);
                addValue(rootView, R.string.passive_calories_txt, graphData.progress -
                        graphData.calories, actType, true);
                addCaloriesMinMax(rootView, graphData.minMaxMap);
                setupCalorieDrawables(rootView, sHeaders);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for heart rate details.
     * 
     * @param rootView the root view for the details
     * @param pulseMin the minimum pulse for this day
     * @param pulseMax the maximum pulse for this day
     * @param pulseAvg the average pulse for this day
     */
    static void setupHeartRate(View rootView, int pulseMin, int pulseMax, int pulseAvg) {
        clearHeadersAndValues();
        // Row index for the icon. It only advances when a row was actually added, so skipped
        // pulses leave no gaps. With pulseMax at 0, the average icon goes on row 0.
        int headerCounter = 0;
        // Rows are added in the order max, average, min. A value of zero or below adds no row.
        if (pulseMax > 0) {
            addValue(rootView, R.string.max_pulse_txt, pulseMax,
                    ActivityType.HEARTRATE);
            addDrawable(rootView, headerCounter, R.drawable.ic_list_pulse_high);
            headerCounter++;
        }
        if (pulseAvg > 0) {
            addValue(rootView, R.string.avg_pulse_txt, pulseAvg,
                    ActivityType.HEARTRATE);
            addDrawable(rootView, headerCounter, R.drawable.ic_list_pulse_average);
            headerCounter++;
        }
        if (pulseMin > 0) {
            addValue(rootView, R.string.min_pulse_txt, pulseMin,
                    ActivityType.HEARTRATE);
            addDrawable(rootView, headerCounter, R.drawable.ic_list_pulse_low);
        }

        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for music details.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param actType the activity type
     * @param viewType current type of graph view
     */
    static void setupMusic(View rootView, int goal, GraphViewDataHolder graphData,
            ActivityType actType, int viewType) {
        clearHeadersAndValues();
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, true, actType);
                break;
            case 1:
            case 2:
            case 3:
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for photos details.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param actType the activity type
     * @param viewType current type of graph view
     */
    static void setupPhotos(View rootView, int goal, GraphViewDataHolder graphData,
            ActivityType actType, int viewType) {
        clearHeadersAndValues();
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, false, actType);
                break;
            case 1:
                addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, actType, true);
                break;
            case 2:
            case 3:
                addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, actType, true);
                // Needs a HIGHEST_VALUE entry in minMaxMap. The row is left out when its timestamp
                // is -1.
                addValueWithDate(rootView, R.string.most_nmbr_of_photos_txt,
                        graphData.minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value,
                        actType, graphData.minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for running details.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param viewType current type of graph view
     */
    static void setupRunning(View rootView, int goal, GraphViewDataHolder graphData, int viewType) {
        clearHeadersAndValues();
        // Read once and used for both distance and pace.
        boolean showInImperial = SharedPreferencesHelper.isImperialUnitsSetting(
                rootView.getContext());
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, true,
                        ActivityType.RUNNING);
                // The CALORIES type is used so the value takes the calorie unit, not the running
                // one.
                addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);
                addDistance(rootView, graphData.distance, showInImperial);
                addPace(rootView, graphData.pace, showInImperial);
                break;
            case 1:
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
                addDistance(rootView, graphData.distance, showInImperial);
                addPace(rootView, graphData.pace, showInImperial);
                addValue(rootView, R.string.calories_txt,
                        graphData.calories, ActivityType.CALORIES);
                break;
            case 2:
            case 3:
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
                addDistance(rootView, graphData.distance, showInImperial);
                addPace(rootView, graphData.pace, showInImperial);
                addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);
                // Needs a HIGHEST_VALUE entry in minMaxMap. The row is left out when its timestamp
                // is -1.
                addTimeWithDate(rootView, R.string.longest_duration_txt,
                        graphData.minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value,
                        graphData.minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for stairs details.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param viewType current type of graph view
     */
    static void setupStairs(View rootView, int goal, GraphViewDataHolder graphData, int viewType) {
        clearHeadersAndValues();
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, false,
                        ActivityType.STAIRS);
                // showZero is true, so zero calories still get a row.
                addValue(rootView, R.string.calories_txt, graphData.calories,
                        ActivityType.CALORIES, true);
                break;
            case 1:
            case 2:
            case 3:
                // The STAIRS type is used for the unit even though there is no actType parameter.
                addValue(rootView, R.string.daily_avg_txt, graphData.averageValue,
                        ActivityType.STAIRS, true);
                addValue(rootView, R.string.calories_txt, graphData.calories,
                        ActivityType.CALORIES, true);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for step details.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param actType the activity type
     * @param viewType current type of graph view
     */
    static void setupSteps(View rootView, int goal, GraphViewDataHolder graphData,
            ActivityType actType, int viewType) {
        clearHeadersAndValues();
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, false, actType);
                break;
            case 1:
                addValue(rootView, R.string.daily_avg_txt, graphData.averageValue, actType,
                        true);
                break;
            case 2:
            case 3:
                addValue(rootView, R.string.daily_avg_txt, graphData.averageValue,
                        actType, true);
                addStepsMinMax(rootView, graphData.minMaxMap);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for sleeping details.
     * 
     * @param rootView the root view for the details.
     * @param goal the goal for this day.
     * @param total total sleep.
     * @param light light sleep.
     * @param deep deep sleep.
     * @param awakeTime the time the user was awake during night.
     */
    static void setupSleepingDayView(View rootView, int goal, float total, int light, int deep,
            int awakeTime) {
        clearHeadersAndValues();
        // Sleep total is passed as progress, so the goal row comes first and the sleep colours
        // start at row 1.
        setUpAverageView(rootView, goal, total, true, ActivityType.SLEEP);
        addSleep(rootView, light, deep, awakeTime);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for sleeping details in week view.
     * 
     * @param rootView the root view for the details
     * @param daily the average sleep time
     * @param light light sleep
     * @param deep deep sleep
     * @param awakeTime the time the user was awake
     */
    static void setupSleepingWeekView(View rootView, int daily, int light, int deep,
            int awakeTime) {
        clearHeadersAndValues();
        // The week view shows deep and light sleep as percentages, unlike the durations in the day
        // view.
        addTime(rootView, R.string.avg_sleep_time_txt, daily, true);
        addSleepPercentage(rootView, light, deep, awakeTime);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for sleeping details in month/year view.
     * 
     * @param rootView the root view for the details
     * @param graphData average value and min/max data
     * @param light light sleep
     * @param deep deep sleep
     * @param awakeTime the time the user was awake
     */
    static void setupSleepingMonthYearView(View rootView, GraphViewDataHolder graphData,
            int light, int deep, int awakeTime) {
        clearHeadersAndValues();
        // Sleep extremes come after the split, which can take the count up to six rows.
        addTime(rootView, R.string.avg_sleep_time_txt, graphData.averageValue, true);
        addSleepPercentage(rootView, light, deep, awakeTime);
        addDurationMinMax(rootView, graphData.minMaxMap);
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for time details for activity graphs.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param actType the activity type
     * @param viewType current type of graph view
     */
    static void setupTimeDetails(View rootView, int goal, GraphViewDataHolder graphData,
            ActivityType actType, int viewType) {
        clearHeadersAndValues();
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, true, actType);
                break;
            case 1:
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);

                break;
            case 2:
            case 3:
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
                addDurationMinMax(rootView, graphData.minMaxMap);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Setter for walking details.
     * 
     * @param rootView the root view for the details
     * @param goal the goal for this day
     * @param graphData progress, calories and pace
     * @param viewType current type of graph view
     */
    static void setupWalkingView(View rootView, int goal, GraphViewDataHolder graphData,
            int viewType) {
        clearHeadersAndValues();
        switch (viewType) {
            case 0:
                setUpAverageView(rootView, goal, graphData.progress, true,
                        ActivityType.WALKING);
                // The unit setting is read again for each distance row.
                addDistance(rootView, graphData.distance, SharedPreferencesHelper
                        .isImperialUnitsSetting(rootView.getContext()));
                addValue(rootView, R.string.calories_txt, graphData.calories,
                        ActivityType.CALORIES);
                break;
            case 1:
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
                addDistance(rootView, graphData.distance, SharedPreferencesHelper
                        .isImperialUnitsSetting(rootView.getContext()));
                addValue(rootView, R.string.calories_txt,
                        graphData.calories, ActivityType.CALORIES);
                break;
            case 2:
            case 3:
                addTime(rootView, R.string.daily_avg_txt, graphData.averageValue, true);
                addDistance(rootView, graphData.distance, SharedPreferencesHelper
                        .isImperialUnitsSetting(rootView.getContext()));
                addValue(rootView, R.string.calories_txt, graphData.calories, ActivityType.CALORIES);
                addDurationMinMax(rootView, graphData.minMaxMap);
                break;
            default:
                break;
        }
        setupTexts(rootView, sHeaders, sValues);
    }

    /**
     * Must run first in every public setup, or rows from the previous call would still be in the
     * static lists.
     */
    private static void clearHeadersAndValues() {
        sHeaders.clear();
        sValues.clear();
    }

    /**
     * Updates the details part with all accumulated data for descriptions and their
     * corresponding values.
     * 
     * @param v the root view for the details
     * @param header the header text
     * @param value the available data
     */
    private static void setupTexts(View v, ArrayList<String> header, ArrayList<String> value) {
        // Does nothing when the two lists differ in length, the view is null, or there are more
        // rows than the six ids in sLayoutIdList. A month/year sleep view with awake time and
        // distinct extremes fills exactly six rows: average, deep, light, awake, longest and
        // shortest.
        if (header.size() != value.size() || v == null || header.size() > sLayoutIdList.length) {
            return;
        }
        // Only turns rows on. Rows past header.size() are left in whatever state they already had.
        for (int i = 0; i < header.size(); i++) {
            View id = v.findViewById(sLayoutIdList[i]);
            id.setVisibility(View.VISIBLE);

            TextView headerView = (TextView) id.findViewById(ID_HEADER);
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(header.get(i));

            TextView valueView = (TextView) id.findViewById(ID_VALUE);
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(value.get(i));
        }
    }

    /**
     * Shows the explanation text in the shared generic explanation view.
     */
    private static void setupExplanation(View rootView, int explanationResource) {
        TextView explanation = (TextView) rootView.findViewById(R.id.generic_explanation);
        explanation.setVisibility(View.VISIBLE);
        explanation.setText(explanationResource);
    }

    /**
     * Fill colours for the active and passive calorie rows, in that order.
     */
    private static final int[] CALORIE_COLORS = {
            0xffed523d, 0xffa63c2d
    };

    private static void setupCalorieDrawables(View v, ArrayList<String> headers) {
        if (v != null) {
            if (headers.size() <= sLayoutIdList.length) {
                // Starts at row 1 because row 0 always holds the goal or average line. Rows 1 and
                // 2 are active and passive calories and get CALORIE_COLORS[0] and [1]. With five
                // rows (average, active, passive, most, least), i still stops at 2, so the min/max
                // rows get no colour.
                for (int i = 1; i < headers.size() && i <= CALORIE_COLORS.length; i++) {
                    View view = getDetailPart(v, i, ID_COLOR);
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(CALORIE_COLORS[i - 1]);
                }
            } else {
                for (int i = 1; i < headers.size(); i++) {
                    getDetailPart(v, i, ID_COLOR).setVisibility(View.GONE);
                }
            }
        }
    }

    private static void setUpAverageView(View rootView, int goal, float progress,
            boolean showInFormattedTime, ActivityType actType) {
        final boolean isRTLLayout = TextDirectionalityUtils.isRTL();
        Resources resources = rootView.getResources();
        // The int goal is compared with the float progress. Equal values take the above-goal
        // branch and show a difference of 0. For goal 10000 and progress 7500.4, diff is
        // Math.round(2499.6) = 2500, and the value is passed on as -2500.
        if (goal > progress) {
            sHeaders.add(resources.getString(R.string.below_goal_txt));
            int diff = Math.round(goal - progress);
            if (showInFormattedTime) {
                // In RTL layouts the minus sign goes between the formatted time and its unit, not
                // in front of the whole string.
                if (isRTLLayout) {
                    sValues.add(TimeUtils.getTimeFormattedString(rootView.getContext(), diff)
                            + "- " + TimeUtils.getTimeUnit(rootView.getContext(), diff));
                } else {
                    sValues.add("-"
                            + TimeUtils.getTimeFormattedStringWithUnit(rootView.getContext(), diff));
                }
            } else {
                sValues.add(PresentationHelper.getValueWithUnit(resources, -diff, actType));
            }
        } else {
            sHeaders.add(resources.getString(R.string.above_goal_txt));
            int diff = Math.round(progress - goal);
            if (showInFormattedTime) {
                sValues.add(TimeUtils.getTimeFormattedStringWithUnit(rootView.getContext(), diff));
            } else {
                sValues.add(PresentationHelper.getValueWithUnit(resources, diff, actType));
            }
        }
    }

    private static void addSleep(View rootView, int light, int deep, int awakeTime) {
        // Nothing is added when all three are zero. Once any of them is positive, the deep and
        // light rows are shown even if one of them is zero.
        int total = (deep + light + awakeTime);
        if (total > 0) {
            // Deep Sleep
            addTime(rootView, R.string.deep_sleep_txt, deep, true);
            // sHeaders.size() - 1 is the row just added, so the colour lands on it. This depends
            // on the addTime above always adding a row, because showEvenIf0 is true.
            addColorDrawable(rootView, sHeaders.size() - 1, 0xff52508f);

            // Light Sleep
            addTime(rootView, R.string.light_sleep_txt, light, true);
            addColorDrawable(rootView, sHeaders.size() - 1, 0xff7572cc);

            // Awake time
            if (awakeTime > 0) {
                addTime(rootView, R.string.awake_txt, awakeTime, true);
                addColorDrawable(rootView, sHeaders.size() - 1, 0xffb5b5b5);
            }
        }
    }

    private static void addSleepPercentage(View rootView, int light, int deep, int awakeTime) {
        int total = (deep + light + awakeTime);
        if (total > 0) {
            // Deep Sleep
            int percentage = Math.round((deep * 100f) / (deep + light));
            addValue(rootView, R.string.deep_sleep_txt, percentage, "%", true);
            // Uses the same colours as addSleep, so the rows look alike in the day and week views.
            addColorDrawable(rootView, sHeaders.size() - 1, 0xff52508f);

            // Light Sleep
            addValue(rootView, R.string.light_sleep_txt, 100 - percentage, "%", true);
            addColorDrawable(rootView, sHeaders.size() - 1, 0xff7572cc);

            // Awake time
            if (awakeTime > 0) {
                addTime(rootView, R.string.awake_txt, awakeTime, true);
                addColorDrawable(rootView, sHeaders.size() - 1, 0xffb5b5b5);
            }
        }
    }

    /**
     * Fills the colour marker of the given row and makes it visible.
     */
    private static void addColorDrawable(View rootView, int position, int color) {
        View view = getDetailPart(rootView, position, ID_COLOR);
        view.setVisibility(View.VISIBLE);
        view.setBackgroundColor(color);
    }

    /**
     * Sets the icon as the background of the row's image view and makes it visible.
     */
    private static void addDrawable(View rootView, int position, int drawableId) {
        View view = getDetailPart(rootView, position, ID_IMAGE);
        view.setVisibility(View.VISIBLE);
        view.setBackgroundResource(drawableId);
    }

    /**
     * position must be below sLayoutIdList.length (six). part is one of the ID_ sub-view ids
     * inside that row.
     */
    private static View getDetailPart(View rootView, int position, int part) {
        View view = rootView.findViewById(sLayoutIdList[position]);
        view = view.findViewById(part);
        return view;
    }

    private static void addValue(View rootView, int header, float value, ActivityType actType) {
        addValue(rootView, header, value, actType, false);
    }

    private static void addValue(View rootView, int header, float value, ActivityType actType,
            boolean showZero) {
        // With showZero false, only an exact zero is skipped; negative values are still shown.
        if (showZero || value != 0) {
            Resources res = rootView.getResources();
            sHeaders.add(res.getString(header));
            sValues.add(PresentationHelper.getValueWithUnit(res, value, actType));
        }
    }

    private static void addTime(View rootView, int header, float value, boolean showEvenIf0) {
        if (showEvenIf0 || value != 0) {
            sHeaders.add(rootView.getResources().getString(header));
            sValues.add(TimeUtils.getTimeFormattedStringWithUnit(rootView.getContext(), value));
        }
    }

    private static void addTimeWithDate(View rootView, int header, float value, long timeStamp) {
        // A timestamp of -1 drops the whole row, not just the date.
        if (timeStamp != -1) {
            sHeaders.add(rootView.getResources().getString(header));
            sValues.add(TimeUtils.getTimeFormattedStringWithUnit(rootView.getContext(), value)
                    + SEPARATOR
                    + TimeUtils.getMediumDisplayDateWithYear(timeStamp));
        }
    }

    private static void addPaceValue(View rootView, int header, String paceWithUnit) {
        // Both header and value are skipped on null so the two lists keep the same length.
        if (paceWithUnit != null) {
            sHeaders.add(rootView.getResources().getString(header));
            sValues.add(paceWithUnit);
        }
    }

    private static void addValue(View rootView, int header, float value, String unit,
            boolean showEvenIf0) {
        if (showEvenIf0 || value != 0) {
            sHeaders.add(rootView.getResources().getString(header));
            sValues.add(PresentationHelper.getValueWithUnit(value, unit));
        }
    }

    /**
     * Preparing text for distance information.
     * 
     * @param rootView the root view for the details
     * @param metricDistance the distance calculated during the activity
     * @param inMile true is setting for distance presentation is set to mile
     */
    private static void addDistance(View rootView, float metricDistance, boolean inMile) {
        // Only an exact zero hides the row.
        if (metricDistance != 0) {
            sHeaders.add(rootView.getResources().getString(R.string.distance_txt));
            sValues.add(PresentationHelper.getDistanceWithUnit(rootView.getResources(),
                    metricDistance, inMile));
        }
    }

    /**
     * Preparing text for pace information.
     * 
     * @param rootView the root view for the details
     * @param metricPace the pace calculated during the activity
     * @param inMile true is setting for pace presentation is set to mile
     */
    private static void addPace(View rootView, float metricPace, boolean inMile) {
        // A zero or negative pace adds no row, and neither does a null string from
        // getPaceWithUnit.
        if (metricPace > 0) {
            addPaceValue(rootView, R.string.avg_pace_txt,
                    PresentationHelper.getPaceWithUnit(rootView.getResources(), metricPace, inMile));
        }
    }

    private static void addValueWithDate(View rootView, int header, float value,
            ActivityType actType, long timeStamp) {
        // A timestamp of -1 drops the whole row, not just the date.
        if (timeStamp != -1) {
            Resources res = rootView.getResources();
            sHeaders.add(res.getString(header));
            sValues.add(PresentationHelper.getValueWithUnit(res, value, actType) + SEPARATOR
                    + TimeUtils.getMediumDisplayDateWithYear(timeStamp));
        }
    }

    /**
     * The roles are swapped here. The header slot holds the number with its unit, a space and then
     * the label, and the value slot holds the explanation text.
     */
    private static void addValueWithExplanation(View rootView, int header, int explanation,
            float value, String unit) {
        Resources res = rootView.getResources();
        sHeaders.add(PresentationHelper.getValueWithUnit(value, unit) + " "
                + res.getString(header));
        sValues.add(res.getString(explanation));
    }

    private static void addDurationMinMax(View rootView,
            Map<GraphData.MinMaxType, GraphData.MinMaxObject> minMaxMap) {
        // Both rows are skipped when highest equals lowest, for example when every period had the
        // same value. Both the HIGHEST_VALUE and LOWEST_VALUE entries must be present, or
        // get(...).value throws a NullPointerException.
        if (minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value != minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value) {
            addTimeWithDate(rootView, R.string.longest_duration_txt,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
            addTimeWithDate(rootView, R.string.shortest_duration_txt,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).timestamp);
        }
    }

    private static void addStepsMinMax(View rootView, Map<GraphData.MinMaxType, GraphData.MinMaxObject> minMaxMap) {
        // Same rule as addDurationMinMax, with step counts instead of durations.
        if (minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value != minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value) {
            addValueWithDate(rootView, R.string.most_daily_steps_txt,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value,
                    ActivityType.STEPS, minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
            addValueWithDate(rootView, R.string.least_daily_steps_txt,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value,
                    ActivityType.STEPS, minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).timestamp);
        }
    }

    private static void addCaloriesMinMax(View rootView, Map<GraphData.MinMaxType, GraphData.MinMaxObject> minMaxMap) {
        // Same rule as addDurationMinMax, with calories instead of durations.
        if (minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value != minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value) {
            addValueWithDate(rootView, R.string.most_daily_calories_txt,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).value, ActivityType.CALORIES,
                    minMaxMap.get(GraphData.MinMaxType.HIGHEST_VALUE).timestamp);
            addValueWithDate(rootView, R.string.least_daily_calories_txt,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).value, ActivityType.CALORIES,
                    minMaxMap.get(GraphData.MinMaxType.LOWEST_VALUE).timestamp);
        }
    }
}
