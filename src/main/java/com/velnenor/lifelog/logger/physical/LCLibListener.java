package com.velnenor.lifelog.logger.physical;

import com.velnenor.lifelog.logger.physical.core.LCResult;

/**
 * SoftwarePhysicalActivityLogger implements this and passes itself to the LCLib constructor.
 */
public interface LCLibListener {

    /**
     * Called when the library reports a new result.
     * @param sensor_type the value reported by the library
     * @param lc the result holding the recognized activity
     */
    void onLCLib__LCChanged(int sensor_type, LCResult lc);
}
