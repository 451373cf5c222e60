package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The FailedDetailComponent class holds the detail data of a failed challenge.
 */
public class FailedDetailComponent extends AbstractDetailWithProgressComponent {
    @SerializedName("status")
    ChallengeTextComponent mStatus;

    // The retry action is accepted under both key spellings
    @SerializedName("RetryAction")
    ActionComponent mRetryAction;

    @SerializedName("retryAction")
    ActionComponent mRetryAction2;

    /**
     * This is null when the payload has no dismissAction key.
     */
    @SerializedName("dismissAction")
    ActionComponent mDismissAction;

    public ChallengeTextComponent getStatus() {
        return mStatus;
    }

    public ActionComponent getRetryAction() {
        // The capitalised RetryAction key wins when a payload carries both spellings. If neither
        // is present the result is null.
        return mRetryAction == null ? mRetryAction2 : mRetryAction;
    }

    public ActionComponent getDismissAction() {
        return mDismissAction;
    }
}
