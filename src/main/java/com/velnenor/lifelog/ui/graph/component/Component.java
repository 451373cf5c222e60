package com.velnenor.lifelog.ui.graph.component;

/**
 * Interface for different graph components
 */
public interface Component {

    /**
     * Update the components data
     *
     * @param data The new data
     */
    void setData(GraphViewData data);

    /**
     * Alerts that the visibility to the screen changed
     *
     * @param visibleToUser True if the graph screen is visible
     */
    void onVisibleToUserChanged(boolean visibleToUser);

    /**
     * Lifecycle method for destroying the graph
     */
    void onDestroy();
}
