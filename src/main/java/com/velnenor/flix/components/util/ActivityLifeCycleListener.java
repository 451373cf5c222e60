/*
 * Declares one callback per activity life-cycle step, from creation to destruction, including
 * saving instance state into a bundle; the nested adapter's empty bodies let a subclass override
 * only the steps it handles.
 */
package com.velnenor.flix.components.util;

import android.os.Bundle;

/**
 * The life cycle of the activity that shows a scene, as handed on by an
 * {@link ActivityEventDispatcher}.
 */
public interface ActivityLifeCycleListener {
    void onActivityCreated();

    void onActivityStarted();

    void onActivityResumed();

    void onActivityPaused();

    void onActivityStopped();

    void onActivitySaveInstanceState(Bundle outState);

    void onActivityDestroyed();

    /**
     * Empty implementations, to override the needed callbacks only.
     */
    abstract class Adapter implements ActivityLifeCycleListener {
        /**
         * Every adapter method does nothing, so a subclass gets no behaviour for a step it did not
         * override.
         */
        @Override public void onActivityCreated() { }
        @Override public void onActivityStarted() { }
        @Override public void onActivityResumed() { }
        @Override public void onActivityPaused() { }
        @Override public void onActivityStopped() { }
        @Override public void onActivitySaveInstanceState(Bundle outState) { }
        @Override public void onActivityDestroyed() { }
    }
}
