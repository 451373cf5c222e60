/*
 * Maps activity-type names onto analytics motion categories; STEPPING uses its own label and any
 * unknown name falls back to UNTRACKED.
 */
package com.velnenor.lifelog.logger.analytics;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;

public enum Motion {
    RUNNING(ActivityType.RUN.name()),
    WALKING(ActivityType.WALK.name()),
    TRANSPORTATION(ActivityType.TRANSPORTATION.name()),
    BICYCLE(ActivityType.BICYCLE.name()),
    STEPPING("stepping"),
    UNTRACKED(ActivityType.IGNORED.name()),
    STILL(ActivityType.STILL.name());

    private final String mMotionName;

    Motion(String name) {
        mMotionName = name;
    }

    public static Motion fromName(String physicalActivityType) {
        for (Motion motion : Motion.values()) {
            // Compares case-insensitively against the stored name, not the constant name, so
            // "walk" finds WALKING.
            if (motion.mMotionName.equalsIgnoreCase(physicalActivityType)) {
                return motion;
            }
        }
        return UNTRACKED;
    }
}
