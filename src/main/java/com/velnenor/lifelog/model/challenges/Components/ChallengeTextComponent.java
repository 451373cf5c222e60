package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The ChallengeTextComponent class represent a simple challenge text.
 */
public class ChallengeTextComponent {
    /**
     * These are the known values of the style key. mStyle keeps whatever string the payload sends,
     * so compare with equals and allow for unlisted or null styles.
     */
    public static final String STYLE_BODY_1 = "body1";
    public static final String STYLE_BODY_2 = "body2";

    public static final String STYLE_TITLE = "title";
    public static final String STYLE_SUBHEADING = "subheading";
    public static final String STYLE_POINTS = "points";
    public static final String STYLE_CAPTION = "caption";
    public static final String STYLE_HEADLINE = "headline";

    /**
     * All three fields stay null when their keys are missing.
     */
    @SerializedName("type")
    private String mType;

    @SerializedName("style")
    private String mStyle;

    @SerializedName("text")
    private String mText;

    /**
     * Returns the style for this challenge text.
     *
     * @return Challenge text style.
     */
    public String getStyle() {
        return mStyle;
    }

    /**
     * Returns the content for this challenge text.
     *
     * @return Challenge text content.
     */
    public String getText() {
        return mText;
    }

    /**
     * Returns the type for this challenge text.
     *
     * @return Challenge text type.
     */
    public String getType() {
        return mType;
    }
}
