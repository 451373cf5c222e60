/*
 * Listener for LCLib results, implemented by SonyActivityEngineClient.
 */
package com.velnenor.lifelog.activityrecognition;

public interface LCLibListener {
    void onLCLib__LCChanged(int user, LCResult result);
}
