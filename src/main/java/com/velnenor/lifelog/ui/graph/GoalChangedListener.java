package com.velnenor.lifelog.ui.graph;

/**
 * Interface definition for a callback to be invoked when a daily goal is set or updated. Implement
 * this in classes that should receive news when a daily goal is set or updated.
 */
public interface GoalChangedListener {

    /**
     * Called if a goal has been selected, set or updated.
     *
     * @param value the goal value
     */
    void onGoalChanged(float value);
}
