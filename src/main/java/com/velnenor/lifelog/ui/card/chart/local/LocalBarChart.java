package com.velnenor.lifelog.ui.card.chart.local;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.cards.ChartComponent;
import com.velnenor.lifelog.model.cards.chart.DataEntry;
import com.velnenor.lifelog.model.cards.chart.Series;

import java.util.ArrayList;
import java.util.List;

public class LocalBarChart extends BarChart implements CardChart {

    /** Padding around the chart data. */
    private static final float PADDING_SIDE_DP = 16f;
    private static final float PADDING_TOP_DP = 8f;
    private static final float PADDING_BOTTOM_DP = 4f;

    /** Bars are drawn with this width relative to the total available width in the chart. */
    private static final float BAR_WIDTH_RATIO = 0.95f;

    /** Number of horizontal grid lines. */
    private static final int GRID_LINE_COUNT = 8;

    /** Set on the left axis for grid lines to be drawn above the maximum value in the data set. */
    private static final float MAX_VALUE_MULTIPLIER = 1.1f;

    private int mLabelColor;
    private int mGridLineColor;

    public LocalBarChart(Context context) {
        this(context, null);
    }

    public LocalBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLabelColor = ContextCompat.getColor(context, R.color.black_alpha_54);
        mGridLineColor = ContextCompat.getColor(context, R.color.black_alpha_26);
    }

    /**
     * Shows the component's labels and series.
     */
    @Override
    public void setComponent(ChartComponent component) {
        setLabels(component.getLabels());
        setSeries(component.getSeries());
    }

    /**
     * Sets the data series to display in the chart.
     * @param listOfSeries List of the series to set.
     */
    public void setSeries(List<Series> listOfSeries) {
        final Context context = getContext();
        List<IBarDataSet> barDataSets = new ArrayList<>();
        // Float.MIN_VALUE is the smallest positive float, not the most negative one. With no
        // series, or no positive values, the axis maximum stays just above zero.
        float chartMaxValue = Float.MIN_VALUE;

        for (Series series : listOfSeries) {
            final BarDataSet dataSet = createBarDataSet(context, series);
            barDataSets.add(dataSet);
            final float setMaxValue = dataSet.getYMax();
            if (setMaxValue > chartMaxValue) {
                chartMaxValue = setMaxValue;
            }
        }

        BarData barData = new BarData(barDataSets);

        // The top of the axis is 10% above the tallest bar, e.g. a maximum of 200 gives 220.
        setupLeftAxis(chartMaxValue);
        setupRightAxis();
        setupLegend();
        setupMainArea(barData);
    }

    /**
     * Labels to display on the x axis. Index corresponds to the x value of the data entry.
     * @param labels List of labels to set.
     */
    public void setLabels(List<String> labels) {
        // Independent of setSeries, so it can be called before or after it.
        setupXAxis(labels);
    }

    /**
     * Creates a <code>{@link BarDataSet}</code> for the given series.
     * The <code>{@link DataEntry}</code>s of the series are added to the created bar data set as
     * bar entries with the <code>{@link BarEntry#getData()}</code> value set to the data entry.
     *
     * The created bar data set is stylized to the series style, see
     * <code>{@link DataSetStyle#getStyle(Context, Series.Style)}</code>. The bars are colored
     * according to the color specified in each data entry. If no color is specified, the coloring
     * of the bars are defaulted to the series style color.
     *
     * @param context Context to get application resources.
     * @param series Series to create data set from.
     * @return a bar data set constructed from the given series.
     */
    private BarDataSet createBarDataSet(Context context, Series series) {
        final List<DataEntry> seriesData = series.getData();
        final List<BarEntry> listOfEntries = new ArrayList<>(seriesData.size());
        // Parallel to listOfEntries: the color at index i belongs to the bar at x = i.
        final int[] barColors = new int[seriesData.size()];
        final Series.Style styleName = series.getStyle();
        final DataSetStyle style = DataSetStyle.getStyle(context, styleName);
        final int styleColor = style.getColor();

        // The index of the data entry is used for the x value of the bar data.
        final int size = seriesData.size();
        // x is the list index, so labels[i] from setLabels names bar i.
        for (int i = 0; i < size; i++) {
            final DataEntry entry = seriesData.get(i);
            listOfEntries.add(new BarEntry(i, entry.getY(), entry));
            String entryColor = entry.getColor();
            // Use the series style color if the data entry is not colored.
            barColors[i] = TextUtils.isEmpty(entryColor) ? styleColor : Color.parseColor(entryColor);
        }

        // The style's enum name becomes the data set label. It is never drawn, because the legend
        // is disabled.
        BarDataSet dataSet = new BarDataSet(listOfEntries, styleName.name());
        dataSet.setColors(barColors);
        dataSet.setDrawValues(false);
        return dataSet;
    }

    /**
     * Sets up the x axis, for the labels corresponding to the data in the chart.
     * See <code>{@link XAxisFormatter}</code>.
     * @param labels List of labels to set on the x axis.
     */
    private void setupXAxis(List<String> labels) {
        final XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setAxisLineColor(mGridLineColor);
        xAxis.setTextColor(mLabelColor);
        xAxis.setCenterAxisLabels(false);
        // With null labels, any label count and formatter from an earlier call stay in place.
        if (labels != null) {
            // One label per bar, so every index gets its own label.
            xAxis.setLabelCount(labels.size());
            final XAxisFormatter formatter = new XAxisFormatter(labels);
            xAxis.setValueFormatter(formatter);
        }
    }

    private void setupLeftAxis(float chartMaxValue) {
        // Only draw the grid lines of the left axis, without labels or axis line.
        final YAxis leftAxis = getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        // With the top entry drawn, a grid line sits exactly at the axis maximum.
        leftAxis.setDrawTopYLabelEntry(true);
        leftAxis.setAxisMaximum(chartMaxValue * MAX_VALUE_MULTIPLIER);
        leftAxis.setAxisMinimum(0);
        // The count is forced, so 8 evenly spaced lines run from 0 to the maximum. With a maximum
        // of 220, lines fall every 220/7 ≈ 31.4.
        leftAxis.setLabelCount(GRID_LINE_COUNT, true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(mGridLineColor);
    }

    private void setupRightAxis() {
        // Disable the right axis
        final YAxis rightAxis = getAxisRight();
        rightAxis.setEnabled(false);
    }

    private void setupLegend() {
        // Disable legend
        final Legend legend = getLegend();
        legend.setEnabled(false);
    }

    private void setupMainArea(BarData barData) {
        // Disable zooming
        setDoubleTapToZoomEnabled(false);
        setPinchZoom(false);
        setScaleEnabled(false);
        setDragEnabled(false);

        // Disable automatic offsets
        setMinOffset(0f);
        // With the library minimum removed, these dp values are the whole padding: 16 left and
        // right, 8 top, 4 bottom.
        setExtraOffsets(PADDING_SIDE_DP, PADDING_TOP_DP, PADDING_SIDE_DP, PADDING_BOTTOM_DP);

        // Disable description
        final Description description = getDescription();
        description.setText("");

        // Bars sit one x unit apart, so a width of 0.95 leaves a 0.05 gap between neighbours.
        // Fit-bars widens the x range by half a bar at each end so the outer bars are not clipped.
        barData.setBarWidth(BAR_WIDTH_RATIO);
        setFitBars(true);

        // Set last, after the axis limits and offsets are configured.
        setData(barData);
    }
}
