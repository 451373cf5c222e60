package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The AbstractChallengeComponent class holds data shared among all Challenge Components.
 */
public abstract class AbstractChallengeComponent {
    /**
     * Gson fills these private fields by reflection from the JSON keys named here. A key missing
     * from the payload leaves its field null, so every getter may return null.
     */
    @SerializedName("type")
    private String mType;

    @SerializedName("title")
    private ChallengeTextComponent mChallengeTitle;

    @SerializedName("image_uri")
    private String mImageUri;

    /**
     * Returns the type of the Challenge Component.
     *
     * @return The Challenge Component type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Gets the title.
     *
     * @return The title.
     */
    public ChallengeTextComponent getTitle() {
        return mChallengeTitle;
    }

    /**
     * Gets the image URI
     *
     * @return The image URI
     */
    public String getImageUri() {
        return mImageUri;
    }
}
