package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * A class used to store text_widget data from JSON.
 */
public class TextComponent extends Component {

    /**
     * The type of the component. Cannot be changed!
     */
    public static final String TYPE = "text";

    /**
     * The title style.
     */
    public static final String STYLE_TITLE = "title";

    /**
     * The headline style.
     */
    public static final String STYLE_HEADLINE = "headline";

    /**
     * The body1 style.
     */
    public static final String STYLE_BODY_1 = "body1";

    /**
     * The body2 style.
     */
    public static final String STYLE_BODY_2 = "body2";

    /**
     * The display1 style.
     */
    public static final String STYLE_DISPLAY_1 = "display1";

    /**
     * The caption style.
     */
    public static final String STYLE_CAPTION = "caption";

    @SerializedName("text")
    private String mText;

    /**
     * Not checked against the STYLE_* constants; any string is returned as received.
     */
    @SerializedName("style")
    private String mStyle;

    @SerializedName("color")
    private String mColor;

    public String getStyle() {
        return mStyle;
    }

    public String getText() {
        return mText;
    }

    /**
     * Parses on every call. Returns null when the color is missing or unparsable, e.g. "#00FF00"
     * gives opaque green.
     */
    public Integer getTextColor() {
        return getColor(mColor);
    }

}
