package com.velnenor.flix.components.input;

import android.view.MotionEvent;

/**
 * A component that handles the touch and hover events dispatched to it.
 */
public interface Touchable {
    /**
     * @param event the event, in scene coordinates.
     * @return true if the event was consumed.
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * @param event the event, in scene coordinates.
     * @return true if the event was consumed.
     */
    boolean onHoverEvent(MotionEvent event);
}
