package com.velnenor.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.Utils;

/**
 * This component wraps a View from the regular Android API to be shown in Flix.
 * <p>
 * It forwards touch and hover events to the View, and has an api to set size of the
 * View regardless of what size it actually is.
 * <p>
 * By default ViewWrapper will force the view to the given size, practically making it stretch or
 * shrink to the new size. If you want to avoid this you either need to call
 * {@link #setForceViewToSize(boolean)} with "false" as parameter, or use {@link #PREFERRED}
 * instead of explicit sizes. The view is then measured with the requested size and the
 * {@link Component} is sized according to the measured view size.
 */
public class ViewWrapper extends TouchArea {
    /** Use this to set the width or height to the size the original view wants itself.*/
    public static final int PREFERRED = -1;
    /** Don't change the view's alpha. */
    public static final float ALPHA_UNCHANGED = Float.NEGATIVE_INFINITY;

    protected ViewWrapperContainer mContainer;
    protected View mView;

    protected int mRequestedWidth;
    protected int mRequestedHeight;
    /**
     * Alpha waiting to be applied in onDraw, or ALPHA_UNCHANGED when there is none.
     */
    protected float mViewAlpha;

    protected boolean mReleaseOnDrag;
    protected boolean mCachedDrawingEnabled;
    protected boolean mAutoUpdateViewBounds = true;
    protected boolean mAutoUpdateViewVisibility = true;
    protected boolean mAutoUpdateViewHierarchy = true;
    protected boolean mForceViewToSize = true;
    protected boolean mAutoBuildDisplayList;
    protected boolean mInitialized;
    protected boolean mDisposeOnRemoved;

    protected RectF mDirty;
    protected RectF mPrevDirty;

    /**
     * Create a new ViewWrapper with a size of {@link #PREFERRED} for width and height.
     *
     * @param scene The scene this component belongs to.
     * @param view The Android view that will be wrapped in the Component.
     */
    public ViewWrapper(Scene scene, View view) {
        this(scene, view, PREFERRED, PREFERRED);
    }

    /**
     * Create a new ViewWrapper with a width and height in pixels, rounded to whole pixels.
     *
     * @param scene The scene this component belongs to.
     * @param view The Android view that will be wrapped in the Component.
     * @param normalizedWidth The width of the Component.
     * @param normalizedHeight The height of the Component.
     */
    public ViewWrapper(Scene scene, View view, float normalizedWidth, float normalizedHeight) {
        this(scene, view, normalizedWidth, normalizedHeight, null);
    }

    /**
     * Create a new ViewWrapper with a width and height defined in pixels.
     *
     * @param scene The scene this component belongs to.
     * @param view The Android view that will be wrapped in the Component.
     * @param pixelWidth The pixel width of the Component. Use {@link #PREFERRED} to
     * make up its own size.
     * @param pixelHeight The pixel height of the Component. Use {@link #PREFERRED} to
     * make up its own size.
     */
    public ViewWrapper(Scene scene, View view, int pixelWidth, int pixelHeight) {
        this(scene, view, pixelWidth, pixelHeight, null);
    }

    /**
     * Create a new ViewWrapper from a layout resource id with a size of {@link #PREFERRED} for
     * width and height.
     *
     * @param scene The scene this component belongs to.
     * @param layoutId The layout resource to inflate into the view that displays in the component.
     */
    public ViewWrapper(Scene scene, int layoutId) {
        this(scene, ViewWrapper.<View>inflate(scene.getContext(), layoutId),
                PREFERRED, PREFERRED, null);
    }

    /**
     * Create a new ViewWrapper from a layout resource id with a width and height in pixels,
     * rounded to whole pixels.
     *
     * @param scene The scene this component belongs to.
     * @param layoutId The layout resource to inflate into the view that displays in the component.
     * @param normalizedWidth The width of the Component.
     * @param normalizedHeight The height of the Component.
     */
    public ViewWrapper(Scene scene, int layoutId, float normalizedWidth, float normalizedHeight) {
        this(scene, ViewWrapper.<View>inflate(scene.getContext(), layoutId),
                normalizedWidth, normalizedHeight, null);
    }

    /**
     * Create a new ViewWrapper from a layout resource id with pixel values for width
     * and height.
     *
     * @param scene The scene this component belongs to.
     * @param layoutId The layout resource to inflate into the view that displays in the Component.
     * @param pixelWidth The pixel width of the Component.
     * @param pixelHeight The pixel height of the Component.
     */
    public ViewWrapper(Scene scene, int layoutId, int pixelWidth, int pixelHeight) {
        this(scene, ViewWrapper.<View>inflate(scene.getContext(), layoutId),
                pixelWidth, pixelHeight, null);
    }

    /**
     * Create a new ViewWrapper with a width and height in pixels, rounded to whole pixels.
     *
     * @param scene The scene this component belongs to.
     * @param view The Android view that will be wrapped in the Component.
     * @param normalizedWidth The width of the Component.
     * @param normalizedHeight The height of the Component.
     * @param container The ViewWrapperContainer to use, one is created if null is passed.
     */
    public ViewWrapper(Scene scene, View view, float normalizedWidth, float normalizedHeight,
                ViewWrapperContainer container) {
        this(scene, view, Math.round(normalizedWidth), Math.round(normalizedHeight), container);
    }

    /**
     * Create a new ViewWrapper with a width and height defined in pixels.
     *
     * @param scene The scene this component belongs to.
     * @param view The Android view that will be wrapped in the Component.
     * @param pixelWidth The pixel width of the Component. Use {@link #PREFERRED} to
     * make the Component use the view's width.
     * @param pixelHeight The pixel height of the Component. Use {@link #PREFERRED} to
     * make the Component use the view's height.
     * @param container The ViewWrapperContainer to use, one is created if null is passed.
     */
    public ViewWrapper(Scene scene, View view, int pixelWidth, int pixelHeight,
            ViewWrapperContainer container) {
        super(scene);

        mRequestedWidth = pixelWidth;
        mRequestedHeight = pixelHeight;
        if (container != null) {
            mContainer = container;
        } else {
            // Each wrapper gets its own container unless one is passed in.
            mContainer = new ViewWrapperContainer(scene.getContext());
        }
        mPrevDirty = new RectF();
        mDirty = new RectF();

        // Keeps the view's visibility in step with the component while automatic visibility is
        // enabled.
        getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(Component component, boolean visibleOnScreen) {
                if (mAutoUpdateViewVisibility) {
                    updateViewVisibility();
                }
            }
        });

        // Drag tracking is needed for onTouch to receive the drag action used by setReleaseOnDrag.
        setTrackTouchDragging(true);
        prepareForDrawing();
        setView(view);
    }

    /**
     * Inflate a view from a layout resource and set it to be the view that is shown in this
     * Component.
     *
     * @param layoutId The layout resource to inflate for this view.
     * @see #setView(View)
     */
    public void setView(int layoutId) {
        setView(inflate(getScene().getContext(), layoutId));
    }

    /**
     * Set a view to be the view that is shown in this Component.
     * ViewWrapper does not allow you to set a new view once set, create a new component for that.
     * @param view The view to display in the Component.
     */
    public void setView(View view) {
        // A wrapper owns at most one view for its whole life.
        if (mInitialized) {
            throw new IllegalArgumentException("Cannot set a View twice on a ViewWrapper: " + this);
        }

        // A null view leaves mInitialized false, so a view can still be set later.
        if (view != null) {
            // Checked before the general parent check so the message can name the wrapper that
            // already owns the view.
            if (view.getParent() instanceof ViewWrapperContainer) {
                ViewWrapper viewWrapper = null;
                if (getViewWrappersRoot() != null) {
                    viewWrapper = getViewWrappersRoot().findViewWrapper(view);
                }
                throw new IllegalArgumentException("View already has a ViewWrapper: "
                        + view + ", wrapper: " + viewWrapper);
            }

            if (view.getParent() != null) {
                throw new IllegalArgumentException("View already has a parent: " + view);
            }

            mInitialized = true;
            mView = view;
            // Any alpha below 1 is kept and applied on the first draw. Full opacity needs no
            // update.
            if (mView.getAlpha() < 1) {
                mViewAlpha = mView.getAlpha();
            } else {
                mViewAlpha = ALPHA_UNCHANGED;
            }
        }

        // A zero width or height skips sizing, leaving the component unsized until setSize is
        // called. PREFERRED is -1, so it still measures.
        if (mRequestedWidth != 0 && mRequestedHeight != 0) {
            setSize(mRequestedWidth, mRequestedHeight);
        }
    }

    /**
     * @return The view attached to this Component.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView() {
        return (T) mView;
    }

    /**
     * Release the view and the container from this Component.
     */
    public void dispose() {
        // After this the component must not be sized, drawn or added to a scene again, since those
        // paths use mView and mContainer.
        mView = null;
        mContainer = null;
    }

    /**
     * @return The last requested width of this component in pixels.
     */
    public int getRequestedWidth() {
        return mRequestedWidth;
    }

    /**
     * @return The last requested height of this component in pixels.
     */
    public int getRequestedHeight() {
        return mRequestedHeight;
    }

    /**
     * @param enabled If true the ViewWrapper aborts the touch gesture when dragging and sends
     *                the event with action set to {@link MotionEvent#ACTION_CANCEL} to the view.
     */
    public void setReleaseOnDrag(boolean enabled) {
        mReleaseOnDrag = enabled;
    }

    /**
     * Set to enable to use the view's caching of rendering, this means the view is cached in
     * an offscreen buffer. This consumes memory and should be used for complex views that doesn't
     * change often.
     */
    public void setCachedDrawingEnabled(boolean enabled) {
        // Acts only on a real change, so repeated calls don't reset the layer type. The layer
        // Paint is shared by all wrappers and created on first use.
        boolean doEnable = enabled && !mCachedDrawingEnabled;
        boolean doDisable = !enabled && mCachedDrawingEnabled;
        if (doEnable) {
            if (sLayerPaint == null) {
                sLayerPaint = new Paint();
            }
            // Needs a view set. mView is dereferenced without a check.
            mView.setLayerType(View.LAYER_TYPE_HARDWARE, sLayerPaint);
        } else if (doDisable) {
            mView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        mCachedDrawingEnabled = enabled;
    }

    /**
     * Set this to false to stop the container from being translated to the drawn position
     * of the Component. The default is true.
     * When set to false the translation of the container is reset and the position of the
     * view is manually controlled.
     */
    public void setAutoUpdateViewBounds(boolean enabled) {
        mAutoUpdateViewBounds = enabled;
        if (!enabled) {
            // Clears the last automatic translation so the position can be set manually from zero.
            mContainer.setTranslationX(0);
            mContainer.setTranslationY(0);
        }
    }

    /**
     * Disable the ViewWrapper from setting the visibility on the view. Note that if you disable
     * it and then enable again, the view's visibility will be set automatically.
     * The visibility of the view aligns with the {@link Component#isVisibleOnScreen()} method.
     * @param enabled If enabled the ViewWrapper will set the view visibility to the same as
     *                the Component's visibility. If disabled, the visibility of the view is
     *                manually controlled.
     */
    public void setAutoUpdateViewVisibility(boolean enabled) {
        mAutoUpdateViewVisibility = enabled;
        if (enabled) {
            // Re-enabling syncs the view's visibility right away instead of waiting for the next
            // visibility change.
            updateViewVisibility();
        }
    }

    /**
     * Disable the ViewWrapper from adding and removing the view from the hierarchy automatically.
     * The view will be added to the hierarchy when this Component is added to the Scene, and
     * removed when removed from the Scene.
     * @param enabled If disabled the view hierarchy is the responsibility of the developer.
     *                Default is true
     */
    public void setAutoUpdateViewHierarchy(boolean enabled) {
        mAutoUpdateViewHierarchy = enabled;
    }

    /**
     * @param enabled If enabled a new display list is requested each time the view is
     *                connected to its container.
     * @see #requestBuildDisplayList()
     */
    public void setAutoBuildDisplayList(boolean enabled) {
        mAutoBuildDisplayList = enabled;
    }

    /**
     * Set this to false to have ViewWrappers simply layout the view according to its measured
     * size and not force the view to become the desired size.
     * @param enabled If true the view is forced to the requested size. Default is true.
     */
    public void setForceViewToSize(boolean enabled) {
        mForceViewToSize = enabled;
    }

    /**
     * Requests the scene to build a new display list for the view.
     */
    public void requestBuildDisplayList() {
        getScene().requestBuildViewDisplayList(mContainer);
    }

    protected boolean connectWithView() {
        boolean doDisconnect = false;
        // Attaches only when the container is empty, so a repeated call never adds the view twice.
        if (mContainer.getChildCount() == 0) {
            doDisconnect = true;
            if (mView != null) {
                mContainer.addView(mView);
            }
            mContainer.setViewWrapper(this);

            if (mAutoBuildDisplayList) {
                requestBuildDisplayList();
            }
        }
        return doDisconnect;
    }

    protected void disconnectFromView() {
        if (mView != null) {
            mContainer.removeView(mView);
        }
        mContainer.setViewWrapper(null);
    }

    protected void addToViewWrappersRoot() {
        ViewWrappersRoot viewWrappersRoot = getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            viewWrappersRoot.addComponent(this);
        }
    }

    protected void removeFromViewWrappersRoot() {
        ViewWrappersRoot viewWrappersRoot = getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            viewWrappersRoot.removeComponent(this);
        }
    }

    public void addViewToHierarchy() {
        ViewWrappersRoot viewWrappersRoot = getViewWrappersRoot();
        if (viewWrappersRoot != null && mView != null) {
            viewWrappersRoot.addViewToHierarchy(this);
        }
    }

    public void removeViewFromHierarchy() {
        ViewWrappersRoot viewWrappersRoot = getViewWrappersRoot();
        if (viewWrappersRoot != null && mView != null) {
            viewWrappersRoot.removeFromViewHierarchy(this);
        }
    }

    protected void handleOnMeasure() {
        // Measures again at the container's current measured size with EXACTLY specs, so a layout
        // pass never changes the size chosen in setSize.
        int exactWidth = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int exactHeight = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
        mContainer.measure(exactWidth, exactHeight);
    }

    protected void handleOnLayout() {
        // The container always sits at the origin. Its on-screen position comes from the
        // translation set in onDraw.
        mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
    }

    protected void invalidate(boolean rectangleless) {
        // Before the first draw the on-screen bounds are unknown, so the whole scene is repainted.
        // Setting mPrevDirty to the full scene makes the next bounded call repaint everything once
        // more.
        if (rectangleless || !hasBeenDrawn()) {
            mScene.invalidate();
            mPrevDirty.set(0, 0, mScene.getWidth(), mScene.getHeight());
        } else {
            // Invalidates the old and new bounds together so the area the component left is
            // repainted too. Example: previous (0,0,100,50) and new (20,0,120,50) invalidate
            // (0,0,120,50), and (20,0,120,50) is kept for the next call.
            ComponentTransform.calculateComponentBoundingRectOnScreen(this, mDirty);
            if (!mDirty.equals(mPrevDirty)) {
                // Invalidate both the old and the new bounds, and remember the new ones
                float x1 = mDirty.left;
                float y1 = mDirty.top;
                float x2 = mDirty.right;
                float y2 = mDirty.bottom;
                mDirty.union(mPrevDirty);
                mPrevDirty.set(x1, y1, x2, y2);
            }
            mScene.invalidate(mDirty);
        }
    }

    @Override
    public void onAddedToScene(Scene scene) {
        // The view is connected first, then the wrapper is registered with the root, then the view
        // is added to the hierarchy. Removal runs in the reverse order.
        connectWithView();

        addToViewWrappersRoot();

        if (mAutoUpdateViewHierarchy) {
            addViewToHierarchy();
        }
    }

    @Override
    public void onRemovedFromScene(Scene scene) {
        if (mAutoUpdateViewHierarchy) {
            removeViewFromHierarchy();
        }

        removeFromViewWrappersRoot();

        disconnectFromView();

        // Disposal runs last because the steps above still use mView and mContainer.
        if (mDisposeOnRemoved) {
            dispose();
        }
    }

    /**
     * Set this to true to have the ViewWrapper dispose the view when removed from the scene.
     * @param b True to dispose on removal.
     */
    public void setDisposeOnRemoved(boolean b) {
        mDisposeOnRemoved = b;
    }

    @Override
    public void setSize(float width, float height) {
        // Stores PREFERRED as -1 so that later setWidth or setHeight calls keep the other
        // dimension preferred.
        mRequestedWidth = Math.round(width);
        mRequestedHeight = Math.round(height);

        if (mView != null) {
            // Returns true only if this call attached the view, so the view is detached again
            // after measuring and a view already connected by the scene stays connected.
            boolean doDisconnect = connectWithView();

            Utils.measureView(mContainer, mRequestedWidth, mRequestedHeight, mForceViewToSize);
            int measuredWidth = mContainer.getMeasuredWidth();
            int measuredHeight = mContainer.getMeasuredHeight();
            mContainer.layout(0, 0, measuredWidth, measuredHeight);

            if (doDisconnect) {
                disconnectFromView();
            }
            // A negative size such as PREFERRED, or a view that is not forced to size, takes the
            // measured container size. Example: setSize(PREFERRED, 200) with forcing on gives the
            // measured width and a height of 200.
            if (width < 0 || !mForceViewToSize) {
                width = mContainer.getMeasuredWidth();
            }
            if (height < 0 || !mForceViewToSize) {
                height = mContainer.getMeasuredHeight();
            }
        }

        super.setSize(width, height);
    }

    @Override
    public void setWidth(float width) {
        // Passes the requested height rather than the current height, so a PREFERRED height is
        // measured again.
        setSize(width, mRequestedHeight);
    }

    @Override
    public void setHeight(float height) {
        setSize(mRequestedWidth, height);
    }

    public void updateViewVisibility() {
        // INVISIBLE rather than GONE keeps the view's measured size while it is hidden.
        if (mView != null) {
            mView.setVisibility(isVisibleOnScreen() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void updateAlpha(float alpha) {
        super.updateAlpha(alpha);
        // Only recorded here. The view's alpha changes on the next onDraw.
        mViewAlpha = alpha;
    }

    @Override
    public boolean onTouch(int action, boolean result, float localX, float localY, MotionEvent event) {
        if (event != null) {
            // A copy is sent with local coordinates, so the caller's event is left unchanged. The
            // copy is recycled after dispatch.
            MotionEvent motionEvent = MotionEvent.obtain(event);
            motionEvent.setLocation(localX, localY);
            // 2 is the TouchArea drag event
            if (action == 2) {
                // Once dragging starts, the view gets ACTION_CANCEL and the gesture is aborted.
                if (mReleaseOnDrag) {
                    abortTouchGesture();
                    motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
            // The view's result replaces the incoming one. With a null event the incoming result
            // is returned unchanged.
            result = mView.dispatchTouchEvent(motionEvent);
            motionEvent.recycle();
        }
        return result;
    }

    @Override
    public boolean onHover(int action, boolean result, float localX, float localY, MotionEvent event) {
        if (!result) {
            result = false;
        } else if (event != null) {
            MotionEvent motionEvent = MotionEvent.obtain(event);
            motionEvent.setLocation(localX, localY);
            // Map the TouchArea hover events to the matching MotionEvent hover actions
            switch (action) {
            case 16:
                motionEvent.setAction(MotionEvent.ACTION_HOVER_EXIT);
                break;
            case 17:
                motionEvent.setAction(MotionEvent.ACTION_HOVER_ENTER);
                break;
            case 18:
                motionEvent.setAction(MotionEvent.ACTION_HOVER_MOVE);
                break;
            }
            result = mView.dispatchGenericMotionEvent(motionEvent);
            motionEvent.recycle();
        }
        return result;
    }

    public void onViewWrapperFocusEvent(int action, ViewWrapper viewWrapper, View view, int direction) {

    }

    @Override
    public void onDraw(Canvas canvas) {
        // The pending alpha is applied once, then cleared so later frames don't set it again.
        if (mViewAlpha != ALPHA_UNCHANGED) {
            mView.setAlpha(mViewAlpha);
            mViewAlpha = ALPHA_UNCHANGED;
        }
        if (mAutoUpdateViewBounds) {
            // Moves the container to where the component is drawn. The container is always laid
            // out at the origin.
            mContainer.setTranslationX(mDrawnLeft);
            mContainer.setTranslationY(mDrawnTop);
            mContainer.drawChild(canvas, mView);
        } else {
            mContainer.drawChild(canvas, mView);
        }
    }

    protected ViewGroup getContainer() {
        return mContainer;
    }

    public static <T extends View> T inflate(Context context, int layoutId) {
        // With a null root the layout's root layout params are not applied. The unchecked cast
        // fails at the caller's assignment if T does not match the inflated view.
        return (T) LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * Container that holds the wrapped view and forwards its invalidations to the ViewWrapper.
     * ViewWrapper creates one automatically unless one is given in the constructor.
     */
    public static class ViewWrapperContainer extends ViewGroup {
        private boolean mFullInvalidate;
        private ViewWrapper mViewWrapper;

        public ViewWrapperContainer(Context context) {
            super(context);

            // The container draws nothing itself. Its child is drawn only from ViewWrapper.onDraw
            // through drawChild.
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
        }

        protected void setViewWrapper(ViewWrapper viewWrapper) {
            mViewWrapper = viewWrapper;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            // Marks the next forwarded child invalidation as full-scene. The flag is cleared once
            // it has been forwarded.
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(Rect dirty) {
            super.invalidate(dirty);
            mFullInvalidate = true;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Expects the wrapped view to be attached as the only child.
            getChildAt(0).layout(l, t, r, b);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View child = getChildAt(0);
            child.measure(widthMeasureSpec, heightMeasureSpec);
            // resolveSize keeps the child's size within the spec: EXACTLY gives the spec size,
            // AT_MOST the smaller of the two, and UNSPECIFIED the child's size.
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                    resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
        }

        protected void drawChild(Canvas canvas, View child) {
            drawChild(canvas, child, getDrawingTime());
        }

        @Override
        public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
            // Returning null ends the upward walk of the view tree. The repaint happens only
            // through the wrapper, as full scene or component bounds depending on whether the
            // container itself was invalidated since the last forward.
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }

        protected ViewParent invalidateChildInParentFast(int left, int top, Rect dirty) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }
    }

    private static Paint sLayerPaint;

    private ViewWrappersRoot getViewWrappersRoot() {
        ViewWrappersRoot viewWrappersRoot = null;
        // Returns null when the scene is not shown in a FlixView. Callers then skip root
        // registration and hierarchy changes.
        if (mScene.getView() instanceof FlixView) {
            viewWrappersRoot = ((FlixView) mScene.getView()).getViewWrappersRoot();
        }
        if (FlixConfiguration.sDebugEnabled && viewWrappersRoot == null) {
            FlixUsageWarnings.ComponentWarnings.viewWrappersRootNotSetUp(this);
        }
        return viewWrappersRoot;
    }
}
