package com.velnenor.lifelog.logger.wear;

/**
 * Callback for the send methods of DataSender.
 */
public interface DataSendListener {
    /**
     * Called when data was sent, successfully or not.
     * @param success whether sending data was successful or not.
     */
    void onDataSent(boolean success);
}
