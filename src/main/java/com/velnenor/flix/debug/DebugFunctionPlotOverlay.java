package com.velnenor.flix.debug;

import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * Superclass for debug overlays that plot a value per frame.
 * The abstract method getValue() needs to be overridden and returns the y value for a frame,
 * between 0.0f (bottom of the overlay) and 1.0f (top of the overlay). The x coordinate is
 * the frame counter, which wraps around after a fixed number of frames.
 * Default width is 360 dp and default height is 64 dp.
 */
public abstract class DebugFunctionPlotOverlay extends Scene.ComponentOverlay {

    /**
     * Creates the overlay with a frame plotter component and sets up its size and background.
     */
    public DebugFunctionPlotOverlay(Scene scene) {
        DisplayMetrics metrics = scene.getContext().getResources().getDisplayMetrics();
        // The default 360 by 64 dp size is converted to pixels for the screen density and rounded
        // to whole pixels.
        int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360.0f, metrics));
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0f, metrics));

        FramePlotter plotter = new FramePlotter(scene, width, height);
        plotter.setBackgroundColor(0x9F1F1F1F);
        super.setComponent(plotter);
    }

    /**
     * The function that will be plotted.
     *
     * @param frame The frame counter.
     * @return The function value for the provided frame.
     */
    public abstract float getValue(int frame);

    /**
     * Samples getValue over x in [0, 1) as NBR_POINTS connected segments, each stored as four
     * floats (start x, start y, end x, end y) and scaled by the component size.
     */
    private static class FunctionPlotter extends Component {
        private static final int NBR_POINTS = 50;
        private float[] mPoints;

        public FunctionPlotter(Scene scene, float width, float height) {
            this(scene, width, height, 0);
        }

        public FunctionPlotter(Scene scene, float width, float height, int backgroundColor) {
            super(scene);
            prepareForDrawing();
            setSize(width, height);
            setBackgroundColor(backgroundColor);
            mPaint.setColor(0xffffffff);
            mPaint.setStrokeWidth(3.0f);
            mPoints = new float[NBR_POINTS * 4];
        }

        /**
         * The function that will be plotted.
         *
         * @param value The normalized x parameter.
         * @return The function value for the provided x.
         */
        public float getValue(float value) {
            return value;
        }

        @Override
        public void onDraw(Canvas canvas) {
            float x = 0.0f;
            float y = getValue(0);
            for (int i = 0; i < NBR_POINTS; i++) {
                final float xnext = (float)i / (float)NBR_POINTS;
                final float ynext = getValue(xnext);
                final int index = i * 4;
                mPoints[index + 0] = x * mWidth;
                mPoints[index + 1] = y * mHeight;
                mPoints[index + 2] = xnext * mWidth;
                mPoints[index + 3] = ynext * mHeight;
                x = xnext;
                y = ynext;
            }
            canvas.drawLines(mPoints, mPaint);
        }
    }

    /**
     * Keeps a ring of NBR_POINTS segments and writes one new segment per drawn frame, so the x
     * position is the frame count modulo NBR_POINTS.
     */
    private class FramePlotter extends Component {
        private static final int MARGIN = 8;
        private static final int NBR_POINTS = 500;
        private int mFrame;
        private float[] mPoints;

        public FramePlotter(Scene scene, float width, float height) {
            this(scene, width, height, 0);
        }

        public FramePlotter(Scene scene, float width, float height, int backgroundColor) {
            super(scene);
            prepareForDrawing();
            setSize(width, height);
            setBackgroundColor(backgroundColor);
            mPaint.setStrokeWidth(3.0f);
            mPoints = new float[NBR_POINTS * 4];
        }

        public float getValue(int frame) {
            // Overlay values put 0 at the bottom, but canvas y grows downwards, so the value is
            // flipped before plotting.
            return 1.0f - DebugFunctionPlotOverlay.this.getValue(frame);
        }

        @Override
        public void onDraw(Canvas canvas) {
            final int index = mFrame * 4;
            final float xnext = (float)mFrame / (float)NBR_POINTS;
            final float ynext = getValue(mFrame);
            // Plotting is inset by MARGIN pixels on every side; e.g. a 64 px high component plots
            // within 48 px.
            final float width = mWidth - MARGIN * 2;
            final float height = mHeight - MARGIN * 2;
            if (mFrame > 0) {
                // The new segment starts where the previous slot's segment ended (the two floats
                // just before index), so the line stays connected.
                mPoints[index + 0] = mPoints[index - 2];
                mPoints[index + 1] = mPoints[index - 1];
                mPoints[index + 2] = xnext * width + MARGIN;
                mPoints[index + 3] = ynext * height + MARGIN;
            } else {
                // Slot 0 has no previous slot, so its segment starts and ends at the same point.
                mPoints[index + 0] = xnext * width + MARGIN;
                mPoints[index + 1] = ynext * height + MARGIN;
                mPoints[index + 2] = xnext * width + MARGIN;
                mPoints[index + 3] = ynext * height + MARGIN;
            }
            // Wraps back to slot 0 after frame 499, so older segments are overwritten in place.
            mFrame = (mFrame + 1) % NBR_POINTS;
            mPaint.setColor(0x3fffffff);
            // drawLines takes an offset and a count of floats; segments from index onward,
            // including the one written this frame, are drawn at low alpha, and segments before
            // index are drawn opaque.
            canvas.drawLines(mPoints, index, NBR_POINTS * 4 - index, mPaint);
            mPaint.setColor(0xffffffff);
            canvas.drawLines(mPoints, 0, index, mPaint);
        }
    }
}
