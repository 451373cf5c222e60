// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.interfaces.datasets.IBarDataSet
// (not served): what the bar renderers read of a bar data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IBarLineScatterCandleBubbleDataSet<BarEntry> {

    boolean isStacked();

    /** Values per bar: the longest stack, 1 for plain bars. */
    int getStackSize();

    int getBarShadowColor();

    int getBarBorderColor();

    /** The border width in dp; 0 draws none. */
    float getBarBorderWidth();

    int getHighLightAlpha();
}
