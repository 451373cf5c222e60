// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.data.BarEntry (not served): a
// bar, either one value or a stack of values. A stack's y is the sum of its values; positive values
// stack up from zero and negative ones down from zero.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Range;

public class BarEntry extends Entry {

    private float[] mYVals;
    private Range[] mRanges;
    private float mPositiveSum;
    private float mNegativeSum;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        setVals(vals);
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                sum += v;
            }
        }
        return sum;
    }

    public void setVals(float[] vals) {
        mYVals = vals;
        setY(sum(vals));
        mPositiveSum = 0f;
        mNegativeSum = 0f;
        mRanges = null;
        if (vals == null) {
            return;
        }
        mRanges = new Range[vals.length];
        float positive = 0f;
        float negative = 0f;
        for (int i = 0; i < vals.length; i++) {
            float v = vals[i];
            if (v < 0) {
                // Negative values stack down from zero here, while the library's ranges start at
                // the total negative sum and stack upward.
                mRanges[i] = new Range(negative + v, negative);
                negative += v;
            } else {
                mRanges[i] = new Range(positive, positive + v);
                positive += v;
            }
        }
        mPositiveSum = positive;
        mNegativeSum = -negative;
    }

    public float[] getYVals() {
        return mYVals;
    }

    public boolean isStacked() {
        return mYVals != null;
    }

    /** The sum of the stack's positive values (the bar's y when not stacked and positive). */
    public float getPositiveSum() {
        // For an unstacked bar this stub derives the sum from y, while the library's BarEntry
        // returns 0.
        return isStacked() ? mPositiveSum : Math.max(0f, getY());
    }

    /** The magnitude of the sum of the stack's negative values. */
    public float getNegativeSum() {
        return isStacked() ? mNegativeSum : Math.max(0f, -getY());
    }

    public Range[] getRanges() {
        return mRanges;
    }
}
