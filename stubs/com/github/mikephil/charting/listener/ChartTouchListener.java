// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.listener.ChartTouchListener
// (not served): the kinds of gesture a chart reports to its OnChartGestureListener. The stand-in
// charts recognise taps (see BarLineChartBase); they neither zoom nor drag.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
