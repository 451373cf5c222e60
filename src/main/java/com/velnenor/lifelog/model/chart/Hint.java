/*
 * Holds a hint's label, fixed at construction, and a mutable position that stays at 0,0 until the
 * chart calls setX and setY.
 */
package com.velnenor.lifelog.model.chart;

/**
 * A labelled hint line of a chart. The chart sets its position when it lays out the bar the hint
 * belongs to.
 */
public class Hint {
    private final String mLabel;
    private float mX;
    private float mY;

    public Hint(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }
}
