package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.os.Build;

import java.util.ArrayList;

/**
 * A layer which can surround a sub-tree of the Component hierarchy consisting of some other
 * components.
 * <p>
 * A DrawingLayer can be used to draw transparent subtrees properly, e.g. for menu popouts.
 * This is done by first drawing the DrawingLayer to an offscreen buffer, then draw the buffer
 * onto the regular context.
 */
public class DrawingLayer extends Component {
    protected boolean mEnabled;
    protected ArrayList<DrawingArea> mAreas;
    protected DrawingArea mMainArea;

    /**
     * Equivalent to <code>DrawingLayer(scene, 0, 0, false)</code>
     */
    public DrawingLayer(Scene scene) {
        this(scene, 0, 0, false);
    }

    /**
     * Equivalent to <code>DrawingLayer(scene, 0, 0, clip)</code>
     */
    public DrawingLayer(Scene scene, boolean clip) {
        this(scene, 0, 0, clip);
    }

    /**
     * Equivalent to <code>DrawingLayer(scene, width, height, false)</code>
     */
    public DrawingLayer(Scene scene, float width, float height) {
        this(scene, width, height, false);
    }

    /**
     * Creates a new drawing layer.
     *
     * @param scene the scene in which this DrawingLayer lives.
     * @param width the initial width of this DrawingLayer.
     * @param height the initial height of this DrawingLayer.
     * @param clip see {@link #setClipChildrenToLayer(boolean)}.
     */
    public DrawingLayer(Scene scene, float width, float height, boolean clip) {
        super(scene);

        // The main area must exist before setSize is called, because the setSize override forwards
        // the size to it.
        mMainArea = new DrawingArea(getScene(), clip);
        mAreas = new ArrayList<DrawingArea>();
        mEnabled = true;

        prepareForDrawing();
        setSize(width, height);
        setClipChildrenToLayer(clip);
    }

    /**
     * Sets whether or not this DrawingLayer is enabled
     *
     * When disabled, all DrawingAreas are ignored and any drawing is done normally.
     * DrawingLayers are enabled by default.
     *
     * @param enabled enables a DrawingLayer when true
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // The main area always covers the whole layer.
        mMainArea.setSize(width, height);
    }

    /**
     * Set whether or not the children of this DrawingLayer are clipped to this DrawingLayer's
     * edges.
     *
     * Normally, children can be drawn outside of their parents boundaries, but when using a
     * DrawingLayer, children are often required to draw only inside the area of the DrawingLayer.
     *
     * @param clip clips the children to only draw inside this DrawingLayer
     */
    public void setClipChildrenToLayer(boolean clip) {
        mMainArea.setClipChildrenToArea(clip);
    }


    @Override
    public int addChild(Component child) {
        // Areas are kept in mAreas and applied as canvas layers, not drawn as children, so they
        // must go through addArea.
        if (child instanceof DrawingArea) {
            throw new IllegalArgumentException("DrawingAreas must be added using addArea().");
        }
        return super.addChild(child);
    }

    @Override
    public int addChildAt(int index, Component child) {
        if (child instanceof DrawingArea) {
            throw new IllegalArgumentException("DrawingAreas must be added using addArea().");
        }
        return super.addChildAt(index, child);
    }

    /**
     * Add a drawing area to this DrawingLayer.
     *
     * Any added area will be accessible using getArea().
     *
     * @param area the DrawingArea to add to the DrawingLayer
     */
    public void addArea(DrawingArea area) {
        mAreas.add(area);
        // The parent is set without adding the area to the child list, so the area is never drawn
        // or dispatched as a child. Only its geometry is used.
        area.mParent = this;
    }

    /**
     * Removes a drawing area from this DrawingLayer.
     * <p>
     * Using Component.removeChild would still leave the area.
     *
     * @param area the DrawingArea to remove from the DrawingLayer
     */
    public void removeArea(DrawingArea area) {
        // Has no effect if the area was not added. The parent is cleared either way.
        mAreas.remove(area);
        area.mParent = null;
    }

    /**
     * Returns the area at index.
     *
     * @param index the index of the area in the DrawingLayer.
     * @return the area at index
     */
    public DrawingArea getArea(int index) {
        return mAreas.get(index);
    }

    @Override
    protected void drawChildren(Canvas canvas, float worldX, float worldY, DrawingState state) {
        if (!mEnabled) {
            super.drawChildren(canvas, worldX, worldY, state);

        } else {
            float a = getAlpha();
            // When the combined alpha falls below the value DrawableImage treats as fully
            // transparent, the children and the layers are skipped entirely.
            if (a * state.mAlpha >= 0.0019607844f) {
                // Restoring to this count pops every layer saved by the areas below, however many
                // there are.
                int saveCount = canvas.getSaveCount();
                if (mAreas.isEmpty()) {
                    // With no added areas, the main area covering the whole layer is used instead.
                    mMainArea.apply(canvas, worldX, worldY);
                    super.drawChildren(canvas, worldX, worldY, state);

                } else {
                    int nbrDrawingAreas = mAreas.size();

                    for (int i = 0; i < nbrDrawingAreas; i++) {
                        DrawingArea area = mAreas.get(i);
                        // Each area pushes its own layer. Children are drawn into the innermost
                        // one, and all of them are composited when restored.
                        area.apply(canvas, worldX, worldY);
                    }

                    super.drawChildren(canvas, worldX, worldY, state);

                }

                canvas.restoreToCount(saveCount);
            }
        }

    }

    /**
     * The DrawingArea is a Component that has support for setting the clip and transform of the
     * canvas that will be applied to the children of the DrawingLayer.
     *
     * Any transformation caused by setRotation, setScaling, setCameraProjection and
     * setCameraPerspective will cause an UnsupportedOperationException to be thrown.
     *
     */
    public static class DrawingArea extends Component {
        /**
         * Holds a canvas save flag value rather than a boolean.
         */
        protected int mClipChildrenToArea;

        public DrawingArea(Scene scene) {
            this(scene, 0, 0, false);
        }

        public DrawingArea(Scene scene, boolean clipChildrenToArea) {
            this(scene, 0, 0, clipChildrenToArea);
        }

        public DrawingArea(Scene scene, float width, float height) {
            this(scene, width, height, false);
        }

        public DrawingArea(Scene scene, float width, float height, boolean clipChildrenToArea) {
            super(scene);

            prepareForDrawing();
            setSize(width, height);
            setClipChildrenToArea(clipChildrenToArea);
        }

        public void setClipChildrenToArea(boolean clipChildrenToArea) {
            // 16 is the canvas flag for clipping to the layer
            mClipChildrenToArea = clipChildrenToArea ? 16 : 0;
        }

        /**
         * apply() uses only position, pivot, size and padding, so transforms could not be honoured
         * and are rejected.
         */
        @Override
        public void setCameraProjection(int distanceZ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setCameraPerspective(float perspectiveFactor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setRotation(float degrees) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setRotation(float rx, float ry, float rz) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setScaling(float scaleX, float scaleY) {
            throw new UnsupportedOperationException();
        }

        public void apply(Canvas canvas, float scrollX, float scrollY) {
            // An area that is not set to visible pushes no layer.
            if (mSetToVisible) {
                float x = mX;
                float y = mY;
                float offsetX;
                float offsetY;
                if (mPadding != null) {
                    // Example: pivot 0.5 and width 100 with no padding give an offset of -50.
                    offsetX = -mPivotX * getWidth() + mPadding.left;
                    offsetY = -mPivotY * getHeight() + mPadding.top;
                } else {
                    offsetX = -mPivotX * mWidth;
                    offsetY = -mPivotY * mHeight;
                }

                if (!mDrawOnSubPixels) {
                    // The scroll values are used only to compute the snapping fraction. The layer
                    // rectangle is built from the area's own position.
                    float x2 = scrollX + x;
                    float y2 = scrollY + y;
                    float fractionX = x2 - (int) (x2);
                    float fractionY = y2 - (int) (y2);

                    // Snap the position to the nearest whole pixel.
                    if (!(fractionX < 0.5f)) {
                        // Example: 10.7 gives fraction -0.3, so x moves up to 11. 10.3 gives 0.3,
                        // so x moves down to 10. For negative positions such as -2.3, truncation
                        // gives -0.3, which moves x to -2.
                        fractionX -= 1f;
                    }
                    x -= fractionX;
                    if (!(fractionY < 0.5f)) {
                        fractionY -= 1f;
                    }
                    y -= fractionY;

                    // Round the pivot to an integer.
                    offsetX = (int) (offsetX < 0 ? offsetX - 0.5f : offsetX + 0.5f);
                    offsetY = (int) (offsetY < 0 ? offsetY - 0.5f : offsetY + 0.5f);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The rectangle runs from the pivot-adjusted corner for the area's width and
                    // height.
                    canvas.saveLayer(x + offsetX, y + offsetY,
                            getWidth() + (x + offsetX), getHeight() + (y + offsetY), null);
                } else {
                    // 4 is the canvas flag for a layer with alpha
                    canvas.saveLayer(x + offsetX, y + offsetY,
                            getWidth() + (x + offsetX), getHeight() + (y + offsetY), null,
                            mClipChildrenToArea | 4);
                }
            }
        }
    }
}
