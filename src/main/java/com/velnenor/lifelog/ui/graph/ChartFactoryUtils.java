package com.velnenor.lifelog.ui.graph;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.velnenor.lifelog.R;

/**
 * Util functions and default components for MPAndroidCharts.
 */
public class ChartFactoryUtils {

    private static final int TEXT_SIZE_DP = 10;
    private static final int HIGHLIGHT_COLOR = 0xff000000;
    /**
     * 138 of 255 is about 54 percent opacity for the highlighted bar.
     */
    private static final int HIGHLIGHT_ALPHA = 138;
    private static final int GRID_LINE_COUNT = 6;
    private static final float LIMIT_LINE_DASH_LEN = 5.0f;
    private static final float LINE_DATA_SET_WIDTH_DP = 1.5f;
    private static final float LIMIT_LINE_WIDTH_DP = 0.5f;
    private static final String AXIS_FONT_FAMILY = "sans-serif-light";
    private static final float CIRCLE_RADIUS_DP = 3f;
    private static final float HOLE_RADIUS_DP = 1.25f;

    private ChartFactoryUtils() {
    }

    /**
     * Creates a charts.LineChart configured with default settings for
     * the library and this application.
     *
     * @param context the Context
     * @return a LineChart
     */
    public static LineChart createDefaultLineChart(Context context) {
        LineChart lineChart = new LineChart(context);
        commonBarLineChartSetup(lineChart);
        return lineChart;
    }

    /**
     * Creates a charts.CombinedChart configured with default settings for
     * the library and this application.
     *
     * @param context the Context
     * @return a CombinedChart
     */
    public static CombinedChart createDefaultCombinedChart(Context context) {
        CombinedChart combinedChart = new CombinedChart(context);
        commonBarLineChartSetup(combinedChart);
        // Must follow commonBarLineChartSetup, which turns Y scaling off for every chart.
        combinedChart.setScaleYEnabled(true);
        return combinedChart;
    }

    /**
     * Creates a charts.BarChart configured with default settings for
     * the library and this application.
     *
     * @param context the Context
     * @return a BarChart
     */
    public static BarChart createDefaultBarChart(Context context) {
        BarChart barChart = new BarChart(context);
        commonBarLineChartSetup(barChart);
        // Pads the x range so the first and last bars are not cut in half.
        barChart.setFitBars(true);
        return barChart;
    }

    /**
     * Creates a graph.components.LimitLine and sets some application default values.
     *
     * @param context the Context
     * @param limit the limit value
     * @param label the label text
     * @return a LimitLine
     */
    public static LimitLine createLimitLine(Context context, float limit, String label) {

        LimitLine limitLine = new LimitLine(limit, label);
        limitLine.setLineWidth(LIMIT_LINE_WIDTH_DP);
        limitLine.setTextSize(TEXT_SIZE_DP);
        limitLine.setLineColor(getColor(context, Component.LIMIT_LINE));
        limitLine.setTextColor(getColor(context, Component.TEXT));
        limitLine.setTypeface(Typeface.create(AXIS_FONT_FAMILY, Typeface.NORMAL));
        // Dash of 5, gap of 5, phase of 5.
        limitLine.enableDashedLine(LIMIT_LINE_DASH_LEN, LIMIT_LINE_DASH_LEN, LIMIT_LINE_DASH_LEN);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);

        return limitLine;
    }

    /**
     * Set values to the dataset so that it represents bars above the graph base.
     *
     * @param dataSet the BarDataSet to configure
     * @param colors the colors that represent the bars
     */
    public static void configureBarDataSet(BarDataSet dataSet, int[] colors) {
        dataSet.setColors(colors);
        dataSet.setHighLightColor(HIGHLIGHT_COLOR);
        dataSet.setHighLightAlpha(HIGHLIGHT_ALPHA);
        dataSet.setDrawValues(false);
    }

    /**
     * Set values for this LineDataSet representing a line that fills the graph below
     * the line.
     *
     * @param dataSet the LineDataSet to configure
     * @param color the color to be used for line and fill
     */
    public static void configureLineDataSetForFill(LineDataSet dataSet, int color) {
        // The shared setup runs first so the fill settings below override anything it sets.
        configureLineDataSet(dataSet, color);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(color);
        // 255 makes the fill fully opaque, in the same color as the line.
        dataSet.setFillAlpha(255);
        dataSet.setDrawCircles(false);
        dataSet.setDrawCircleHole(false);
    }

    /**
     * Set values for this LineDataSet representing a line with marker circles.
     *
     * @param dataSet the LineDataSet to configure
     * @param circleColor color to represent the circle
     * @param hole a color that fills the middle of circle markers
     */
    public static void configureLineDataSetForCircles(LineDataSet dataSet,
                                                      int circleColor,
                                                      int hole) {
        configureLineDataSet(dataSet, circleColor);
        dataSet.setDrawCircles(true);
        dataSet.setCircleColor(circleColor);
        dataSet.setCircleRadius(CIRCLE_RADIUS_DP);
        dataSet.setDrawCircleHole(true);
        dataSet.setCircleColorHole(hole);
        dataSet.setCircleHoleRadius(HOLE_RADIUS_DP);
        // configureLineDataSet turned all highlight indicators off. This must come after it, so
        // that only the vertical one comes back.
        dataSet.setDrawVerticalHighlightIndicator(true);
    }

    /**
     * Configures the YAxis
     *
     * @param context the Context
     * @param yAxis the YAxis to configure
     * @param yMin the minimum value of the axis, use a negative number to use chart auto range
     * @param yMax the maximum value of the axis, use a negative number to use chart auto range
     */
    public static void configureYAxis(final Context context,
                                      final YAxis yAxis,
                                      float yMin,
                                      float yMax) {
        yAxis.setDrawLabels(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setDrawZeroLine(true);
        yAxis.setDrawTopYLabelEntry(true);

        int gridColor = getColor(context, Component.GRID);
        yAxis.setGridColor(gridColor);
        yAxis.setZeroLineColor(gridColor);

        // Forcing the count gives exactly six evenly spaced values between the bounds. They place
        // the six grid lines, even though the labels stay hidden.
        yAxis.setLabelCount(GRID_LINE_COUNT, true);
        // Zero is applied as a bound here, and only negatives leave the range automatic.
        // configureXAxis ignores 0 instead.
        if (yMin >= 0) {
            yAxis.setAxisMinimum(yMin);
        }
        if (yMax >= 0) {
            yAxis.setAxisMaximum(yMax);
        }
    }

    /**
     * Configures the XAxis and sets a ValueFormatter that reads values from a String array.
     *
     * @param context the Context
     * @param xAxis the XAxis to configure
     * @param minimumEntries the min x value, only applied if positive
     * @param xMax the max x value, only applied if positive
     * @param labels An array representing x labels. 0 is first and n - 1  is last
     */
    public static void configureXAxis(final Context context,
                                      XAxis xAxis,
                                      float minimumEntries,
                                      float xMax,
                                      final String[] labels) {
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // Only values above 0 apply. 0 or less leaves the library's automatic bound.
        if (minimumEntries > 0) {
            xAxis.setAxisMinimum(minimumEntries);
        }
        if (xMax > 0) {
            xAxis.setAxisMaximum(xMax);
        }
        // A granularity of 1 keeps labels on whole values, so each one maps to a single array
        // entry.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(getColor(context, Component.TEXT));
        xAxis.setTypeface(Typeface.create(AXIS_FONT_FAMILY, Typeface.NORMAL));

        IAxisValueFormatter xAxisFormatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                String label;
                // This check keeps the rounded index inside the array. With 3 labels, 1.6 shows
                // labels[2], while 2.4 is above 2 and shows "". An empty array always gives "".
                if (value < 0 || value > labels.length - 1) {
                    label = "";
                } else {
                    label = labels[Math.round(value)];
                    // Null entries show as blank labels.
                    if (label == null) {
                        label = "";
                    }
                }
                return label;
            }
        };

        xAxis.setValueFormatter(xAxisFormatter);
    }

    /** A class that can be used as a dummy for OnChartGestureListener */
    public static class OnChartGestureAdapter implements OnChartGestureListener {

        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

        @Override
        public void onChartLongPressed(MotionEvent me) {}

        @Override
        public void onChartDoubleTapped(MotionEvent me) {}

        @Override
        public void onChartSingleTapped(MotionEvent me) {}

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {}
    }

    /**
     * Both public LineDataSet configurers call this first, then override parts of it.
     */
    private static void configureLineDataSet(LineDataSet dataSet, int color) {
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setColor(color);
        dataSet.setLineWidth(LINE_DATA_SET_WIDTH_DP);
        dataSet.setDrawValues(false);
        dataSet.setDrawHighlightIndicators(false);
        dataSet.setDrawHorizontalHighlightIndicator(false);
    }

    private static void commonBarLineChartSetup(BarLineChartBase barLineChart) {
        barLineChart.getAxisRight().setEnabled(false);
        barLineChart.getLegend().setEnabled(false);
        barLineChart.setDoubleTapToZoomEnabled(false);
        barLineChart.setHighlightPerDragEnabled(false);
        // No minimum padding around the chart content.
        barLineChart.setMinOffset(0);
        // An empty string makes a chart without data draw nothing instead of the library's default
        // message.
        barLineChart.setNoDataText("");
        barLineChart.setScaleYEnabled(false);
        barLineChart.setDrawMarkers(true);

        // Remove the description label text
        barLineChart.getDescription().setText("");
    }

    private static int getColor(Context context, Component component) {
        int color;
        switch (component) {
            case TEXT:
                color = ContextCompat.getColor(context, R.color.graph_axis_text_color);
                break;
            case LIMIT_LINE:
                color = ContextCompat.getColor(context, R.color.graph_limit_line_color);
                break;
            case GRID:
                color = ContextCompat.getColor(context, R.color.graph_grid_color);
                break;
            default:
                // Reached only if a Component value is added without a case here. Magenta makes
                // that visible.
                color = 0xffff00ff;
        }
        return color;
    }

    /** An enum type class to represent chart components for use with getColor. */
    private enum Component {
        TEXT,
        LIMIT_LINE,
        GRID,
    }
}
