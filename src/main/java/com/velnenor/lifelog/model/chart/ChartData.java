package com.velnenor.lifelog.model.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class containing data for a Chart view.
 * Contains a list of {@link DataSeries}s, X axis labels, a max value and hints.
 *
 * You cannot create instances of this class directly, instead use {@link ChartData.Builder}.
 */
public class ChartData {

    /**
     * Builder for {@link ChartData}.
     */
    public static class Builder {
        private final List<DataSeries> mBuilderDataSeries = new ArrayList<>();
        private final Map<Integer, Hint> mBuilderHints = new HashMap<>();

        /**
         * Stays 0 unless setMaxValue is called.
         */
        private float mBuilderMaxValue;
        /**
         * Stays null unless setXAxisLabels is called; the built chart then reports hasAxis() as
         * false.
         */
        private String[] mBuilderXAxisLabels;

        /**
         * Add a {@link DataSeries} to the ChartData.
         *
         * @param values All of the values in the series.
         * @param strings Optional strings of text to be displayed together with the values.
         * @param color The color of the series.
         * @return The current chart data builder, for chaining.
         */
        public Builder addDataSeries(float[] values, String[] strings, int color) {
            mBuilderDataSeries.add(new DataSeries(values, strings, color));
            return this;
        }

        /**
         * Add a value label for a given key.
         *
         * @param key Index of the value that the label relates to.
         * @param label Text that will be displayed for the relevant value.
         * @return The current chart data builder, for chaining.
         */
        public Builder addHint(int key, String label) {
            // A second hint for the same key replaces the earlier one.
            mBuilderHints.put(key, new Hint(label));
            return this;
        }

        /**
         * Set the labels to be displayed along the X axis.
         *
         * @param labels Labels that will be displayed evenly spaced along the x axis.
         * @return The current chart data builder, for chaining.
         */
        public Builder setXAxisLabels(String[] labels) {
            // Cloned so later edits to the caller's array do not change the labels; a null array
            // throws NullPointerException.
            mBuilderXAxisLabels = labels.clone();
            return this;
        }

        /**
         * Set the maximum value to be displayed in the graph. This value should be equal to or
         * exceed the highest value in any of the series.
         *
         * @param maxValue The maximum value to be shown.
         * @return The current chart data builder, for chaining.
         */
        public Builder setMaxValue(float maxValue) {
            mBuilderMaxValue = maxValue;
            return this;
        }

        /**
         * Builds the ChartData.
         *
         * @return The ChartData instance.
         */
        public ChartData build() {
            // The new instance wraps this builder's own list and map rather than copies, so series
            // or hints added to the builder afterwards also appear in it.
            return new ChartData(mBuilderDataSeries, mBuilderHints, mBuilderXAxisLabels,
                    mBuilderMaxValue);
        }
    }

    private final List<DataSeries> mDataSeries;
    private final Map<Integer, Hint> mHintMap;
    private final Collection<Hint> mHints;

    private final List<String> mXAxisLabels;
    private final float mMaxValue;

    private ChartData(
            List<DataSeries> dataSeries,
            Map<Integer, Hint> hints,
            String[] xAxisLabels,
            float maxValue) {
        mDataSeries = Collections.unmodifiableList(dataSeries);
        mHintMap = Collections.unmodifiableMap(hints);
        // A live view of the map's values, so it always matches mHintMap.
        mHints = Collections.unmodifiableCollection(mHintMap.values());
        // Null labels stay null, so getXAxisLabels() can return null; check hasAxis() first.
        mXAxisLabels = xAxisLabels != null ?
                Collections.unmodifiableList(Arrays.asList(xAxisLabels)) : null;
        mMaxValue = maxValue;
    }

    /**
     * Check if any data series are stored in ChartData.
     *
     * @return true if no series are found, otherwise false.
     */
    public boolean isEmpty() {
        return mDataSeries.isEmpty();
    }

    /**
     * Get all data for a series.
     *
     * @param seriesIndex The index of the series that should be returned.
     * @return the data series at the given index.
     */
    public DataSeries getDataSeries(int seriesIndex) {
        return mDataSeries.get(seriesIndex);
    }

    /**
     * Get the number of data series in this ChartData.
     *
     * @return the number of data series.
     */
    public int getDataSeriesCount() {
        return mDataSeries.size();
    }

    /**
     * Get the data series of this ChartData.
     *
     * @return an unmodifiable list of data series.
     */
    public List<DataSeries> getDataSeries() {
        return mDataSeries;
    }

    /**
     * Returns the max value that should be shown in the chart.
     *
     * @return The max value provided when building the chart.
     */
    public float getMaxValue() {
        return mMaxValue;
    }

    /**
     * Get the number of values in the first data series of the ChartData.
     *
     * @return the size of the first data series.
     */
    public int getValuesPerDataSeries() {
        // Only the first series is measured, and other series may differ in length. With no series
        // this throws IndexOutOfBoundsException, so check isEmpty() first.
        return mDataSeries.get(0).size();
    }

    /**
     * Check if ChartData has X axis labels.
     *
     * @return true if axis labels present, otherwise false.
     */
    public boolean hasAxis() {
        // Both null and empty labels count as having no axis.
        return mXAxisLabels != null && !mXAxisLabels.isEmpty();
    }

    /**
     * Get array of X axis values.
     *
     * @return the X axis labels.
     */
    public List<String> getXAxisLabels() {
        return mXAxisLabels;
    }

    /**
     * Get a hint for a given key.
     *
     * @param key The key for which the hint should be fetched.
     * @return the hint for the given key, null if no hint exists for the key.
     */
    public Hint getHint(int key)  {
        // Returns null for a key that was never added.
        return mHintMap.get(key);
    }

    /**
     * Get all hints in this ChartData.
     *
     * @return unmodifiable collection of all hints.
     */
    public Collection<Hint> getHints() {
        return mHints;
    }

    /**
     * Check if ChartData has hints.
     *
     * @return true if hints present, otherwise false.
     */
    public boolean hasHints() {
        return !mHints.isEmpty();
    }

    /**
     * Get a new builder for constructing an instance of {@link ChartData}.
     *
     * @return the builder.
     */
    public static Builder getBuilder() {
        return new Builder();
    }

}
