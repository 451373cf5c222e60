// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.utils.MPPointF (not served): a
// mutable point of two floats.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
