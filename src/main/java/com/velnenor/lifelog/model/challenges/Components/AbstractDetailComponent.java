package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The AbstractDetailComponent class is the base class for all Detail Components.
 */
public abstract class AbstractDetailComponent extends AbstractChallengeComponent {
    /**
     * Detail variants inherit criteria and reward from here. AvailableListComponent is not a
     * detail component, so it maps the same keys itself.
     */
    @SerializedName("criteria")
    private ChallengeTextComponent mCriteria;

    @SerializedName("reward")
    private ChallengeTextComponent mReward;

    /**
     * Gets the criteria.
     *
     * @return The challenge criteria
     */
    public ChallengeTextComponent getCriteria() {
        return mCriteria;
    }

    /**
     * Gets the reward.
     *
     * @return The challenge reward
     */
    public ChallengeTextComponent getReward() {
        return mReward;
    }
}
