package com.velnenor.lifelog.logger.engine;

import com.velnenor.lifelog.logger.engine.model.ActivityType;

/**
 * A listener for receiving activity type changes from {@link AbstractActivityEngine}
 */

public interface ActivityChangedListener {
    /**
     * Runs on the engine's session thread, only when the type differs from the previous
     * non-IGNORED result.
     */
    void onActivityChanged(ActivityType activityType, long timestamp, String engine);
}
