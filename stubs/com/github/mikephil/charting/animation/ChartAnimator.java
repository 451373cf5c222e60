// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.animation.ChartAnimator (the
// library is not served): holds the x and y phases (0..1) the renderers scale the data by, and
// runs them from 0 to 1 over a given time, telling the chart to redraw on each frame.
package com.github.mikephil.charting.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

public class ChartAnimator {

    private final ValueAnimator.AnimatorUpdateListener mListener;

    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public ChartAnimator() {
        this(null);
    }

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        mListener = listener;
    }

    public void animateX(int durationMillis) {
        start("phaseX", durationMillis);
    }

    public void animateY(int durationMillis) {
        start("phaseY", durationMillis);
    }

    private void start(String property, int durationMillis) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, property, 0f, 1f);
        animator.setDuration(durationMillis);
        if (mListener != null) {
            animator.addUpdateListener(mListener);
        }
        animator.start();
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public void setPhaseX(float phase) {
        mPhaseX = Math.max(0f, Math.min(1f, phase));
    }

    public float getPhaseY() {
        return mPhaseY;
    }

    public void setPhaseY(float phase) {
        mPhaseY = Math.max(0f, Math.min(1f, phase));
    }
}
