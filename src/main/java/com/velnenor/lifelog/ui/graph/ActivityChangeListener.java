package com.velnenor.lifelog.ui.graph;

/**
 * Interface definition for a callback to be invoked when an activity span is added or updated.
 */

public interface ActivityChangeListener {

    /**
     * Called when an activity span gets added.
     *
     * @param startTimestamp set to the span start
     * @param endTimestamp set to the span end
     * @param valueInMinutes set to the span value in minutes
     */
    void onActivityAdded(long startTimestamp, long endTimestamp, float valueInMinutes);

    /**
     * Called when an activity span has been edited.
     *
     * @param oldStartTimestamp the old span start
     * @param oldEndTimestamp the old span end
     * @param newStartTimestamp the new span start
     * @param newEndTimestamp the new span end
     */
    void onActivityEdited(long oldStartTimestamp, long oldEndTimestamp, long newStartTimestamp,
            long newEndTimestamp);
}
