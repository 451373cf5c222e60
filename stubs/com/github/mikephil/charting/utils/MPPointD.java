// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.utils.MPPointD (not served): a
// mutable point of two doubles, as the transformer returns pixel and value positions.
package com.github.mikephil.charting.utils;

public class MPPointD {
    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
