/*
 * Holds one list row for an available challenge: the inherited type, title and image, plus
 * criteria and reward texts.
 */
package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The AvailableListComponent class holds the list data of an available challenge.
 */
public class AvailableListComponent extends AbstractChallengeComponent {
    @SerializedName("criteria")
    private ChallengeTextComponent mChallengeCriteria;

    @SerializedName("reward")
    private ChallengeTextComponent mChallengeReward;

    /**
     * These getters match the names in AbstractDetailComponent but are separate fields, since this
     * class extends only the shared base.
     */
    public ChallengeTextComponent getCriteria() {
        return mChallengeCriteria;
    }

    public ChallengeTextComponent getReward() {
        return mChallengeReward;
    }
}
