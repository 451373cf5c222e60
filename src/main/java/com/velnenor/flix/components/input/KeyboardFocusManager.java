/*
 * Moves a single keyboard focus through a scene's component tree. Each move rebuilds, in preorder,
 * the list of Focusable components that are visible along with all their ancestors below the
 * scene. It then steps forward or back in that list, wrapping around. focus notifies the old
 * holder of the loss and the new one of the move and the gain, and the enter and centre keys send
 * EVENT_CLICK to the holder.
 */
package com.velnenor.flix.components.input;

import android.view.KeyEvent;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;

/**
 * Keyboard navigation within a scene: the arrow and tab keys move the focus between the visible
 * {@link Focusable} components in tree order, and the enter/centre keys click the focused one.
 */
public class KeyboardFocusManager {
    /** The focus moved onto the component (a sound is due). */
    public static final int EVENT_FOCUS_MOVED = 1;
    /** The component got the focus. */
    public static final int EVENT_FOCUS_GAINED = 2;
    /** The component lost the focus. */
    public static final int EVENT_FOCUS_LOST = 4;
    /** The focused component was activated. */
    public static final int EVENT_CLICK = 8;

    /**
     * A component that can hold the keyboard focus.
     */
    public interface Focusable {
        /**
         * @param event one of the EVENT_ constants.
         * @param previous the component that held the focus before, or null.
         * @param direction the View.FOCUS_ direction, or 0.
         * @return true if consumed.
         */
        boolean onKeyboardFocusEvent(KeyboardFocusManager source, int event, Component previous,
                int direction);
    }

    protected final Scene mScene;
    /**
     * Null until the first focus; it keeps the component even after that component is hidden or
     * removed, until the focus moves.
     */
    protected Component mFocused;

    public KeyboardFocusManager(Scene scene) {
        mScene = scene;
    }

    public Component getFocused() {
        return mFocused;
    }

    /**
     * Handles a key press of the view that shows the scene.
     *
     * @return true if the key moved the focus or clicked the focused component.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right and down move forward, left and up move backward; tab moves forward, or
                // backward with shift.
                return moveFocus(View.FOCUS_FORWARD);
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return moveFocus(View.FOCUS_BACKWARD);
            case KeyEvent.KEYCODE_TAB:
                return moveFocus(event.isShiftPressed() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD);
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mFocused != null) {
                    ((Focusable) mFocused).onKeyboardFocusEvent(this, EVENT_CLICK, mFocused, 0);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Moves the focus to the next (or previous) focusable component, wrapping around.
     *
     * @return false if the scene has no visible focusable component.
     */
    public boolean moveFocus(int direction) {
        ArrayList<Component> focusables = new ArrayList<Component>();
        collect(mScene, focusables);
        if (focusables.isEmpty()) {
            return false;
        }
        int n = focusables.size();
        // indexOf gives -1 when nothing is focused or the focused component is no longer
        // collected, which restarts at the first one or, going backward, the last.
        int index = focusables.indexOf(mFocused);
        if (index < 0) {
            index = direction == View.FOCUS_BACKWARD ? n - 1 : 0;
        } else {
            // Adding n - 1 steps back one without going negative. Example: with n = 4, backward
            // from 0 gives 3, forward from 3 gives 0, backward from 2 gives 1. Any direction other
            // than FOCUS_BACKWARD moves forward.
            index = (index + (direction == View.FOCUS_BACKWARD ? n - 1 : 1)) % n;
        }
        focus(focusables.get(index), direction);
        return true;
    }

    /**
     * Gives the focus to the component, which must be {@link Focusable}.
     */
    public void focus(Component component, int direction) {
        Component previous = mFocused;
        if (previous == component) {
            // Refocusing the holder sends nothing; with a single focusable, moveFocus ends here.
            return;
        }
        // Set before the callbacks run, so getFocused already returns the new component in all
        // three of them.
        mFocused = component;
        // The old holder hears EVENT_FOCUS_LOST first, with itself as previous; then the new one
        // hears EVENT_FOCUS_MOVED and EVENT_FOCUS_GAINED with the old holder as previous.
        if (previous != null) {
            ((Focusable) previous).onKeyboardFocusEvent(this, EVENT_FOCUS_LOST, previous, direction);
        }
        Focusable focusable = (Focusable) component;
        focusable.onKeyboardFocusEvent(this, EVENT_FOCUS_MOVED, previous, direction);
        focusable.onKeyboardFocusEvent(this, EVENT_FOCUS_GAINED, previous, direction);
    }

    private static void collect(Component component, ArrayList<Component> out) {
        for (int i = 0; i < component.getNbrChildren(); i++) {
            Component child = component.getChild(i);
            // An invisible child is skipped with its whole subtree; the root passed in is never
            // added itself.
            if (child.isVisible()) {
                if (child instanceof Focusable) {
                    out.add(child);
                }
                collect(child, out);
            }
        }
    }
}
