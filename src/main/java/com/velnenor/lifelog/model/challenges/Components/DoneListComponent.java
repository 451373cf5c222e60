package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The DoneListComponent class holds the list data of a done challenge.
 */
public class DoneListComponent extends AbstractChallengeComponent {
    /**
     * This is parsed from its own key, separate from the inherited image_uri, and either may be
     * null.
     */
    @SerializedName("secondary_image_uri")
    private String mSecondaryUri;

    @SerializedName("subtitle")
    private ChallengeDateComponent mSubtitle;

    public ChallengeDateComponent getSubtitle() {
        return mSubtitle;
    }

    public String getSecondaryUri() {
        return mSecondaryUri;
    }
}
