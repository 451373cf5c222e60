/*
 * Receives each activity change from an engine, with the steps collected since the previous change
 * and whether a flush forced it.
 */
package com.velnenor.lifelog.activityengine.engine;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;

import java.util.List;

public interface ActivityChangedListener {
    void onActivityChanged(
            ActivityType activityType, List<Steps> steps, long timestampMillis, String engineName,
            boolean forced);
}
