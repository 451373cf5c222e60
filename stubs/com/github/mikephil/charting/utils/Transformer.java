// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.utils.Transformer (not served):
// maps chart values to pixels of the content rectangle and back, for one y axis' range and the
// x axis' range.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {

    private final ViewPortHandler mViewPortHandler;
    private float mXMin;
    private float mXRange = 1f;
    private float mYMin;
    private float mYRange = 1f;
    private boolean mInverted;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges shown across the content rectangle. */
    public void prepareMatrixValuePx(float xMin, float xRange, float yMin, float yRange, boolean inverted) {
        mXMin = xMin;
        // This stub counts a zero range as 1, whereas MPAndroidChart turns the infinite scale it
        // gets into 0.
        mXRange = xRange == 0f ? 1f : xRange;
        mYMin = yMin;
        mYRange = yRange == 0f ? 1f : yRange;
        mInverted = inverted;
    }

    private float xToPixel(float x) {
        return mViewPortHandler.contentLeft() + (x - mXMin) / mXRange * mViewPortHandler.contentWidth();
    }

    private float yToPixel(float y) {
        float fraction = (y - mYMin) / mYRange * mViewPortHandler.contentHeight();
        return mInverted ? mViewPortHandler.contentTop() + fraction : mViewPortHandler.contentBottom() - fraction;
    }

    /** Maps x, y value pairs in place to pixels. */
    public void pointValuesToPixel(float[] pts) {
        // This stub applies no zoom or pan matrix, unlike MPAndroidChart, which also maps through
        // the view port's touch matrix.
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = xToPixel(pts[i]);
            pts[i + 1] = yToPixel(pts[i + 1]);
        }
    }

    /** Maps a rectangle of values (top and bottom scaled by phaseY) in place to pixels. */
    public void rectToPixelPhase(RectF r, float phaseY) {
        float left = xToPixel(r.left);
        float right = xToPixel(r.right);
        float top = yToPixel(r.top * phaseY);
        float bottom = yToPixel(r.bottom * phaseY);
        r.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    public MPPointD getPixelForValues(float x, float y) {
        return new MPPointD(xToPixel(x), yToPixel(y));
    }

    /** The values at a pixel position, the inverse of getPixelForValues. */
    public MPPointD getValuesByTouchPoint(float xPx, float yPx) {
        double x = mXMin + (xPx - mViewPortHandler.contentLeft()) / mViewPortHandler.contentWidth() * mXRange;
        float fraction = mInverted ? yPx - mViewPortHandler.contentTop() : mViewPortHandler.contentBottom() - yPx;
        double y = mYMin + fraction / mViewPortHandler.contentHeight() * mYRange;
        return new MPPointD(x, y);
    }
}
