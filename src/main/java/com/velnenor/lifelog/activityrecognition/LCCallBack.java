/*
 * Declares the callback that receives an analysis result and its user id.
 */
package com.velnenor.lifelog.activityrecognition;

public interface LCCallBack {
    public void onLCChanged(int user, LCResult result);
}
