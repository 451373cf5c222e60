package com.velnenor.flix.backend;

import com.velnenor.flix.components.Scene;

/**
 * What a scene needs from the surface that shows it: redraw requests and a thread to run its
 * updates on.
 */
public interface FlixBackend {
    /**
     * Requests a redraw of the whole scene.
     */
    void invalidate(Scene scene);

    /**
     * Requests a redraw of the given area of the scene.
     */
    void invalidate(Scene scene, int left, int top, int right, int bottom);

    /**
     * @return true if a full redraw still has to be requested, i.e. no full redraw is pending.
     */
    boolean needsInvalidate(Scene scene);

    /**
     * Runs the runnable on the scene's thread at the next frame.
     */
    void postRunnable(Scene scene, Runnable runnable);

    /**
     * Runs the runnable on the scene's thread after the delay, in ms.
     */
    void postRunnableDelayed(Scene scene, Runnable runnable, long delayMillis);

    /**
     * Cancels a runnable posted for the scene that has not run yet.
     */
    void removeRunnable(Scene scene, Runnable runnable);
}
