/*
 * Declares one callback that receives an int sensor flag and an LCResult.
 */
package com.velnenor.lifelog.logger.physical.core;

public interface LCCallBack {
    public void onLCChanged(int sensor_flag, LCResult lc_result);
}
