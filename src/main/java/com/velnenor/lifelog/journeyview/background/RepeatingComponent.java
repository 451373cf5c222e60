package com.velnenor.lifelog.journeyview.background;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Utils;

import java.util.Random;

/**
 * The RepeatingComponent class extends Component in order to add background elements that belongs
 * together and can be randomized horizontally together. The vertical position can optionally be
 * randomized within a given span.
 */
public class RepeatingComponent<T extends Component> extends Component {

    protected static final float NONE = Float.NEGATIVE_INFINITY;

    protected T mComponent;

    protected float mMinLeft;

    protected float mMaxLeft;

    protected float mMinRight;

    protected float mMaxRight;

    private float mRandomizeTop = Float.NEGATIVE_INFINITY;

    private float mRandomizeBottom = Float.NEGATIVE_INFINITY;

    protected float mRepeatLeft;

    protected float mRepeatRight;

    protected Random mRandom;

    /**
     * Instantiates a new RepeatingComponent.
     * @param scene The scene used in the component.
     * @param component The component containing the reusable component
     * @param random The Random used for adding componants in the repeating form.
     */
    public RepeatingComponent(Scene scene, T component, Random random) {
        super(scene);
        mComponent = component;
        mRandom = random;
        setSizeTo(component);
        addChild(component);
    }

    /**
     * Gets the component in this repeating component.
     * @return the contained component.
     */
    public T getComponent() {
        return mComponent;
    }

    public void setHorizontalRepetitionSpan(float minLeft, float maxLeft,
                                            float minRight, float maxRight) {
        mMinLeft = minLeft;
        mMaxLeft = maxLeft;
        mMinRight = minRight;
        mMaxRight = maxRight;
        // Setting the span immediately redraws both wrap edges.
        randomizeRepetition();
    }

    public void setVerticalRandomizationSpan(float top, float bottom) {
        mRandomizeTop = top;
        mRandomizeBottom = bottom;
    }

    /**
     * X is uniform between the current wrap edges. The horizontal span must already be set, or
     * both edges are 0.
     */
    public void randomizePosition() {
        setX(Utils.linear(mRepeatLeft, mRepeatRight, mRandom.nextFloat()));
        randomizeVerticalPosition();
    }

    /**
     * Wraps the component around to the opposite repetition edge once it has moved past one.
     */
    public void checkForRepetition() {
        float x = getX();
        if (x < mRepeatLeft) {
            float overflow = x - mRepeatLeft;
            if (overflow < mRepeatLeft) {
                overflow = 0;
            }
            // New edges are drawn before the jump, so the component lands on the fresh opposite
            // edge, carrying any overflow.
            randomizeRepetition();
            setX(mRepeatRight + overflow);
            randomizeVerticalPosition();
        } else if (x > mRepeatRight) {
            float overflow = x - mRepeatRight;
            if (overflow > mRepeatRight) {
                overflow = 0;
            }
            randomizeRepetition();
            setX(mRepeatLeft + overflow);
            randomizeVerticalPosition();
        }
    }

    private void randomizeRepetition() {
        float containedMinLeft = mComponent.getPointX(0.0f);
        float containedMaxRight = mComponent.getPointX(1.0f);

        // The left edge is an X where the child's right edge falls between mMinLeft and mMaxLeft,
        // so the child is fully outside the left side. For a child spanning 0 to 200 and a span of
        // -1000 to 0, the range is -1200 to -200. The right edge is chosen the same way using the
        // child's left edge.
        mRepeatLeft = Utils.linear(
                mMaxLeft - containedMaxRight, mMinLeft - containedMaxRight, mRandom.nextFloat());
        mRepeatRight = Utils.linear(
                mMinRight - containedMinLeft, mMaxRight - containedMinLeft, mRandom.nextFloat());
    }

    private void randomizeVerticalPosition() {
        // Vertical randomization stays off until setVerticalRandomizationSpan replaces the NONE
        // sentinels.
        if (mRandomizeTop != NONE && mRandomizeBottom != NONE) {
            setY(Utils.linear(mRandomizeTop, mRandomizeBottom, mRandom.nextFloat()));
        }
        // This hook runs on every randomization, even when Y was not changed.
        onRandomized();
    }

    protected void onRandomized() {

    }

    /**
     * The contained component is kept the same size as this wrapper.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mComponent.setSize(width, height);
    }
}
