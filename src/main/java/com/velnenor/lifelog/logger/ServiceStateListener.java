package com.velnenor.lifelog.logger;

/**
 * ServiceStateListener is the interface used for callback statements from the service handling the
 * Lifelog data.
 */
public interface ServiceStateListener {

    /**
     * onServiceInForeground is called when the logging service is in the foreground
     */
    void onServiceInForeground();

    /**
     * onServiceInBackground is called when the logging service is in the background
     */
    void onServiceInBackground();
}
