package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The CompletedInProgressFailedListComponent class holds the list data of a completed,
 * in progress or failed challenge.
 */
public class CompletedInProgressFailedListComponent extends AbstractChallengeComponent {
    /**
     * Unlike DoneListComponent, the subtitle here is text, not a date. A missing subtitle or
     * progress key leaves that field null.
     */
    @SerializedName("subtitle")
    private ChallengeTextComponent mSubtitle;

    @SerializedName("progress")
    private ProgressComponent mProgress;

    public ChallengeTextComponent getSubtitle() {
        return mSubtitle;
    }

    public ProgressComponent getProgress() {
        return mProgress;
    }
}
