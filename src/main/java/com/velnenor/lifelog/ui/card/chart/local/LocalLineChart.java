package com.velnenor.lifelog.ui.card.chart.local;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.cards.ChartComponent;
import com.velnenor.lifelog.model.cards.chart.DataEntry;
import com.velnenor.lifelog.model.cards.chart.Series;

import java.util.ArrayList;
import java.util.List;

/**
 * Combined chart that draws the line series over full-height alternating background bars. It puts
 * a marker on the last point of the highest-priority series.
 */
public class LocalLineChart extends CombinedChart implements CardChart {
    private static final int LINE_DOT_RADIUS = 5;

    /**
     * setColors cycles per bar, so even x values get BG_COLOR and odd ones BG_ALT_COLOR.
     */
    private static final int BG_COLOR = 0x1A8EAD11;
    private static final int BG_ALT_COLOR = 0xFFFFFFFF;

    /** Dash length and gap length of dashed lines. */
    private static final int DASHED_LINE_LENGTH = 5;
    private static final int DASHED_SPACE_LENGTH = 5;
    /** Phase offset of the dash pattern. */
    private static final int DASHED_PHASE = 0;

    private static final float MAX_VALUE_MULTIPLIER = 1.2f;
    private static final int LEFT_AXIS_MIN = 0;

    private DataMarkerView mMarkerView;
    /**
     * Chosen while createLineDataSet runs, and read by highlightLastValue.
     */
    private LineDataSet mSetToHighlight;

    private int mLabelColor;

    /**
     * Starts at NONE, which ranks below LOW and HIGH, so the first data set is always accepted.
     */
    private Priority mHighlightPriority = Priority.NONE;

    public LocalLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources(context);
    }

    public LocalLineChart(Context context) {
        this(context, null);
    }

    public LocalLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initResources(Context context) {
        mLabelColor = ContextCompat.getColor(context, R.color.black_alpha_54);
    }

    /**
     * Shows the component's labels and series.
     */
    @Override
    public void setComponent(ChartComponent component) {
        setLabels(component.getLabels());
        setSeries(component.getSeries());
    }

    public void setSeries(List<Series> listOfSeries) {
        final Context context = getContext();
        mSetToHighlight = null;
        mHighlightPriority = Priority.NONE;
        List<ILineDataSet> lineDataSets = new ArrayList<>();
        float chartMaxValue = Float.MIN_VALUE;

        for (Series series : listOfSeries) {
            final LineDataSet dataSet = createLineDataSet(context, series);
            lineDataSets.add(dataSet);
            float maxValue = dataSet.getYMax();
            if (maxValue > chartMaxValue) {
                chartMaxValue = maxValue;
            }
        }

        LineData lineData = new LineData(lineDataSets);

        // Scaled once here, and the same value caps the axis and sets the background bar height,
        // so the bars reach the top exactly. A maximum of 100 gives 120.
        chartMaxValue *= MAX_VALUE_MULTIPLIER;
        setupLeftAxis(chartMaxValue);
        setupRightAxis();
        setupLegend();
        setupMainArea(context, lineData, chartMaxValue);

        // Must come after setData, because it reads the combined data to find the set's index.
        highlightLastValue();
    }

    public void setLabels(List<String> labels) {
        final XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAvoidFirstLastClipping(false);
        // labels must not be null. With an empty list the range is -0.5 to -0.5.
        int lastLabelIndex = labels.size() - 1;
        // Half a unit on each side gives every index a unit-wide slot centred on it, lining up
        // with the background bar at the same x.
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setAxisMaximum(lastLabelIndex + 0.5f);
        xAxis.setTextColor(mLabelColor);
        xAxis.setValueFormatter(new XAxisFormatter(labels));
    }

    private void setupLeftAxis(float maxValue) {
        final YAxis leftAxis = getAxisLeft();
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);

        leftAxis.setAxisMaximum(maxValue);
        leftAxis.setAxisMinimum(LEFT_AXIS_MIN);
        // The axis is hidden, but its 0..maxValue range still sets the vertical scale.
        leftAxis.setEnabled(false);
    }

    private void setupRightAxis() {
        final YAxis rightAxis = getAxisRight();
        rightAxis.setEnabled(false);
    }

    private void setupLegend() {
        final Legend legend = getLegend();
        legend.setEnabled(false);
    }

    private void setupMainArea(Context context, LineData lineData, float maxValue) {
        // Disable zooming
        setDoubleTapToZoomEnabled(false);
        setPinchZoom(false);
        setScaleEnabled(false);
        setDragEnabled(false);

        // Enable marker on the chart
        mMarkerView = new DataMarkerView(context, getViewPortHandler());
        setDrawMarkers(true);
        setMarker(mMarkerView);

        // Disable description
        final Description description = getDescription();
        description.setText("");

        // Disable automatic offsets
        setMinOffset(0);
        // Only a 2 dp bottom margin is added, for the x labels.
        setExtraOffsets(0, 0, 0, 2);

        CombinedData combinedData = new CombinedData();
        combinedData.setData(lineData);

        // We need to specify how to draw the background bars and the lines, so that they don't
        // interfere with each other. In this case, we want the height of the backgound bars to
        // be more than the highest y value, as to cover the full height of the chart.
        // The number of background bars is set to the number of data points in the line graphs.
        ILineDataSet maxEntryCountSet = lineData.getMaxEntryCountSet();
        int entryCount = maxEntryCountSet == null ? 0 : maxEntryCountSet.getEntryCount();
        BarData backgroundData = getBackgroundBars(entryCount, maxValue);
        // Bars are drawn first so the lines lie on top of the background.
        DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.LINE};
        setDrawOrder(drawOrder);

        combinedData.setData(backgroundData);
        setData(combinedData);
    }

    /**
     * Backgorund bars are drawn to cover the full hight of the y axis of the chart.
     * @param size Number of background bars to draw.
     * @param height Height of the background bars.
     * @return the background bar data to draw in the chart.
     */
    private BarData getBackgroundBars(int size, float height) {
        List<BarEntry> barEntries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            barEntries.add(new BarEntry(i, height, null));
        }
        BarDataSet backgroundBars = new BarDataSet(barEntries, "");
        backgroundBars.setColors(BG_COLOR, BG_ALT_COLOR);
        backgroundBars.setDrawValues(false);
        // Background bars can never take a highlight, so touches cannot move the marker onto them.
        backgroundBars.setHighlightEnabled(false);
        return new BarData(backgroundBars);
    }

    /**
     * Creates a <code>{@link LineDataSet}</code> for the given series.
     * The <code>{@link DataEntry}</code>s of the series are added to the created line data set as
     * entries with the <code>{@link Entry#getData()}</code> value set to the data entry.
     *
     * The created line data set is stylized according to the series style, see
     * <code>{@link DataSetStyle#getStyle(Context, com.velnenor.lifelog.model.cards.chart.Series.Style)}</code>.
     *
     * @param context Context to get application resources.
     * @param series Series to create data set from.
     * @return a line data set constructed from the given series.
     */
    private LineDataSet createLineDataSet(Context context, Series series) {
        final List<DataEntry> seriesData = series.getData();
        final List<Entry> listOfEntries = new ArrayList<>(seriesData.size());
        // The index of the data entry is used for the x value of the line data.
        final int size = seriesData.size();
        for (int i = 0; i < size; i++) {
            final DataEntry entry = seriesData.get(i);
            listOfEntries.add(new Entry(i, entry.getY(), entry));
        }
        final Series.Style styleName = series.getStyle();
        final DataSetStyle style = DataSetStyle.getStyle(context, styleName);
        LineDataSet dataSet = new LineDataSet(listOfEntries, styleName.name());

        int styleColor = style.getColor();
        float lineWidth = style.getLineWidth();
        dataSet.setColor(styleColor);
        dataSet.setLineWidth(lineWidth);

        if (style.isDashed()) {
            // Dashes and gaps are 5 long each, starting at phase 0.
            dataSet.enableDashedLine(DASHED_LINE_LENGTH, DASHED_SPACE_LENGTH, DASHED_PHASE);
        } else {
            dataSet.disableDashedLine();
        }

        // If we are to draw line dots, circles are drawn for each entry.
        if (series.hasLineDots()) {
            dataSet.setDrawCircles(true);
            dataSet.setCircleColor(styleColor);
            // Dots are filled, with no hole, in the line color.
            dataSet.setDrawCircleHole(false);
            dataSet.setCircleRadius(LINE_DOT_RADIUS);
        } else {
            dataSet.setDrawCircles(false);
        }

        dataSet.setDrawValues(false);
        // Highlighting is off for every set here; highlightLastValue re-enables it only on the
        // chosen set.
        dataSet.setHighlightEnabled(false);
        dataSet.setDrawHighlightIndicators(false);

        Priority dataSetPriority = style.getHighlightPriority();
        // Determine the data set to highlight based on the data set's style highlight priority.
        // Owerwrite the set to highlight if the set has equal or higher priority.
        if (Priority.compare(dataSetPriority, mHighlightPriority) >= 0) {
            mSetToHighlight = dataSet;
            mHighlightPriority = dataSetPriority;
        }
        return dataSet;
    }

    private void highlightLastValue() {
        if (mSetToHighlight != null) {
            // Get the last value of the highest priority set.
            mSetToHighlight.setHighlightEnabled(true);
            // The chosen set needs at least one entry, otherwise this index is -1.
            int indexOfLastItem = mSetToHighlight.getEntryCount() - 1;
            Entry entry = mSetToHighlight.getEntryForIndex(indexOfLastItem);

            CombinedData data = getData();
            int indexOfDataSet = data.getIndexOfDataSet(mSetToHighlight);
            // Create a highlight and mark it, showing a marker over this point.
            Highlight highlight = new Highlight(entry.getX(), entry.getY(), indexOfDataSet);
            // Data index 0 selects the line data, which CombinedData lists before the bar data.
            highlight.setDataIndex(0);
            highlightValue(highlight);
            // The marker takes the highlighted line's color.
            mMarkerView.setBackgroundColor(mSetToHighlight.getColor());
        }
    }

    /**
     * Simple data marker to tell what the user is pressing on.
     * This marker view is attached to the chart and is shown above the last value.
     */
    private static class DataMarkerView extends MarkerView {

        private final TextView mText;
        /**
         * Converts the dp gaps in getOffsetForDrawingAtPoint to pixels.
         */
        private final float mDensity;
        private final ViewPortHandler mHandler;

        public DataMarkerView(Context context, ViewPortHandler handler) {
            super(context, R.layout.marker_item);
            mHandler = handler;
            mText = (TextView) findViewById(R.id.marker_text);
            mDensity = context.getResources().getDisplayMetrics().density;
        }

        // Callback for both visually updating the marker text and letting the chart know the data
        // indices that the marker is pointing at.
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // Shows the value rounded to the nearest whole number, e.g. 7.5 shows as 8.
            mText.setText(String.valueOf(Math.round(e.getY())));
            super.refreshContent(e, highlight);
        }

        /**
         * Set the background color of the CardView in the marker view.
         * @param color Color value to set.
         */
        @Override
        public void setBackgroundColor(int color) {
            CardView markerContainer = (CardView) findViewById(R.id.marker_container);
            markerContainer.setCardBackgroundColor(color);
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
            MPPointF offset = super.getOffsetForDrawingAtPoint(posX, posY);
            int halfWidth = getWidth() / 2;

            // If the centred marker would run past the chart's right edge, it is placed wholly
            // left of the point with a 4 dp gap. Otherwise it is centred. Example: a width of 100
            // at posX 1000 in a 1040-wide chart gives 50 + 1000 > 1040, so it shifts left.
            boolean outsideRight = halfWidth + posX > mHandler.getChartWidth();
            if (outsideRight) {
                offset.x = (int) (-getWidth() - 4 * mDensity);
            } else {
                offset.x = -halfWidth;
            }
            // Always sits above the point, 2 dp clear of it.
            offset.y = (int) (-getHeight() - 2 * mDensity);
            return offset;
        }
    }
}
