/*
 * Adds a progress value and its caption, read from the "progress" and "progress_text" keys, to the
 * detail data that the available, done, failed and in-progress detail classes extend.
 */
package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

public abstract class AbstractDetailWithProgressComponent extends AbstractDetailComponent {
    @SerializedName("progress")
    ProgressComponent mProgress;

    @SerializedName("progress_text")
    ChallengeTextComponent mProgressText;

    public ProgressComponent getProgress() {
        return mProgress;
    }

    public ChallengeTextComponent getProgressText() {
        return mProgressText;
    }
}
