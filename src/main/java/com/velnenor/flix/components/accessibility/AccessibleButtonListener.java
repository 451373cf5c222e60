/*
 * Extends ButtonListener with a keyboard focus callback whose return value reports whether the
 * event was consumed; Adapter supplies an empty default.
 */
package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.input.KeyboardFocusManager;

/**
 * Callbacks of an {@link AccessibleButton}, adding the keyboard focus events to those of a button.
 */
public interface AccessibleButtonListener extends ButtonListener {

    /**
     * @param event one of the KeyboardFocusManager EVENT_ constants.
     * @param direction the View.FOCUS_ direction the focus moved in, or 0.
     * @return true if the event was consumed.
     */
    boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager source, int event,
            int direction);

    /**
     * Empty implementations, to override the needed callbacks only.
     */
    class Adapter extends ButtonListener.Adapter implements AccessibleButtonListener {
        @Override
        public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager source,
                int event, int direction) {
            // Leaves every focus event unconsumed.
            return false;
        }
    }
}
