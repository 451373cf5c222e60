/*
 * A single callback for returning a view to the present time.
 */
package com.velnenor.lifelog.ui;

/**
 * Asked to move the view back to the present time.
 */
public interface GoToNow {
    void onGoToNow();
}
