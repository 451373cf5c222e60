package com.velnenor.flix.components.input;

import android.view.MotionEvent;

/**
 * A component that routes the touch and hover events it gets to its own subtree. The scene does
 * not descend into a dispatcher, it hands the event over instead.
 */
public interface TouchDispatcher {
    /**
     * @return true if the event was consumed within the dispatcher's subtree.
     */
    boolean onDispatchTouchEvent(MotionEvent event);

    /**
     * @return true if the event was consumed within the dispatcher's subtree.
     */
    boolean onDispatchHoverEvent(MotionEvent event);
}
