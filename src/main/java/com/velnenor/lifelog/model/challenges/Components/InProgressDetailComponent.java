/*
 * Detail data for a running challenge: inherited progress, criteria and reward, plus a time-left
 * text and the restart and cancel actions, each filled by Gson from its key.
 */
package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The InProgressDetailComponent class holds the detail data of a challenge in progress.
 */
public class InProgressDetailComponent extends AbstractDetailWithProgressComponent {
    /**
     * Time left arrives as ready-made text; nothing here derives it from dates.
     */
    @SerializedName("time_left")
    ChallengeTextComponent mTimeLeft;

    @SerializedName("restartAction")
    ActionComponent mRestartAction;

    @SerializedName("cancelAction")
    ActionComponent mCancelAction;

    public ChallengeTextComponent getTimeLeft() {
        return mTimeLeft;
    }

    public ActionComponent getRestartAction() {
        return mRestartAction;
    }

    public ActionComponent getCancelAction() {
        return mCancelAction;
    }
}
