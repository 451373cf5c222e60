package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;

/**
 * Positions a component by pointing from one component point to another and having the
 * target component move to the pointed position.
 * <p>
 * Coordinates are set at construction time and repositioned when this or the source component's
 * bounds changes.
 */
public class PlaceModifier extends ComponentModifier {

    /**
     * A sentinel meaning the target has no own pivot point, so it is positioned with the plain
     * two-argument setPosition. Negative infinity cannot be a real relative coordinate.
     */
    protected static final float PIVOT_POINT = Float.NEGATIVE_INFINITY;

    private float mAgainstPointX;
    private float mAgainstPointY;
    private int mAgainstEdge;
    private float mMyPointX;
    private float mMyPointY;
    private int mMyEdge;
    private float mOffsetX;
    private float mOffsetY;

    protected ComponentListeners.BoundsChangeListener mBoundsChangeListener;

    /**
     * Constructs a new modifier.
     */
    public PlaceModifier() {
        this(null);
    }

    /**
     * Constructs a new modifier.
     *
     * @param target The target component to modify.
     */
    public PlaceModifier(Component target) {
        super(target);

        // By default the target's center is placed on the source's center.
        place(0.5f, 0.5f, 0.5f, 0.5f);

        mBoundsChangeListener = new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                // The reference point is always read from the source (the target), also when the
                // placed component's own size changed.
                apply();
            }
        };
    }

    /**
     * Sets this modifier to place its target on the same position as a specified point
     * on the source component.
     *
     * @param againstPointX The relative x of the pivot point on the source component.
     * @param againstPointY The relative y of the pivot point on the source component.
     *
     * @return This modifier.
     */
    public PlaceModifier place(float againstPointX, float againstPointY) {
        // The own point is set to the sentinel, so only the source point matters.
        return place(PIVOT_POINT, PIVOT_POINT, 0, againstPointX, againstPointY, 0);
    }

    /**
     * Sets this modifier to place its target on the same position as a specified point
     * on the source component.
     *
     * @param againstPointX The relative x of the pivot point on the source component.
     * @param againstPointY The relative y of the pivot point on the source component.
     * @param againstEdge Which edge the pivot point should wrap around (set to 0 for
     * line/no wrapping).
     *
     * @return This modifier.
     */
    public PlaceModifier place(float againstPointX, float againstPointY, int againstEdge) {
        return place(PIVOT_POINT, PIVOT_POINT, 0, againstPointX, againstPointY, againstEdge);
    }

    /**
     * Sets this modifier place its target so that one of its points matches a point on the
     * source component.
     *
     * @param myPointX The relative x of the pivot point on the target component.
     * @param myPointY The relative y of the pivot point on the target component.
     * @param againstPointX The relative x of the pivot point on the source component.
     * @param againstPointY The relative y of the pivot point on the source component.
     *
     * @return This modifier.
     */
    public PlaceModifier place(float myPointX, float myPointY, float againstPointX,
            float againstPointY) {
        return place(myPointX, myPointY, 0, againstPointX, againstPointY, 0);
    }

    /**
     * Sets this modifier place its target so that one of its points matches a point on the
     * source component.
     *
     * @param myPointX The relative x of the pivot point on the target component.
     * @param myPointY The relative y of the pivot point on the target component.
     * @param myEdge Which edge the pivot point should wrap around (set to 0 for
     * line/no wrapping).
     * @param againstPointX The relative x of the pivot point on the source component.
     * @param againstPointY The relative y of the pivot point on the source component.
     * @param againstEdge Which edge the pivot point should wrap around (set to 0 for
     * line/no wrapping).
     *
     * @return This modifier.
     */
    public PlaceModifier place(float myPointX, float myPointY, int myEdge,
            float againstPointX, float againstPointY, int againstEdge) {
        // Only stores values. They take effect at the next apply or bounds change.
        mMyPointX = myPointX;
        mMyPointY = myPointY;
        mMyEdge = myEdge;
        mAgainstPointX = againstPointX;
        mAgainstPointY = againstPointY;
        mAgainstEdge = againstEdge;
        return this;
    }

    /**
     * Sets an additive offset.
     *
     * @param offsetX x offset.
     * @param offsetY y offset.
     *
     * @return This modifier.
     */
    public PlaceModifier setPositionOffset(float offsetX, float offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        return this;
    }

    @Override
    protected void onAddedTo(Component component) {
        // Applied once now, then kept current by the listeners. getTarget must be non-null here.
        apply();
        component.getListeners().addListener(mBoundsChangeListener);
        getTarget().getListeners().addListener(mBoundsChangeListener);
    }

    @Override
    protected void onRemovedFrom(Component component) {
        component.getListeners().removeListener(mBoundsChangeListener);
        getTarget().getListeners().removeListener(mBoundsChangeListener);
    }

    @Override
    public void apply(float amount) {
        Component component = getTarget();
        apply(component, component.getWidth(), component.getHeight());
    }

    protected void apply(Component component, float width, float height) {
        // An edge value of 0 means no wrapping around an edge.
        float x = component.getPointX(mAgainstPointX, mAgainstEdge);
        float y = component.getPointY(mAgainstPointY, mAgainstEdge);
        // Only X is checked, because every place overload sets both coordinates together.
        if (mMyPointX == PIVOT_POINT) {
            // The offset is added to the source point before positioning.
            getComponent().setPosition(mOffsetX + x, mOffsetY + y);
        } else {
            getComponent().setPosition(mOffsetX + x, mOffsetY + y, mMyPointX, mMyPointY, mMyEdge);
        }
    }
}
