/*
 * Draws debug outlines and fills with one shared static Paint. renderDebug outlines a component's
 * own bounds, renderCullingArea outlines its culling area moved into local coordinates, and the
 * two filled helpers paint a band or a rectangle. Each method sets the paint's style and color and
 * draws inside one block synchronized on that paint, so concurrent calls cannot change the paint
 * between setting and drawing.
 */
package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Debug rendering of one component: its borders and its culling area. Drawn only while
 * {@link com.velnenor.flix.debug.FlixConfiguration#sDebugEnabled} is set. The canvas passed in is
 * the component's own, with its own area at (0, 0, width, height).
 */
public class ComponentDebug {
    /** Renders the borders of every component. */
    public static boolean sDebugRenderAllBorders;

    private static final int BORDER_COLOR = 0xFFFF00FF;
    private static final int CULLING_COLOR = 0xFF00FF00;
    /**
     * Shared by every caller, and it keeps whatever the last call set, so each draw sets style and
     * color first while holding the lock on it.
     */
    private static final Paint sPaint = new Paint();
    /**
     * Scratch rectangle, used only while holding the sPaint lock.
     */
    private static final RectF sRect = new RectF();

    protected final Component mComponent;
    /** Renders the borders of this component. */
    public boolean mRenderBorders;
    /** Renders the culling area of this component. */
    public boolean mRenderCullingArea;

    public ComponentDebug(Component component) {
        mComponent = component;
    }

    public boolean isRenderingBorders() {
        return mRenderBorders;
    }

    public boolean isRenderingCullingArea() {
        return mRenderCullingArea;
    }

    /**
     * Draws the outline of the component's own area.
     */
    public static void renderDebug(Component component, Canvas canvas) {
        synchronized (sPaint) {
            stroke(BORDER_COLOR);
            canvas.drawRect(0, 0, component.getWidth(), component.getHeight(), sPaint);
        }
    }

    /**
     * Draws the outline of the culling area, which is kept in drawn (scene) coordinates.
     */
    public static void renderCullingArea(Component component, Canvas canvas) {
        RectF area = component.getCullingArea();
        if (area != null) {
            synchronized (sPaint) {
                stroke(CULLING_COLOR);
                sRect.set(area);
                // Example: a culling area whose left is 120, on a component drawn at left 100, is
                // outlined at x = 20 on the component's canvas.
                sRect.offset(-component.getDrawnLeft(), -component.getDrawnTop());
                canvas.drawRect(sRect, sPaint);
            }
        }
    }

    /**
     * Draws an outline around the inner rectangle and fills the band between it and the outer
     * rectangle (e.g. the touch padding) with a translucent version of the color.
     */
    public static void renderFilledBorder(Canvas canvas, float left, float top, float right,
            float bottom, float outerLeft, float outerTop, float outerRight, float outerBottom,
            int color) {
        synchronized (sPaint) {
            // Half the alpha of the outline: 0x7F00FFFF fills with 0x3F00FFFF.
            fill(((color >>> 25) << 24) | (color & 0x00FFFFFF));
            // The top and bottom bands span the full outer width and the side bands only the
            // height between top and bottom, so no area is filled twice and the translucent
            // corners stay even.
            canvas.drawRect(outerLeft, outerTop, outerRight, top, sPaint);
            canvas.drawRect(outerLeft, bottom, outerRight, outerBottom, sPaint);
            canvas.drawRect(outerLeft, top, left, bottom, sPaint);
            canvas.drawRect(right, top, outerRight, bottom, sPaint);
            stroke(color);
            canvas.drawRect(left, top, right, bottom, sPaint);
        }
    }

    public static void renderFilledRect(Canvas canvas, float left, float top, float right,
            float bottom, int color) {
        synchronized (sPaint) {
            fill(color);
            canvas.drawRect(left, top, right, bottom, sPaint);
        }
    }

    private static void stroke(int color) {
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(1);
        sPaint.setColor(color);
    }

    private static void fill(int color) {
        sPaint.setStyle(Paint.Style.FILL);
        sPaint.setColor(color);
    }
}
