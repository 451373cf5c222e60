/*
 * Holds the registry of ViewWrappers and attaches their containers as children, laying them out
 * but never drawing them. Registering (addComponent, removeComponent) and attaching
 * (addViewToHierarchy, removeFromViewHierarchy) are separate steps. A wrapper is measured and laid
 * out only when it is registered and its container's parent is this group. The group measures
 * itself at exactly the sizes in the specs, whatever their mode, and hands each child's measure
 * and layout to its wrapper.
 */
package com.velnenor.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The view group, inside the FlixView, that holds the views wrapped by the scene's
 * {@link ViewWrapper}s. It keeps them attached to the window, measured and laid out; the scene
 * draws them and hands them their touches, so this group draws nothing itself.
 */
public class ViewWrappersRoot extends ViewGroup {
    protected final ArrayList<ViewWrapper> mViewWrappers = new ArrayList<ViewWrapper>();

    public ViewWrappersRoot(Context context) {
        super(context);
        // Skips this group's own onDraw; the empty dispatchDraw keeps the children from being
        // drawn too.
        setWillNotDraw(true);
    }

    public void addComponent(ViewWrapper viewWrapper) {
        // Duplicates are ignored, so each wrapper is measured and laid out at most once per pass.
        if (!mViewWrappers.contains(viewWrapper)) {
            mViewWrappers.add(viewWrapper);
        }
    }

    public void removeComponent(ViewWrapper viewWrapper) {
        mViewWrappers.remove(viewWrapper);
    }

    /**
     * Attaches the wrapper's view (through its container) to the view hierarchy.
     */
    public void addViewToHierarchy(ViewWrapper viewWrapper) {
        ViewGroup container = viewWrapper.getContainer();
        // A container that already has a parent, here or elsewhere, is left in place, since a view
        // group refuses a child that already has a parent.
        if (container.getParent() == null) {
            addView(container);
        }
    }

    public void removeFromViewHierarchy(ViewWrapper viewWrapper) {
        ViewGroup container = viewWrapper.getContainer();
        // Only a container whose parent is this group is removed; a null container or one attached
        // elsewhere is ignored.
        if (container != null && container.getParent() == this) {
            removeView(container);
        }
    }

    /**
     * @return the registered wrapper that wraps the view, or null.
     */
    public ViewWrapper findViewWrapper(View view) {
        for (int i = 0; i < mViewWrappers.size(); i++) {
            ViewWrapper viewWrapper = mViewWrappers.get(i);
            if (viewWrapper.getView() == view) {
                return viewWrapper;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        for (int i = 0; i < mViewWrappers.size(); i++) {
            ViewWrapper viewWrapper = mViewWrappers.get(i);
            if (viewWrapper.getContainer().getParent() == this) {
                viewWrapper.handleOnMeasure();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < mViewWrappers.size(); i++) {
            ViewWrapper viewWrapper = mViewWrappers.get(i);
            if (viewWrapper.getContainer().getParent() == this) {
                viewWrapper.handleOnLayout();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The wrapped views are drawn by their ViewWrapper, in the scene's drawing order.
    }
}
