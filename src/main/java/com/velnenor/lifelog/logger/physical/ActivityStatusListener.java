package com.velnenor.lifelog.logger.physical;

/**
 * The callback interface to be implemented by activity status listeners.
 */
public interface ActivityStatusListener {

    /**
     * Informs receiver that activity status changed.
     * This would be called when the status is really changed.
     * @param activity the new activity type
     */
    void onActivityStatusChanged(PhysicalActivityType activity);

}
