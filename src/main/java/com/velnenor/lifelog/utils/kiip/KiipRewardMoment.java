/*
 * Lists the reward moments and the moment id that each one sends to Kiip and to analytics.
 */
package com.velnenor.lifelog.utils.kiip;

public enum KiipRewardMoment {
    DAILY_GOAL_STEPS("daily_goal_steps"),
    DAILY_GOAL_WALKING("daily_goal_walking"),
    DAILY_GOAL_CALORIES("daily_goal_calories"),
    DAILY_GOAL_RUNNING("daily_goal_running"),
    DAILY_GOAL_BICYCLE("daily_goal_bicycle");

    final String mMomentId;

    private KiipRewardMoment(String momentId) {
        mMomentId = momentId;
    }

    /**
     * Package-private, so only the kiip package reads the ids.
     */
    String getMomentId() {
        return mMomentId;
    }
}
