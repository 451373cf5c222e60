package com.velnenor.lifelog.model.chart;

/**
 * This class represents a data series in a {@link ChartData} which contains all values
 * in the series.
 */
public class DataSeries {
    private final float[] mValues;
    private final int mColor;
    private final String[] mStrings;

    /**
     * Creates a new data series
     * @param values values for the series
     * @param strings string to display, may be null
     * @param color the series color
     */
    public DataSeries(float[] values, String[] strings, int color) {
        // Both arrays are cloned so caller changes do not reach the series. Strings may be null,
        // but null values throw NullPointerException.
        mStrings = (strings != null) ? strings.clone() : null;
        mValues = values.clone();
        mColor = color;
    }

    /**
     * Get the {@link android.graphics.Color} of the series.
     *
     * @return The {@link android.graphics.Color} of the series.
     */
    public int getColor() {
        return mColor;
    }

    /**
     * Get the size of the series.
     *
     * @return the size of the series.
     */
    public int size() {
        return mValues.length;
    }

    /**
     * Get the value for an index.
     *
     * @param index Index of the value in the series.
     * @return The value for the index.
     */
    public float getValue(int index) {
        return mValues[index];
    }

    /**
     * Get text for an index.
     *
     * @param index Index of the text in the series.
     * @return The text for the index.
     */
    public String getValueString(int index) {
        // Throws NullPointerException when no strings were given, so check hasValueStrings()
        // first. The length of the strings is not matched to the values, so an index valid for
        // getValue may be out of range here.
        return mStrings[index];
    }

    /**
     * Check if data series has value strings.
     *
     * @return true if value strings present, otherwise false.
     */
    public boolean hasValueStrings() {
        return mStrings != null;
    }
}
