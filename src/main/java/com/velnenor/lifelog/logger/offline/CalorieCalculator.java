package com.velnenor.lifelog.logger.offline;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;

/**
 * Active energy expenditure (AEE) of a session from the compendium MET value of its activity:
 * kcal per minute = (MET - 1) * 3.5 * weight / 200, the resting part (1 MET) left out.
 */
final class CalorieCalculator {

    private CalorieCalculator() {
    }

    /**
     * The session's active kcal: its average burn per minute times its length in minutes.
     * SessionTransformer spreads this total over the started minutes.
     */
    static float calculateAverageCaloriesPerMinute(Session session, int weightKg) {
        float perMinute = (met(session.getPhysicalActivity()) - 1f) * 3.5f * weightKg / 200f;
        return Math.max(0f, perMinute) * session.getDuration() / 60f;
    }

    private static float met(ActivityType type) {
        switch (type) {
            case WALK:
                return 3.5f;
            case RUN:
                return 8.0f;
            case BICYCLE:
                return 6.0f;
            case TRANSPORTATION:
                return 1.3f;
            default:
                return 1.0f;
        }
    }
}
