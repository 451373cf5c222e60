package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;

/**
 * Proxy view for a component that exposes its text through TextView. It mirrors the component's
 * on-screen bounds and visibility and draws nothing.
 */
public class ProxyTextView extends TextView implements TestProxy {

    protected Component mComponent;
    protected RectF mBoundingRect;

    public ProxyTextView(Context context, Component component) {
        super(context);
        mComponent = component;
        mBoundingRect = new RectF();
        ProxyView.setupProxyView(this, component);
    }

    @Override
    public void onAddedForComponent(Component component) {
        // Copies the component's text, or its name, into the view when it is added for the
        // component. getText() below reads it live instead.
        setText(getText(component));
    }

    @Override
    public Component getComponent() {
        return mComponent;
    }

    /**
     * Overrides TextView.getText(), so callers read the component's current text instead of the
     * text set on the view.
     */
    public CharSequence getText() {
        return getText(mComponent);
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
            // Left and top are truncated and right and bottom rounded up, so the integer box
            // covers the float bounds. Left 10.3 and right 50.2 give 10 and 51, a width of 41.
            // Exact integers stay unchanged.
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
        // Sets the measured size here so it matches the frame even when no measure pass ran.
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
        // This checks isVisible(), not isShown(). A visible component that is off screen is still
        // laid out, and layout() then places it at -999999.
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
        return ProxyView.getVisibility(mComponent);
    }

    @Override
    public boolean isShown() {
        return ProxyView.isShown(mComponent);
    }

    /**
     * Returns the text of a text component, or the name of any other component.
     */
    public static CharSequence getText(Component component) {
        // Any component that is not a text component yields its name.
        if (component instanceof Component.TextComponent) {
            return ((Component.TextComponent) component).getText();
        }
        return component.getName();
    }

    /**
     * The empty draw methods mean the proxy never renders.
     */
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
}
