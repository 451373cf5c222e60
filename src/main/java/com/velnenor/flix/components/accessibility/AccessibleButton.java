/*
 * Extends a button with accessibility behaviour. Keyboard focus events from the focus manager go
 * first to listeners, then become a sound, a spoken focus event or a click. Hovering gives the
 * button an accessibility focus, which onDraw shows as a dashed outline. A scene property records
 * the last button given that focus, so focusing one button clears the flag of the previous one.
 * Clicks, hover entry, handled keyboard events and focused drawing all go through
 * getAccessibility, which requires accessibility to be set up on the scene.
 */
package com.velnenor.flix.components.accessibility;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.input.KeyboardFocusManager;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * For an AccessibleButton to be usable with keyboard navigation, see {@link KeyboardFocusManager}.
 */
public class AccessibleButton extends Button implements KeyboardFocusManager.Focusable {
    /**
     * Key under which the scene stores the button that last received accessibility focus, shared
     * by every instance on the same scene.
     */
    protected static final String PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY =
            "AccessibleButton.CurrentlyFocusedInAccessibility";

    protected String mDescription;
    /**
     * Bit mask of keyboard focus events to ignore; a set bit removes that event from the switch in
     * onKeyboardFocusEvent.
     */
    protected int mDisabledKeyboardEvents;
    protected Paint mAccessibilityPaint;
    /**
     * Set to true only after mAccessibilityPaint has been created, so onDraw can rely on the paint
     * whenever this is true.
     */
    protected boolean mFocusedInAccessibility;


    public AccessibleButton(Scene scene) {
        super(scene);
    }

    public AccessibleButton(Scene scene, float width, float height) {
        super(scene, width, height);
    }

    public void setDescription(String text) {
        mDescription = text;
    }

    public void setDescription(int resId) {
        // The resource lookup needs the scene's context; a missing resource is reported as a usage
        // warning when debugging is enabled and then rethrown unchanged.
        assertContext();
        try {
            setDescription(mScene.getContext().getResources().getText(resId).toString());
        } catch (Resources.NotFoundException e) {
            if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.ComponentWarnings.integerProvidedToResourceId(this, resId);
            }
            throw e;
        }
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The event is treated as bit flags: disabling 8 sets that bit, and a later event value of 8
     * masks to 0 and matches no case.
     */
    public void setKeyboardEventEnabled(int event, boolean enabled) {
        if (enabled) {
            mDisabledKeyboardEvents &= ~event;
        } else {
            mDisabledKeyboardEvents |= event;
        }
    }

    /**
     * These overloads only narrow the parameter type; listeners that are not
     * AccessibleButtonListener instances are skipped by the keyboard focus loop below.
     */
    public void addButtonListener(AccessibleButtonListener listener) {
        super.addButtonListener(listener);
    }

    public void removeButtonListener(AccessibleButtonListener listener) {
        super.removeButtonListener(listener);
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager source, int event, Component previous, int direction) {
        int nbrListeners = mButtonListeners != null ? mButtonListeners.size() : 0;
        boolean consumed = false;
        // Every AccessibleButtonListener is called because |= does not short-circuit, and the
        // return value reflects only what these listeners report, not the actions below.
        for (int i = 0; i < nbrListeners; i++) {
            ButtonListener listener = mButtonListeners.get(i);
            if (listener instanceof AccessibleButtonListener) {
                consumed |= ((AccessibleButtonListener) listener).onKeyboardFocusEvent(this, source, event, direction);
            }
        }

        // Listeners see the event even when it is disabled, since the mask applies only here; only
        // exact values 1, 2 and 8 match, so a value with several bits still set, such as 3, does
        // nothing.
        switch (event & ~mDisabledKeyboardEvents) {
            case 1:
                // A zero direction plays no sound.
                if (direction != 0) {
                    getAccessibility().playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
                }
                break;
            case 2:
                getAccessibility().sendEvent(
                        AccessibilityEvent.TYPE_VIEW_FOCUSED,
                        getDescription());
                break;
            case 8:
                getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
                // Calls super.click rather than this class's click, so the accessibility click
                // action is performed once, not twice.
                super.click(0, 0);
                break;
        }

        return consumed;
    }

    @Override
    public void click(float x, float y) {
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
        super.click(x, y);
    }

    @Override
    public void hoverEnter() {
        getAccessibility().announce(getDescription());
        setAccessibilityFocus();
        super.hoverEnter();
    }

    @Override
    public void hoverExit() {
        unsetAccessibilityFocus();
        super.hoverExit();
    }

    protected void setAccessibilityFocus() {
        // Built once per button: a stroke 4 dp wide, dashed with dashes as long as the stroke and
        // gaps half that length, in an opaque color.
        if (mAccessibilityPaint == null) {
            mAccessibilityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            DisplayMetrics metrics = mScene.getContext().getResources().getDisplayMetrics();
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
            mAccessibilityPaint.setColor(0xFF007F00);
            mAccessibilityPaint.setStrokeWidth(strokeWidth);
            mAccessibilityPaint.setStyle(Paint.Style.STROKE);
            mAccessibilityPaint.setStrokeJoin(Paint.Join.ROUND);
            mAccessibilityPaint.setPathEffect(new DashPathEffect(
                    new float[]{strokeWidth, strokeWidth / 2}, 1));
        }
        // Clearing the previous holder's flag keeps at most one button marked when focus moves
        // through this method; the scene is then invalidated so the change can be redrawn.
        Object obj = getScene().getProperty(PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY);
        if (obj instanceof AccessibleButton) {
            ((AccessibleButton) obj).mFocusedInAccessibility = false;
        }
        mFocusedInAccessibility = true;
        getScene().setProperty(
                PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY,
                this);
        getScene().invalidate();
    }

    protected void unsetAccessibilityFocus() {
        mFocusedInAccessibility = false;
        getScene().setProperty(
                PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY,
                null);
    }

    protected Accessibility getAccessibility() {
        Accessibility accessibility = mScene.getAccessibility();
        // Throws rather than returning null, so every caller can use the result directly.
        if (accessibility == null) {
            throw new IllegalStateException(
                    "Accessibility not set up. Use SceneView.setupAccessibility()");
        }
        return accessibility;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outline is drawn after the button's own content so it sits on top; if accessibility
        // was turned off in the meantime, focus is dropped instead, so the outline does not come
        // back on later draws.
        if (mFocusedInAccessibility) {
            if (getAccessibility().isEnabled()) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), mAccessibilityPaint);
            } else {
                unsetAccessibilityFocus();
            }
        }
    }
}
