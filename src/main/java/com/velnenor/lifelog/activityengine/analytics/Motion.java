/*
 * Resolves activity names to motion states by comparing each constant's stored name, ignoring
 * case, so a name such as "walk" gives WALKING.
 */
package com.velnenor.lifelog.activityengine.analytics;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;

/**
 * Possible motion states.
 */
public enum Motion {
    RUNNING(ActivityType.RUN.name()),
    WALKING(ActivityType.WALK.name()),
    TRANSPORTATION(ActivityType.TRANSPORTATION.name()),
    BICYCLE(ActivityType.BICYCLE.name()),
    /**
     * Its name comes from no ActivityType.
     */
    STEPPING("stepping"),
    UNTRACKED(ActivityType.IGNORED.name()),
    STILL(ActivityType.STILL.name());

    private final String mMotionName;

    Motion(String name) {
        mMotionName = name;
    }

    public static Motion fromName(String name) {
        for (Motion motion : Motion.values()) {
            if (motion.mMotionName.equalsIgnoreCase(name)) {
                return motion;
            }
        }
        // Any unmatched or null name ends here, as UNTRACKED.
        return UNTRACKED;
    }
}
