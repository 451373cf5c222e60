/*
 * Maps chart x positions to the labels given at construction, rounding to the nearest entry index
 * and returning an empty string for indexes outside the list or for null labels.
 */
package com.velnenor.lifelog.ui.card.chart.local;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Labels the x axis of the card charts: the entry at x = i gets label i. Positions between
 * entries take the nearest index; positions outside the labels get an empty label.
 */
public class XAxisFormatter implements IAxisValueFormatter {

    private final List<String> mLabels;

    public XAxisFormatter(List<String> labels) {
        // The labels are copied, so later changes to the caller's list do not change the axis.
        mLabels = new ArrayList<>(labels);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Examples: 2.4 rounds to 2, 2.5 to 3, and -0.4 to 0.
        int index = Math.round(value);
        if (index < 0 || index >= mLabels.size()) {
            return "";
        }
        String label = mLabels.get(index);
        return label != null ? label : "";
    }
}
