package com.velnenor.lifelog.activityengine.wear;

/**
 * Listener to get notified if sent to host was successful or not.
 */
public interface DataSendListener {

    /**
     * Called when data was sent or failed to sent to host.
     *
     * @param success true if data was sent to host, false otherwise
     */
    void onDataSent(boolean success);
}
