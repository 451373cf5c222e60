/*
 * Declares a single callback method that takes no arguments and returns nothing.
 */
package com.velnenor.lifelog.activityengine.engine;

public interface MessageDelayedListener {
    public void onMessageDelayed();
}
