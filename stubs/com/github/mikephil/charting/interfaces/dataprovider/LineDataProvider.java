// Stand-in for MPAndroidChart 3.0.x's
// com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider (not served): what the
// line renderer asks of the chart it draws for.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.Transformer;

public interface LineDataProvider {

    LineData getLineData();

    Transformer getTransformer(YAxis.AxisDependency axis);

    /** The lowest value shown on the axis: where a filled line's area ends. */
    float getYChartMin(YAxis.AxisDependency axis);
}
