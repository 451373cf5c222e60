/*
 * Declares a listener for activity events other than the life cycle, with one memory-trim
 * callback, plus an adapter whose empty body lets a subclass ignore it.
 */
package com.velnenor.flix.components.util;

/**
 * Events of the activity that shows a scene besides its life cycle, as handed on by an
 * {@link ActivityEventDispatcher}.
 */
public interface ActivityEventListener {
    /**
     * @param level one of the ComponentCallbacks2 TRIM_MEMORY_ levels.
     */
    void onTrimMemory(int level);

    /**
     * Empty implementations, to override the needed callbacks only.
     */
    abstract class Adapter implements ActivityEventListener {
        @Override public void onTrimMemory(int level) { }
    }
}
