package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * A class used to store image_text_widget data from JSON.
 */
public class ImageTextComponent extends Component {

    /**
     * The type of the component. Cannot be changed!
     */
    public static final String TYPE = "image-text";

    /**
     * The alignment value that reverses the placement of the texts.
     */
    public static final String ALIGN_REVERSE = "reverse";

    @SerializedName("image")
    private ImageComponent mImageComponent;

    @SerializedName("texts")
    private TextComponent[] mTextComponents;

    @SerializedName("alignment")
    private String mAlignment;

    /**
     * The initialiser makes margins default to true when "image_margins" is absent.
     */
    @SerializedName("image_margins")
    private Boolean mImageMargins = true;

    /**
     * Raw string. ALIGN_REVERSE is the only named value, and anything else passes through
     * unchanged.
     */
    public String getAlignment() {
        return mAlignment;
    }

    public ImageComponent getImage() {
        return mImageComponent;
    }

    /**
     * Shallow copy. Null when "texts" was absent.
     */
    public TextComponent[] getTexts() {
        return mTextComponents == null ? null : mTextComponents.clone();
    }

    public boolean hasImageMargins() {
        return mImageMargins;
    }

}
