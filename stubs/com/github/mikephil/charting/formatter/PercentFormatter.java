// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.formatter.PercentFormatter (not
// served): a value formatted with the given DecimalFormat and a percent sign.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class PercentFormatter implements IValueFormatter, IAxisValueFormatter {

    protected DecimalFormat mFormat;

    public PercentFormatter() {
        this(new DecimalFormat("###,###,##0.0"));
    }

    public PercentFormatter(DecimalFormat format) {
        mFormat = format;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return mFormat.format(value) + " %";
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return mFormat.format(value) + " %";
    }

    /** Decimals the format shows. */
    public int getDecimalDigits() {
        // This stub returns the format's maximum fraction digits, while the library always returns
        // 1; with the default format both give 1.
        return mFormat.getMaximumFractionDigits();
    }
}
