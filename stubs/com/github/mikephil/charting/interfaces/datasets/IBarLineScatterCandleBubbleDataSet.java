// Stand-in for MPAndroidChart 3.0.x's
// com.github.mikephil.charting.interfaces.datasets.IBarLineScatterCandleBubbleDataSet (not served):
// a data set of an axis chart, with the colour of its highlight.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IBarLineScatterCandleBubbleDataSet<T extends Entry> extends IDataSet<T> {

    int getHighLightColor();
}
