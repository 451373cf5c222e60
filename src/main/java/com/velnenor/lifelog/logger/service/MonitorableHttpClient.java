package com.velnenor.lifelog.logger.service;

import com.velnenor.lifelog.logger.http.HttpClient;
import com.velnenor.lifelog.logger.util.DebugLog;

/**
 * Extended HTTP client which notifies when a data portion of a request has been sent.
 */
public class MonitorableHttpClient extends HttpClient {

    private TrafficObserver mObserver;

    /**
     * Assigns an observer to get notified when data portion has been sent.
     * @param observer
     */
    public void setTrafficObserver(TrafficObserver observer) {
        mObserver = observer;
    }

    @Override
    protected void onRequestCompleted(int numberOfBytes) {
        DebugLog.d("COMPLETED=" + numberOfBytes + " byte(s) - uncompressed");
        // The superclass hook runs first. The observer is optional and receives the uncompressed
        // byte count of each completed request.
        super.onRequestCompleted(numberOfBytes);
        if (mObserver != null) {
            mObserver.onTrafficOccurred(numberOfBytes);
        }
    }

}
