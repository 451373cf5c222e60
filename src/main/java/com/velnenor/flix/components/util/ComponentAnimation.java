/*
 * Animates one component's alpha over a fixed duration by filling in the base Animation's start,
 * update and finish callbacks. The setters configure the animation before it runs. onStart fixes
 * the starting alpha, optionally shows the component and notifies listeners. Each update sets the
 * alpha from interpolate of start, target and progress, then invalidates the component's scene.
 * onFinish notifies the listeners again.
 */
package com.velnenor.flix.components.util;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.Animation;

import java.util.ArrayList;

/**
 * An animation of the properties of one component over a duration, run by adding it to the
 * scene's scheduler. A start value of {@link Float#POSITIVE_INFINITY} means the value the
 * component has when the animation starts.
 */
public class ComponentAnimation extends Animation {

    /**
     * Start and finish of a component animation.
     */
    public interface Listener {
        void onStart(ComponentAnimation animation);

        void onFinish(ComponentAnimation animation);

        /** Empty implementations, to override the needed callbacks only. */
        abstract class Adapter implements Listener {
            @Override public void onStart(ComponentAnimation animation) { }
            @Override public void onFinish(ComponentAnimation animation) { }
        }
    }

    protected final Component mComponent;
    protected final ArrayList<Listener> mComponentListeners = new ArrayList<Listener>(2);
    /**
     * Set only by setAlpha; without it, updates leave the alpha alone and only invalidate the
     * scene.
     */
    protected boolean mAnimateAlpha;
    protected float mAlphaFrom;
    protected float mAlphaTo;
    /**
     * The start alpha actually used, fixed in onStart so that a POSITIVE_INFINITY start resolves
     * to the alpha at start time rather than at setup time.
     */
    protected float mAlphaStart;
    protected boolean mVisibleOnStart;

    public ComponentAnimation(Component component, int durationMillis) {
        super(durationMillis);
        mComponent = component;
        // The finish is reported on the update that reaches the end, not one update later.
        setDelayedFinish(false);
    }

    public Component getComponent() {
        return mComponent;
    }

    /**
     * Animates the alpha from one value to another.
     */
    public ComponentAnimation setAlpha(float from, float to) {
        mAnimateAlpha = true;
        mAlphaFrom = from;
        mAlphaTo = to;
        return this;
    }

    /**
     * Makes the component visible when the animation starts.
     */
    public ComponentAnimation setVisibleOnStart() {
        mVisibleOnStart = true;
        return this;
    }

    public void addListener(Listener listener) {
        mComponentListeners.add(listener);
    }

    @Override
    public void onStart() {
        mAlphaStart = mAlphaFrom == Float.POSITIVE_INFINITY ? mComponent.getAlpha() : mAlphaFrom;
        if (mVisibleOnStart) {
            mComponent.setVisible(true);
        }
        for (int i = 0; i < mComponentListeners.size(); i++) {
            mComponentListeners.get(i).onStart(this);
        }
    }

    @Override
    public void onUpdate(float value, float delta) {
        if (mAnimateAlpha) {
            mComponent.setAlpha(interpolate(mAlphaStart, mAlphaTo, value));
        }
        // A component that is in no scene still gets its alpha changed, but nothing is
        // invalidated.
        if (mComponent.getScene() != null) {
            mComponent.getScene().invalidate();
        }
    }

    @Override
    public void onFinish() {
        for (int i = 0; i < mComponentListeners.size(); i++) {
            mComponentListeners.get(i).onFinish(this);
        }
    }
}
