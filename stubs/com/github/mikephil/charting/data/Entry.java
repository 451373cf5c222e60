// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.data.Entry (not served): one
// point of a data set, its x and y value and an optional object the caller attaches.
package com.github.mikephil.charting.data;

public class Entry {

    private float mX;
    private float mY;
    private Object mData;

    public Entry(float x, float y) {
        this(x, y, null);
    }

    public Entry(float x, float y, Object data) {
        mX = x;
        mY = y;
        mData = data;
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

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    @Override
    public String toString() {
        return "Entry, x: " + mX + " y: " + mY;
    }
}
