/*
 * Detail data for a finished challenge: inherited progress, criteria and reward, plus a dated
 * subtitle, a status text and a follow-up action, each filled by Gson from its key.
 */
package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The DoneAndCompletedDetailComponent class holds the detail data of a done or
 * completed challenge.
 */
public class DoneAndCompletedDetailComponent extends AbstractDetailWithProgressComponent {
    /**
     * The subtitle here is a date component carrying epoch, type and style, not a text component.
     */
    @SerializedName("subtitle")
    ChallengeDateComponent mSubtitle;

    @SerializedName("status")
    ChallengeTextComponent mStatus;

    @SerializedName("nextAction")
    ActionComponent mNextAction;

    public ChallengeDateComponent getSubtitle() {
        return mSubtitle;
    }

    public ChallengeTextComponent getStatus() {
        return mStatus;
    }

    public ActionComponent getNextAction() {
        return mNextAction;
    }
}
