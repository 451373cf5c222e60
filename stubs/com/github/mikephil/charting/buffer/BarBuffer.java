// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.buffer.BarBuffer (not served):
// turns a bar data set into rectangles in value space, four floats (left, top, right, bottom) per
// bar or stack segment, for the first phaseX share of the entries, y scaled by phaseY.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {

    public final float[] buffer;
    protected int index;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected int mDataSetIndex;
    protected boolean mInverted;
    protected float mBarWidth = 1f;

    public BarBuffer(int size) {
        buffer = new float[size];
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setDataSet(int index) {
        mDataSetIndex = index;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    /** The number of floats the last feed wrote. */
    public int size() {
        return index;
    }

    public void reset() {
        index = 0;
    }

    private void addBar(float left, float top, float right, float bottom) {
        // A bar that no longer fits is dropped quietly in this stub, whereas MPAndroidChart writes
        // without a bounds check and so throws ArrayIndexOutOfBoundsException.
        if (index + 4 > buffer.length) {
            return;
        }
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    private void addSegment(float left, float right, float from, float to) {
        float top = Math.max(from, to);
        float bottom = Math.min(from, to);
        if (mInverted) {
            float swap = top;
            top = bottom;
            bottom = swap;
        }
        addBar(left, top * phaseY, right, bottom * phaseY);
    }

    public void feed(IBarDataSet data) {
        reset();
        float count = data.getEntryCount() * phaseX;
        float half = mBarWidth / 2f;
        for (int i = 0; i < count; i++) {
            BarEntry e = data.getEntryForIndex(i);
            if (e == null) {
                continue;
            }
            float left = e.getX() - half;
            float right = e.getX() + half;
            float[] vals = e.getYVals();
            if (vals == null) {
                addSegment(left, right, 0f, e.getY());
            } else {
                float positive = 0f;
                float negative = 0f;
                for (float v : vals) {
                    if (v < 0) {
                        addSegment(left, right, negative, negative + v);
                        negative += v;
                    } else {
                        addSegment(left, right, positive, positive + v);
                        positive += v;
                    }
                }
            }
        }
    }
}
