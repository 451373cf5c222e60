/*
 * Builds the chart view for one activity screen from a GraphViewData bundle. createActivityChart
 * first asks needsOldGraphView whether the legacy GraphView must be used, then picks a builder by
 * activity type and view type (0 hourly, 1 and 2 day-of-month, 3 month labels, as getTimeLabel
 * shows). The bar builders fill entries, labels and per-segment colors and then hand them to
 * createBarChartFromDataSet, which adds the shared renderer, axes, goal line and animation. Every
 * builder takes the same Calendar from CalendarCache under one tag and moves it with
 * setTimeInMillis, so it must not be shared across threads while a chart is being built.
 */
package com.velnenor.lifelog.ui.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.model.StressSummary;
import com.velnenor.lifelog.model.chart.ChartData;
import com.velnenor.lifelog.ui.graph.chart.PieChart;
import com.velnenor.lifelog.ui.graph.chart.SleepDayChart;
import com.velnenor.lifelog.ui.graph.chart.SleepWeekChart;
import com.velnenor.lifelog.ui.graph.component.GraphViewData;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.TintUtils;
import com.velnenor.lifelog.utils.ViewUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A helper class for constructing MPAndroidChart charts.
 */
public class ChartFactory {
    /**
     * Used as the extra offsets around the charts and as the x axis label offset of the cumulative
     * day chart.
     */
    private static final int PADDING_DP = 16;

    /**
     * Delay between the chart being measured and the marker appearing on its highest hour.
     */
    private static final long MARKER_DELAY_MS = 600; // ms
    /**
     * Every builder fetches the Calendar under this one key, so they all reuse and overwrite the
     * same instance.
     */
    private static final String CALENDAR_CACHE_TAG = ChartFactory.class.getSimpleName();

    // Handles the extra space around bar charts.
    // 1.1 gives 10% empty space above the highest value.
    private static final float TOP_PADDING_RATIO = 1.1f;
    /**
     * Passed to TintUtils.shadeColor for Saturday and Sunday bars, only in view types 1 and 2.
     */
    private static final float WEEKEND_SHADE = -0.25f;
    /**
     * Converted to pixels by multiplying with the display density, so a density of 2.0 gives a 16
     * px radius.
     */
    private static final float CORNER_RADIUS_DP = 8f;

    // Bar chart animation duration
    private static final int BAR_CHART_ANIMATION_DURATION = 550; // ms

    // width = 0.90f == 90% filled, uses 10% of the space between values for "gap"
    private static final float BAR_WIDTH = 0.90f;

    // Width of the hourly bars in the day line chart
    private static final float BAR_WIDTH_PERCENTAGE = 0.33f;

    /**
     * No instances; all members are static.
     */
    private ChartFactory() {
    }

    /**
     * Returns true when the legacy GraphView must be drawn instead of an MPAndroidChart view.
     * STRESS needs it only for view type 0, the sixteen listed types never do, and any other type
     * always does; for example (1, STRESS) gives false and (0, STRESS) gives true.
     */
    public static boolean needsOldGraphView(int viewType, ActivityType activityType) {
        switch (activityType) {
            case STRESS:
                // Day view still uses the old graph
                return viewType == 0;
            case SLEEP:
            case CALORIES:
            case STEPS:
            case WATCH:
            case BOOKS:
            case WALKING:
            case MUSIC:
            case APP_USAGE:
            case BROWSING:
            case COMMUNICATION:
            case ENTERTAINMENT:
            case GAME:
            case PHOTO:
            case RUNNING:
            case BICYCLE:
            case TRANSPORTATION:
                // All views supported
                return false;
            default:
                // Not supported yet.
                return true;
        }
    }

    /**
     * Creates a graph view for the data provided.
     *
     * @param data The data to visualize.
     */
    public static View createActivityChart(GraphViewData data) {
        boolean useOldView;
        View view;
        Context context = data.mContext;
        ActivityType activityType = data.mActivityType;
        int viewType = data.mViewType;
        // This decision must come first, because the switch below has no branch for STRESS day
        // charts and relies on them having gone to the fallback.
        useOldView = needsOldGraphView(viewType, activityType);

        if (useOldView) {
            // The legacy view gets the raw blocks, view type and primary color instead of a built
            // data set.
            view = createFallbackGraph(data, context, activityType);
        } else {
            switch (activityType) {
                case STEPS:
                case WATCH:
                case BOOKS:
                case MUSIC:
                case APP_USAGE:
                case RUNNING:
                case BICYCLE:
                case WALKING:
                case GAME:
                case PHOTO:
                case BROWSING:
                case COMMUNICATION:
                case ENTERTAINMENT:
                case TRANSPORTATION:
                    // Hourly view shows a running total over the day; every other view type shows
                    // one bar per block.
                    if (viewType == 0) {
                        view = createAdditiveDayLineChart(context, viewType, data);
                    } else {
                        view = createBarChart(context, viewType, data);
                    }
                    break;
                case CALORIES:
                    // All views supported
                    if (viewType == 0) {
                        // Calories split each block into active and passive parts, so they need
                        // their own day and bar builders.
                        view = createCaloriesDayChart(context, data);
                    } else {
                        view = createCaloriesBarChart(context, viewType, data);
                    }
                    break;
                case SLEEP:
                    // All views supported
                    if (viewType == 0) {
                        // Sleep uses custom day and week views built from sleep sessions, and
                        // stacked bars for longer periods.
                        view = createSleepDayChart(context, data);
                    } else if (viewType == 1) {
                        view = createSleepWeekChart(context, data);
                    } else {
                        view = createSleepBarChart(context, viewType, data);
                    }
                    break;
                case STRESS:
                    // View type 0 never reaches here for STRESS, so the pie chart serves view
                    // types 2, 3 and any other non-week value.
                    if (viewType == 1) {
                        view = createStressWeekChart(context, viewType, data);
                    } else {
                        PieChart c = new PieChart(context);
                        view = c;
                        // The pie shows the period's overall stress distribution as percentages.
                        c.setData(buildStressPieChartData(data));
                    }
                    break;
                default:
                    // Not supported yet.
                    view = null;
                    break;
            }
        }
        return view;
    }

    /**
     * The day shown is the one containing the last block's time; with zero blocks the view is
     * returned without a day or sessions set.
     */
    private static View createSleepDayChart(Context context, GraphViewData data) {
        SleepDayChart view;
        view = new SleepDayChart(context);
        int blockCount = data.mGraphData.getBlockCount();
        if (blockCount > 0) {
            // The last block's timestamp marks the end of the period and selects which day the
            // view draws.
            long viewPeriodEnd = data.mGraphData.getBlock(blockCount - 1).getTime();
            view.setCurrentDay(viewPeriodEnd);
            view.setSleepSessions(data.mGraphData.mSleepSessionList);
        }
        return view;
    }

    /**
     * Same as the day chart, but the last block's time selects the week instead.
     */
    private static View createSleepWeekChart(Context context, GraphViewData data) {
        SleepWeekChart view;
        view = new SleepWeekChart(context);
        int blockCount = data.mGraphData.getBlockCount();
        if (blockCount > 0) {
            long viewPeriodEnd = data.mGraphData.getBlock(blockCount - 1).getTime();
            view.setCurrentWeek(viewPeriodEnd);
            view.setSleepSessions(data.mGraphData.mSleepSessionList);
        }
        return view;
    }

    /**
     * Gets resolved colors from color resource ids.
     *
     * @param context The context used for looking up resources.
     * @param args    The color resources.
     * @return The colors represented by the resources.
     */
    private static int[] getColors(Context context, int... args) {
        // Output index matches argument index, which callers rely on when they read colors back by
        // position.
        final int[] colors = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            colors[i] = ContextCompat.getColor(context, args[i]);
        }
        return colors;
    }

    /**
     * Used for combinations needsOldGraphView rejects; the type is passed again so the legacy view
     * can style itself.
     */
    private static View createFallbackGraph(GraphViewData data, Context context, ActivityType type) {
        // Graph doesn't support this combination yet, so use old view.
        GraphView oldView = new GraphView(context);
        oldView.setPhysicalDataDetails(data.mPhysicalData);
        oldView.setGraphViewData(data.mGraphStatsData.mBlocks, data.mViewType,
                type.getPrimaryColor(),
                type);
        return oldView;
    }

    private static BarChart createBarChart(final Context context, int viewType,
                                           GraphViewData data) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG);
        Block[] blocks = data.mGraphStatsData.mBlocks;
        Resources res = context.getResources();

        final ActivityType activityType = data.mActivityType;

        // Weekend shading only applies to the views whose labels are days of the month.
        boolean shadeWeekends = (viewType == 1 || viewType == 2);
        final List<BarEntry> yVals = new ArrayList<>(blocks.length);
        String[] labels = new String[blocks.length];
        int[] colors = new int[blocks.length];
        int color = activityType.getPrimaryColor();
        // One bar per block at x equal to its index, all in the primary color unless it falls on a
        // weekend.
        for (int i = 0; i < blocks.length; i++) {
            final Block block = blocks[i];
            float value = block.getValue();
            yVals.add(new BarEntry(i, value));
            labels[i] = getTimeLabel(res, viewType, calendar, block.getTime());
            colors[i] = color;
            if (shadeWeekends) {
                // The calendar is set to this block's time so DAY_OF_WEEK is read for this block,
                // since the same instance is also handed to getTimeLabel.
                calendar.setTimeInMillis(block.getTime());
                final int day = calendar.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                    colors[i] = TintUtils.shadeColor(colors[i], WEEKEND_SHADE);
                }
            }
        }

        BarDataSet dataSet;
        // create a dataset and give it a type
        dataSet = new BarDataSet(yVals, "");
        // Colors are one per bar here because entries are not stacked.
        ChartFactoryUtils.configureBarDataSet(dataSet, colors);

        return createBarChartFromDataSet(context, dataSet, labels, viewType, data);
    }

    /**
     * Draws the day as a line of the running total with a thin semi-transparent bar for each
     * hour's own value, and pops a marker on the highest hour. The line has one extra leading
     * point at the origin, so entry indices are one ahead of block indices.
     */
    private static View createAdditiveDayLineChart(final Context context, int viewType,
                                                   GraphViewData data) {
        final Block[] blocks = data.mGraphStatsData.mBlocks;
        final Resources res = context.getResources();
        final ActivityType activityType = data.mActivityType;
        final List<Entry> entries = new ArrayList<>(blocks.length + 1);
        final List<BarEntry> entries2 = new ArrayList<>(blocks.length + 1);
        // One label more than blocks, so the axis has labels for hour 0 through hour n; label i is
        // the first block's time plus i hours, e.g. 24 blocks give 25 labels.
        final String[] labels = new String[blocks.length + 1];
        final Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG);
        final long now = System.currentTimeMillis();
        float maxValue = -1f;
        int maxValueIndex = -1;
        boolean trimmedValues = false;
        long firstTime;
        float sum = 0f;

        // Build x axis labels and find first block time
        firstTime = blocks[0].getTime();
        for (int i = 0; i < labels.length; i++) {
            final long time = firstTime + TimeUnit.HOURS.toMillis(i);
            labels[i] = getTimeLabel(res, viewType, calendar, time);
        }

        // Start with a zero index data point to get nice style
        entries.add(new Entry(0f, 0f, new GraphLineChartMarker.DiffData(0f, false)));
        // Block i-1 is plotted at x = i, the end of its hour, because the line holds the total
        // reached by then.
        for (int i = 1; i <= blocks.length; i++) {
            final Block block = blocks[i - 1];
            final float value = block.getValue();
            float x = i;
            long start = block.getTime();
            long end = start + TimeUnit.HOURS.toMillis(1);
            // For the hour that contains now, x moves back to the current instant: 30 minutes into
            // block index 9 gives x = 0.5 + 9 = 9.5. The loop then stops, so future hours are not
            // plotted.
            if (start < now && now < end) {
                x = ((float) (now - start)) / (end - start) + (i - 1);
                trimmedValues = true;
            }
            // The strict comparison keeps the first of equal maxima; starting from -1, any
            // non-negative first value sets maxValueIndex to 1, which indexes entries, not blocks.
            if (value > maxValue) {
                maxValue = value;
                maxValueIndex = i;
            }
            // Cumulative values
            sum += value;
            entries.add(new Entry(x, sum, new GraphLineChartMarker.DiffData(value, false)));
            // The true flag marks bar entries apart from line entries in the DiffData given to the
            // marker.
            entries2.add(new BarEntry(x, value, new GraphLineChartMarker.DiffData(value, true)));

            if (trimmedValues) {
                break;
            }
        }

        // Make sure to the goal value fits into the y axis.
        final int goalValue = data.mGraphData.getGoalValue();

        final CombinedChart chart = ChartFactoryUtils.createDefaultCombinedChart(context);

        // No top offset; the y range padding gives the space above the line instead.
        chart.setExtraOffsets(PADDING_DP, 0, PADDING_DP, PADDING_DP);
        chart.setMarker(new GraphLineChartMarker(context, activityType));

        // The larger of the day total and the goal plus 10%: total 8000 and goal 10000 give 11000.
        float yMax = Math.max(sum, goalValue) * TOP_PADDING_RATIO;

        YAxis leftY = chart.getAxisLeft();
        XAxis x = chart.getXAxis();
        // Half a unit of padding on both ends keeps the first and last bars, centered on whole x
        // values, from being cut off.
        ChartFactoryUtils.configureXAxis(context, x, -0.5f, blocks.length + 0.5f, labels);
        x.setYOffset(PADDING_DP);
        x.setAvoidFirstLastClipping(false);

        ChartFactoryUtils.configureYAxis(context, leftY, 0f, yMax);
        // The goal line is added to the same left axis whose range already covers the goal.
        addGoalLimitLineIfSet(context, leftY, data);

        final int color = activityType.getPrimaryColor();


        final LineDataSet lineDataSet = new LineDataSet(entries, "");
        // The line uses the activity color with white circle fill.
        ChartFactoryUtils.configureLineDataSetForCircles(lineDataSet, color, Color.WHITE);

        // start the drawing animation
        if (data.mClearProgress && sum > 0) {
            chart.animateX(Math.max(300, entries.size() * 20));
        }

        // Hourly bars in a half transparent tint of the activity color
        final BarDataSet dataSet2 = new BarDataSet(entries2, "");
        // Bars are not highlightable, so a tap or the initial highlight always lands on the line.
        dataSet2.setHighlightEnabled(false);
        ChartFactoryUtils.configureBarDataSet(dataSet2, new int[]{
                0x80FFFFFF & color
        });

        final LineData data1 = new LineData(lineDataSet);
        final BarData data2 = new BarData(dataSet2);
        // Width is in x units, so each bar covers a third of its hour's spacing.
        data2.setBarWidth(BAR_WIDTH_PERCENTAGE);

        // Both the line and the bars go into one CombinedData so they share axes and the
        // transformer.
        final CombinedData combinedData = new CombinedData();
        combinedData.setData(data1);
        combinedData.setData(data2);

        chart.setData(combinedData);


        // Dragging is only allowed once the chart has been zoomed.
        chart.setDragEnabled(false);
        chart.setOnChartGestureListener(new ChartFactoryUtils.OnChartGestureAdapter() {
            @Override
            public void onChartGestureStart(MotionEvent me,
                                            ChartTouchListener.ChartGesture lastPerformedGesture) {
                switch (lastPerformedGesture) {
                    case X_ZOOM:
                    case Y_ZOOM:
                        chart.setDragEnabled(true);
                }
            }
        });

        // Highlight the most intense hour once the chart has been measured, using pixel
        // coordinates computed from the measured chart.
        float x1 = entries.get(maxValueIndex).getX();
        float y1 = entries.get(maxValueIndex).getY();
        // A Highlight in a CombinedChart needs both the data set index within LineData and the
        // position of LineData inside CombinedData to find the line entry.
        final int dataSetIdx = data1.getIndexOfDataSet(lineDataSet);
        final int dataIdx = combinedData.getDataIndex(data1);
        // The pixel position needs the measured size and axis transform, so it is computed only
        // after layout.
        ViewUtils.waitForMeasure(chart, new ViewUtils.OnMeasuredCallback() {
            @Override
            public void onMeasured(View view, int width, int height) {
                MPPointD pointD = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(x1, y1);
                float xPx = (float) pointD.x;
                float yPx = (float) pointD.y;
                // The highlight uses the left-axis transform, the same axis the line is plotted
                // against.
                final Highlight highlight = new Highlight(x1, y1, xPx, yPx, dataSetIdx, YAxis.AxisDependency.LEFT);
                highlight.setDataIndex(dataIdx);
                chart.postDelayed(new Runnable() {
                    public void run() {
                        // false means the chart's value-selected listener is not notified by this
                        // automatic highlight.
                        chart.highlightValue(highlight, false);
                    }
                }, MARKER_DELAY_MS);
            }
        });

        // Apply round corned renderer to the combined chart
        float radius = context.getResources().getDisplayMetrics().density * CORNER_RADIUS_DP;
        DataRenderer dataRenderer = chart.getRenderer();
        ChartAnimator animator = chart.getAnimator();
        ViewPortHandler viewPortHandler = chart.getViewPortHandler();
        // Only the bar sub-renderer is swapped for a rounded-top renderer; the line renderer stays
        // as it is, and the list is set back on the combined renderer.
        if (dataRenderer instanceof CombinedChartRenderer) {
            CombinedChartRenderer renderer = (CombinedChartRenderer) dataRenderer;
            List<DataRenderer> subRenderers = renderer.getSubRenderers();
            for (int i = 0, size = subRenderers.size(); i < size; i++) {
                if (subRenderers.get(i) instanceof BarChartRenderer) {
                    subRenderers.set(i, new TopRoundedBarChartRenderer(chart, animator, viewPortHandler, radius));
                }
            }
            renderer.setSubRenderers(subRenderers);
        }

        return chart;
    }


    /**
     * Plots two cumulative filled lines per hour: the passive running total and the total of
     * active plus passive, so the band between them is the active calories. Both lists start with
     * an origin point and stop at the current hour.
     */
    private static View createCaloriesDayChart(Context context, GraphViewData data) {
        final Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG);
        final Block[] blocks = data.mGraphStatsData.mBlocks;
        final Resources res = context.getResources();

        final List<Entry> activeCalories = new ArrayList<>(blocks.length + 1);
        activeCalories.add(new Entry(0f, 0f));

        final List<Entry> passiveCalories = new ArrayList<>(blocks.length + 1);
        passiveCalories.add(new Entry(0f, 0f));

        final String[] labels = new String[blocks.length + 1];
        float sumActive = 0f;
        float sumPassive = 0f;
        // Starts the y maximum at the goal so the goal line always fits, even on a day below it.
        float highestValue = data.mGraphData.getGoalValue();

        // Is the view to be scaled down though we have more data to show?
        final long now = System.currentTimeMillis();
        boolean trimmedValues = false;

        // Fetch first block time and build x axis labels.
        long firstTime = blocks[0].getTime();
        // Labels are always hourly here, whatever the view type, because this builder is only used
        // for view type 0.
        for (int i = 0; i < labels.length; i++) {
            long hourTime = firstTime + TimeUnit.HOURS.toMillis(i);
            labels[i] = getTimeLabel(res, 0, calendar, hourTime);
        }

        for (int i = 1; i <= blocks.length; i++) {
            final Block b = blocks[i - 1];
            // A block's calories count as active and the remainder of its value as passive.
            final float active = b.getCalories();
            final float passive = b.getValue() - active;

            // For short day hours.
            float x = i;
            final long start = b.getTime();
            long end = start + TimeUnit.HOURS.toMillis(1);
            // As in the cumulative chart, the current hour ends at the present instant and the
            // loop stops after it, leaving future hours empty.
            if (start < now && now < end) {
                x = (float) (now - start) / (float) (end - start) + (i - 1);
                // This is the limit, break out of loop.
                trimmedValues = true;
            }

            sumActive += active;
            sumPassive += passive;

            // Block value 120 with 30 active calories adds 90 to the passive total and 120 to the
            // upper line.
            final float value = sumActive + sumPassive;
            highestValue = Math.max(highestValue, value);
            passiveCalories.add(new Entry(x, sumPassive));
            activeCalories.add(new Entry(x, value));

            if (trimmedValues) {
                break;
            }
        }

        // Unlike the other day chart, this one uses a plain LineChart because there are no bars.
        final LineChart chart = ChartFactoryUtils.createDefaultLineChart(context);
        chart.setMarker(new GraphBarChartMarker(context, data.mActivityType));
        chart.setExtraOffsets(PADDING_DP, PADDING_DP / 2, PADDING_DP, PADDING_DP);

        final LineDataSet set2 = new LineDataSet(passiveCalories, "");
        final LineDataSet set1 = new LineDataSet(activeCalories, "");
        // Passive uses the dark variant, active the primary color.
        final int colorPassive = data.mActivityType.getPrimaryDarkColor();
        final int colorActive = data.mActivityType.getPrimaryColor();

        ChartFactoryUtils.configureLineDataSetForFill(set2, colorPassive);
        ChartFactoryUtils.configureLineDataSetForFill(set1, colorActive);

        // Adds 10% headroom above the larger of the goal and the highest cumulative total.
        highestValue *= TOP_PADDING_RATIO;
        ChartFactoryUtils.configureYAxis(context, chart.getAxisLeft(), 0, highestValue);
        // The x range runs from 0 to the block count without half-unit padding, because there are
        // no bars to clip.
        ChartFactoryUtils.configureXAxis(context, chart.getXAxis(), 0, blocks.length, labels);
        addGoalLimitLineIfSet(context, chart.getAxisLeft(), data);

        // set2 comes after set1, so the passive fill is drawn over the total fill and the primary
        // band left above it shows the active part.
        final LineData lineData = new LineData(set1, set2);
        chart.setData(lineData);

        // start the drawing animation
        chart.animateY(Math.max(300, activeCalories.size() * 30));

        return chart;
    }

    /**
     * One stacked bar per block with passive calories at the bottom and active calories on top.
     */
    private static View createCaloriesBarChart(Context context, int viewType, GraphViewData data) {
        final Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG);
        final Resources res = context.getResources();
        final Block[] blocks = data.mGraphStatsData.mBlocks;
        final ActivityType activityType = data.mActivityType;
        boolean shadeWeekends = (viewType == 1 || viewType == 2);

        final List<BarEntry> yVals = new ArrayList<>(blocks.length);
        String[] labels = new String[blocks.length];

        int colorPrimary = activityType.getPrimaryColor();
        int colorDark = activityType.getPrimaryDarkColor();
        // Colors are laid out one per stack segment, so index 2i is block i's passive segment and
        // 2i+1 its active one.
        int[] colors = new int[blocks.length * 2];

        // Fill bar data sets
        for (int i = 0, c = 0; i < blocks.length; i++, c += 2) {
            final Block b = blocks[i];
            labels[i] = getTimeLabel(res, viewType, calendar, b.getTime());
            float value = b.getValue();
            final float active = b.getCalories();
            final float passive = value - active;
            yVals.add(new BarEntry(i, new float[]{passive, active}));
            // View types 2 and 3 color both segments in the primary color, so the split
            // disappears; other views use the dark color for passive.
            if (viewType == 2 || viewType == 3) {
                colors[c] = colorPrimary;
            } else {
                colors[c] = colorDark;
            }
            colors[c + 1] = colorPrimary;

            // color weekend days
            if (shadeWeekends) {
                calendar.setTimeInMillis(b.getTime());
                final int day = calendar.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                    // Both segments of a weekend bar are shaded, keeping the pair's relative tone.
                    colors[c] = TintUtils.shadeColor(colors[c], WEEKEND_SHADE);
                    colors[c + 1] = TintUtils.shadeColor(colors[c + 1], WEEKEND_SHADE);
                }
            }
        }

        // create a dataset and give it a type
        final BarDataSet dataSet = new BarDataSet(yVals, "");
        ChartFactoryUtils.configureBarDataSet(dataSet, colors);

        return createBarChartFromDataSet(context, dataSet, labels, viewType, data);
    }

    /**
     * One stacked bar per block with deep sleep at the bottom, then light sleep, then manual and
     * automatic sleep combined.
     */
    private static View createSleepBarChart(Context context, int viewType, GraphViewData data) {
        final Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG);
        final Resources res = context.getResources();
        final Block[] blocks = data.mGraphStatsData.mBlocks;
        boolean shadeWeekends = (viewType == 1 || viewType == 2);

        final List<BarEntry> yVals = new ArrayList<>(blocks.length);
        String[] labels = new String[blocks.length];

        // Order matters: index 0 deep, 1 light, 2 manual, matching the stack order of each entry.
        int[] sleepColors = getColors(context, R.color.sleep_primary_dark_color,
                R.color.sleep_primary_color, R.color.sleep_manual_color);
        int deepSleepColor = sleepColors[0];
        int lightSleepColor = sleepColors[1];
        int manualSleepColor = sleepColors[2];
        // Three colors per block, one per stack segment, in the same order as the entry's values.
        int[] colors = new int[blocks.length * sleepColors.length];

        // Fill bar data sets
        for (int i = 0, c = 0; i < blocks.length; i++, c += sleepColors.length) {
            final Block b = blocks[i];
            labels[i] = getTimeLabel(res, viewType, calendar, b.getTime());
            // Manual and automatic sleep share one segment and color.
            yVals.add(new BarEntry(i, new float[]{
                    b.getDeepSleep(),
                    b.getLightSleep(),
                    b.getManualSleep() + b.getAutoSleep()
            }));

            colors[c] = deepSleepColor;
            colors[c + 1] = lightSleepColor;
            colors[c + 2] = manualSleepColor;

            // color weekend days
            if (shadeWeekends) {
                calendar.setTimeInMillis(b.getTime());
                final int day = calendar.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                    // Weekend colors are shaded from the base colors, so the result does not
                    // depend on what was written above.
                    colors[c] = TintUtils.shadeColor(deepSleepColor, WEEKEND_SHADE);
                    colors[c + 1] = TintUtils.shadeColor(lightSleepColor, WEEKEND_SHADE);
                    colors[c + 2] = TintUtils.shadeColor(manualSleepColor, WEEKEND_SHADE);
                }
            }
        }

        // create a dataset and give it a type
        final BarDataSet dataSet = new BarDataSet(yVals, "");
        ChartFactoryUtils.configureBarDataSet(dataSet, colors);

        return createBarChartFromDataSet(context, dataSet, labels, viewType, data);
    }

    /**
     * Finishes every bar chart the same way: marker, rounded-top renderer, offsets, axis ranges
     * that include the goal, goal line, optional animation and data.
     */
    private static BarChart createBarChartFromDataSet(Context context, BarDataSet dataSet,
                                                      String[] x, int viewType,
                                                      GraphViewData data) {
        final ActivityType activityType = data.mActivityType;

        BarChart chart = ChartFactoryUtils.createDefaultBarChart(context);
        chart.setMarker(new GraphBarChartMarker(context, activityType));
        // A tap highlights the whole stacked bar rather than one segment.
        chart.setHighlightFullBarEnabled(true);

        float radius;

        // Disable rounding on month view
        if (viewType == 2) {
            // Month view passes -1 to the renderer instead of a pixel radius.
            radius = -1;
        } else {
            radius = context.getResources().getDisplayMetrics().density * CORNER_RADIUS_DP;
        }

        ChartAnimator animator = chart.getAnimator();
        ViewPortHandler viewPortHandler = chart.getViewPortHandler();
        // The custom renderer replaces the chart's default bar renderer.
        chart.setRenderer(new TopRoundedBarChartRenderer(chart, animator, viewPortHandler, radius));


        chart.setExtraOffsets(PADDING_DP, PADDING_DP / 2, PADDING_DP, PADDING_DP);

        // For stacked entries the data set maximum is the tallest stack total; with 9000 and a
        // goal of 10000 the axis tops out at 11000.
        float maxValue = Math.max(dataSet.getYMax(), data.mGraphData.getGoalValue());
        maxValue *= TOP_PADDING_RATIO;

        ChartFactoryUtils.configureXAxis(context, chart.getXAxis(), -1, -1, x);
        ChartFactoryUtils.configureYAxis(context, chart.getAxisLeft(), 0f, maxValue);
        addGoalLimitLineIfSet(context, chart.getAxisLeft(), data);

        // start the drawing animation
        if (data.mClearProgress) {
            chart.animateY(BAR_CHART_ANIMATION_DURATION);
        }

        final BarData d = new BarData(dataSet);
        // Bars fill 90% of each slot, leaving 10% as a gap.
        d.setBarWidth(BAR_WIDTH);

        chart.setData(d);
        return chart;
    }

    /**
     * Four single-value series in the fixed order recovery, low, medium, high, each with its
     * matching color and a percent label, on a scale capped at 100.
     */
    private static ChartData buildStressPieChartData(GraphViewData data) {
        StressSummary summary = StressUtils
                .summarizeStressValues(data.mGraphData);
        //build data
        int[] colors = getColors(data.mContext,
                R.color.stress_intensity_recovery_color, R.color.stress_intensity_low_color,
                R.color.stress_intensity_medium_color, R.color.stress_intensity_high_color);
        float[][] values = new float[][]{
                {summary.mRecoveryStressPercentage},
                {summary.mLowStressPercentage},
                {summary.mMediumStressPercentage},
                {summary.mHighStressPercentage}
        };

        String[][] labels = new String[][]{
                {PresentationHelper.getValueWithUnit(summary.mRecoveryStressPercentage, "%", false)},
                {PresentationHelper.getValueWithUnit(summary.mLowStressPercentage, "%", false)},
                {PresentationHelper.getValueWithUnit(summary.mMediumStressPercentage, "%", false)},
                {PresentationHelper.getValueWithUnit(summary.mHighStressPercentage, "%", false)}
        };


        // The maximum of 100 makes each value a share of the full pie.
        ChartData.Builder builder = ChartData.getBuilder();
        builder.addDataSeries(values[0], labels[0], colors[0])
                .addDataSeries(values[1], labels[1], colors[1])
                .addDataSeries(values[2], labels[2], colors[2])
                .addDataSeries(values[3], labels[3], colors[3])
                .setMaxValue(100f);

        return builder.build();
    }

    /**
     * One stacked bar per block made of the four stress intensity percentages, with in-bar percent
     * text instead of markers or a goal line.
     */
    private static BarChart createStressWeekChart(final Context context, int viewType, GraphViewData data) {
        final Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG);
        // Summaries are indexed by block, so the loop below needs at least blockCount of them.
        final StressSummary[] blockSummaries = StressUtils
                .summarizeStressValuesPerBlock(data.mGraphData);
        final Resources res = context.getResources();

        int[] colors = getColors(data.mContext,
                R.color.stress_intensity_recovery_color, R.color.stress_intensity_low_color,
                R.color.stress_intensity_medium_color, R.color.stress_intensity_high_color);

        // Build values and labels
        int blockCount = data.mGraphData.getBlockCount();
        String[] labels = new String[blockCount];
        List<BarEntry> values = new ArrayList<>(blockCount);
        for (int i = 0; i < blockCount; i++) {
            Block block = data.mGraphData.getBlock(i);
            labels[i] = getTimeLabel(res, viewType, calendar, block.getTime());
            StressSummary summary = blockSummaries[i];
            // Stack order recovery, low, medium, high matches the color array.
            values.add(new BarEntry(i, new float[]{
                    summary.mRecoveryStressPercentage,
                    summary.mLowStressPercentage,
                    summary.mMediumStressPercentage,
                    summary.mHighStressPercentage
                    }));
        }

        // Values are drawn with a semi-transparent black text color.
        final int valueTextColor = ContextCompat.getColor(context, R.color.black_alpha_54);
        BarDataSet set = new BarDataSet(values, "");
        set.setColors(colors);
        set.setDrawValues(true);
        set.setValueTextSize(10f);
        set.setValueTextColor(valueTextColor);
        // Highlighting and markers are both off, so taps show nothing.
        set.setHighlightEnabled(false);
        // Segments under 10 show an empty label; 7.5 shows nothing, while 42.3 is formatted with
        // no decimal places.
        set.setValueFormatter(new PercentFormatter(new DecimalFormat("###")) {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Hide the values of segments below 10%.
                if (value < 10) {
                    return "";
                }
                return super.getFormattedValue(value, entry, dataSetIndex, viewPortHandler);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        BarChart chart = ChartFactoryUtils.createDefaultBarChart(context);
        chart.setDrawMarkers(false);
        // Percentages are drawn inside the segments, not above the bar.
        chart.setDrawValueAboveBar(false);

        //set padding
        chart.setExtraOffsets(PADDING_DP, PADDING_DP / 2, PADDING_DP, PADDING_DP);

        // The y maximum is the tallest stack with no extra headroom.
        final float maxValue = set.getYMax();

        ChartFactoryUtils.configureXAxis(context, chart.getXAxis(), -1, -1, labels);
        ChartFactoryUtils.configureYAxis(context, chart.getAxisLeft(), 0, maxValue);

        final BarData d = new BarData(set);
        d.setBarWidth(BAR_WIDTH);

        chart.setData(d);

        // start the drawing animation
        if (data.mClearProgress) {
            chart.animateY(BAR_CHART_ANIMATION_DURATION);
        }

        return chart;
    }

    /**
     * Adds a goal line only for a positive goal and never in view type 3.
     */
    private static void addGoalLimitLineIfSet(Context context, YAxis leftY, GraphViewData data) {
        int goalValue = data.mGoalValue;
        if (goalValue > 0 && data.mViewType != 3) {
            final ActivityType activityType = data.mActivityType;
            final String goalString;
            // Time-based stats format the goal as a duration, others as a value with the
            // activity's unit.
            if (data.mGraphStatsData.mIsTimeFormat) {
                goalString = TimeUtils.getTimeFormattedStringWithUnit(data.mContext, goalValue);
            } else {
                goalString = PresentationHelper
                        .getValueWithUnit(context.getResources(), goalValue, activityType);
            }
            final LimitLine line = ChartFactoryUtils.createLimitLine(context, goalValue, goalString);
            leftY.addLimitLine(line);
        }
    }

    /**
     * Formats a block time for the axis by view type; any other view type returns null.
     */
    private static String getTimeLabel(Resources res, int viewType, Calendar calendar, long time) {
        String label = null;
        switch (viewType) {
            case 0:
                // hour:00
                label = TimeUtils.getHourWithLeadingZero(calendar, time);
                break;
            case 1:
                // day_of_month
                label = TimeUtils.getDateOfMonthWithLeadingZero(calendar, time);
                break;
            case 2:
                // day_of_month
                label = TimeUtils.getDateOfMonth(calendar, time);
                break;
            case 3:
                // month
                label = TimeUtils.getMonth(res, calendar, time);
                break;
            default:
                break;
        }
        return label;
    }

}
