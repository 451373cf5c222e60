// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.highlight.Range (not served):
// the values one segment of a stacked bar spans.
package com.github.mikephil.charting.highlight;

public final class Range {
    public float from;
    public float to;

    public Range(float from, float to) {
        this.from = from;
        this.to = to;
    }

    public boolean contains(float value) {
        return value > from && value <= to;
    }
}
