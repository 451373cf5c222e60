package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The AvailableDetailComponent class holds the detail data of an available challenge.
 */
public class AvailableDetailComponent extends AbstractDetailWithProgressComponent {

    @SerializedName("description")
    ChallengeTextComponent mDescription;

    /**
     * This key is camelCase, unlike image_uri or progress_text. Gson matches keys
     * case-sensitively, so it must be spelled exactly like this.
     */
    @SerializedName("startAction")
    ActionComponent mStartAction;

    public ChallengeTextComponent getDescription() {
        return mDescription;
    }

    public ActionComponent getStartAction() {
        return mStartAction;
    }
}
