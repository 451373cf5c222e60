/*
 * Lets the user zoom the shown image with two fingers and pan it with one, by building up one
 * matrix. The screen owning this view feeds touch events to a ScaleGestureDetector and a
 * GestureDetector with this view as their listener. Pinch steps scale the matrix about the
 * fingers' focus, and scroll steps translate it. Each step is applied after all earlier ones and
 * pushed to the image at once.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image can be zoomed with two fingers and moved with one. It is the listener of
 * the gesture detectors its screen feeds with the touch events.
 */
public class ZoomBitmapView extends ImageView implements
        ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {
    /**
     * The zoom stays between 1x and 4x of the image's starting matrix.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Total zoom so far. It is kept beside the matrix so that clamping never has to read scale
     * values back out of the matrix.
     */
    private float mScale = 1f;

    public ZoomBitmapView(Context context) {
        this(context, null);
    }

    public ZoomBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, ImageView ignores setImageMatrix and the gestures would
        // show nothing.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The wanted total is clamped, and only the clamped ratio is applied. Example: at mScale
        // 3.5, a detector factor of 1.5 gives 5.25, which clamps to 4, so the step factor is 4 /
        // 3.5 ≈ 1.14.
        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
        float factor = scale / mScale;
        mScale = scale;
        // postScale about the focus point keeps the spot between the fingers still and composes
        // with earlier pans.
        mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        setImageMatrix(mMatrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale calls for this pinch.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll distances are the previous position minus the new one, so they are negated to
        // move the image with the finger.
        mMatrix.postTranslate(-distanceX, -distanceY);
        setImageMatrix(mMatrix);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The down is reported as handled, and the detector passes that result back to the caller.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
