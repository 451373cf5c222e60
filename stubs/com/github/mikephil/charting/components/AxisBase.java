// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.components.AxisBase (not
// served): an axis' settings (lines, labels, colours, label count and granularity, fixed bounds,
// limit lines, formatter) and, once the chart has computed them, its range and label positions.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    private boolean mDrawGridLines = true;
    private boolean mDrawAxisLine = true;
    private boolean mDrawLabels = true;
    private boolean mCenterAxisLabels;
    private int mGridColor = Color.GRAY;
    private int mAxisLineColor = Color.GRAY;
    private float mGridLineWidth = 1f;
    private float mAxisLineWidth = 1f;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private float mGranularity;
    private boolean mCustomAxisMin;
    private boolean mCustomAxisMax;
    private IAxisValueFormatter mValueFormatter;
    private final List<LimitLine> mLimitLines = new ArrayList<>();

    public float mAxisMinimum;
    public float mAxisMaximum;
    public float mAxisRange;

    /** Positions of the labels (and grid lines), set by computeEntries. */
    public float[] mEntries = new float[0];

    public AxisBase() {
        mYOffset = Utils.convertDpToPixel(5f);
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }

    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** With force, exactly count labels are spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public boolean isForceLabelsEnabled() {
        return mForceLabels;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return mCustomAxisMax;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        // Falls back to a formatter built with 0. The library instead keeps a default axis
        // formatter whose decimals follow the label interval it last computed.
        if (mValueFormatter == null) {
            mValueFormatter = new DefaultValueFormatter(0);
        }
        return mValueFormatter;
    }

    public String getFormattedLabel(int index) {
        if (index < 0 || index >= mEntries.length) {
            return "";
        }
        return getValueFormatter().getFormattedValue(mEntries[index], this);
    }

    /** Sets the range from the data's minimum and maximum, unless fixed bounds were given. */
    public void calculate(float dataMin, float dataMax) {
        // Unlike the library, this stub adds no space beyond the data's bounds. It also computes
        // the label positions here, not in the axis renderer.
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (Math.abs(max - min) == 0f) {
            max = max + 1f;
            min = min - 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - min);
        computeEntries();
    }

    /**
     * Places the labels: with forced labels, labelCount evenly from minimum to maximum; otherwise
     * on multiples of a round interval (1, 2 or 5 times a power of ten, at least the granularity)
     * giving about labelCount labels or a few more.
     */
    protected void computeEntries() {
        float range = mAxisRange;
        if (range <= 0f || Float.isInfinite(range) || Float.isNaN(range)) {
            mEntries = new float[0];
            return;
        }
        if (mForceLabels) {
            mEntries = new float[mLabelCount];
            float step = range / (mLabelCount - 1);
            for (int i = 0; i < mLabelCount; i++) {
                mEntries[i] = mAxisMinimum + i * step;
            }
            return;
        }
        // The library's renderer instead rounds range / labelCount to one significant digit, with
        // no 1.2 divisor, so its labels can differ from these.
        double interval = niceInterval(range / mLabelCount);
        if (mGranularity > 0f && interval < mGranularity) {
            interval = mGranularity;
        }
        double first = Math.ceil(mAxisMinimum / interval) * interval;
        if (mCenterAxisLabels) {
            first -= interval;
        }
        List<Float> entries = new ArrayList<>();
        for (double v = first; v <= mAxisMaximum + interval * 1e-6 && entries.size() < 1000; v += interval) {
            entries.add((float) (mCenterAxisLabels ? v + interval / 2 : v));
        }
        mEntries = new float[entries.size()];
        for (int i = 0; i < mEntries.length; i++) {
            mEntries[i] = entries.get(i);
        }
    }

    /** The smallest of 1, 2 or 5 times a power of ten that is at least raw / 1.2. */
    private static double niceInterval(double raw) {
        double target = raw / 1.2;
        double magnitude = Math.pow(10, Math.floor(Math.log10(target)));
        for (double step : new double[]{1, 2, 5, 10}) {
            if (step * magnitude >= target) {
                return step * magnitude;
            }
        }
        return 10 * magnitude;
    }
}
