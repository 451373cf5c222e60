package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;

/**
 * A proxy view used by test cases. Proxy views are screen space representations of
 * {@link Component}s, mirroring the component's id, visibility and on-screen bounds.
 * <p>
 * Even though this class extends {@link View}, the draw methods are empty and measuring,
 * layout and visibility are short-hand, optimized versions. The purpose is to make the
 * ProxyView suitable in test cases, where it is not necessary to draw the view.
 */
public class ProxyView extends View implements TestProxy {

    protected Component mComponent;
    /**
     * Reused by onMeasure() and layout() on every call instead of allocating a new rect.
     */
    protected RectF mBoundingRect;

    public ProxyView(Context context, Component component) {
        super(context);
        mComponent = component;
        mBoundingRect = new RectF();
        // Called after mComponent is set, so the listener and id refer to the same component that
        // the overrides read.
        setupProxyView(this, component);
    }

    /**
     * A plain view has nothing to copy. ProxyTextView uses this hook to copy text.
     */
    @Override
    public void onAddedForComponent(Component component) {
    }

    @Override
    public Component getComponent() {
        return mComponent;
    }

    /*
     * Short-hand versions of measure() and layout() for optimized test performance.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isShown()) {
            setMeasuredDimension(0, 0);
        } else {
            ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
            // Truncating left and top and rounding right and bottom up makes the integer box cover
            // the float bounds. Left 10.3 and right 50.2 give 10 and 51, a width of 41.
            int l = (int) mBoundingRect.left;
            int t = (int) mBoundingRect.top;
            int r = (int) (mBoundingRect.right + 0.9999999);
            int b = (int) (mBoundingRect.bottom + 0.9999999);
            setMeasuredDimension(r - l, b - t);
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        if (!isShown()) {
            // The arguments are ignored. A hidden proxy gets a zero-size frame far off screen.
            l = t = r = b = -999999;
        } else {
            ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
            l = (int) mBoundingRect.left;
            t = (int) mBoundingRect.top;
            r = (int) (mBoundingRect.right + 0.9999999);
            b = (int) (mBoundingRect.bottom + 0.9999999);
        }
        // Keeps the measured size equal to the frame even when no measure pass ran.
        setMeasuredDimension(r - l, b - t);
        super.layout(l, t, r, b);
    }

    /**
     * Hack to avoid updating all, possible hundreds of, views for each frame in FlixView.
     * All proxy views inherit the position from their parents so we just pretend that they are in
     * correct place without using any CPU power.
     */
    @Override
    public void getLocationInWindow(int[] location) {
        // This checks isVisible(), not isShown(). A visible but off-screen component is still laid
        // out, at -999999.
        if (mComponent.isVisible()) {
            // Update this proxy view's location before returning result.
            layout(0, 0, 0, 0);
            super.getLocationInWindow(location);
        } else {
            // Hidden components report Integer.MIN_VALUE for both coordinates.
            location[0] = Integer.MIN_VALUE;
            location[1] = Integer.MIN_VALUE;
        }
    }

    /*
     * Short-hand versions of getVisibility() and isShown() for optimized test performance.
     */
    @Override
    public int getVisibility() {
        return getVisibility(mComponent);
    }

    @Override
    public boolean isShown() {
        return isShown(mComponent);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
    }

    @SuppressWarnings("unused")
	public String toLongString() {
        String className = getClass().getName();
        int dotPos = className.lastIndexOf('.');
        if (dotPos != -1) {
            className = className.substring(dotPos + 1);
        }
        String toString = className + "@" + Integer.toHexString(hashCode());
        toString += " Shown: " + isShown();
        toString += " [x=" + getX() + ", y=" + getY() + ", w=" + getWidth() + ", h=" + getHeight()
                + ", alpha=" + getAlpha();
        return toString;
    }

    /**
     * Makes a standard setup for a proxy view: copies the component's id, hides the view,
     * disables drawing and keeps the id in sync with the component.
     */
    public static void setupProxyView(View view, Component peerComponent) {
        view.setId(peerComponent.getId());
        // getVisibility() is overridden, so this flag does not change what callers of
        // getVisibility() see.
        view.setVisibility(View.INVISIBLE);
        view.setWillNotCacheDrawing(true);
        // No drawing and no drawing cache, matching the empty draw methods.
        view.setWillNotDraw(true);
        // The listener holds the view for as long as the component keeps it. Calling this twice
        // adds a second listener that sets the same id.
        peerComponent.getListeners().addListener(new ProxyViewChangeHandler(view));
    }

    /**
     * Convenience function used internally to map Component visibility to View
     * visibility.
     */
    public static int getVisibility(Component component) {
        // Maps to INVISIBLE, never GONE.
        return component.isVisible() ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Convenience function used internally to map Component isVisibleOnScreen to a View's
     * isShown.
     */
    public static boolean isShown(Component component) {
        // Depends only on the component, not on the visibility of the parent views.
        return component.isVisibleOnScreen();
    }

    /**
     * Listens to Component property changes and updates the proxy view accordingly.
     */
    public static class ProxyViewChangeHandler extends ComponentListeners.ChangeListener.Adapter {
        private final View mProxyView;

        public ProxyViewChangeHandler(View proxyView) {
            mProxyView = proxyView;
        }

        @Override
        public void onIdChanged(Component component, int id) {
            // Only id changes are pushed to the view. Bounds and visibility are read from the
            // component on demand.
            mProxyView.setId(id);
        }
    }
}
