package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * A class used to store image_widget data from JSON.
 */
public class ImageComponent extends Component {

    /**
     * The type of the component. Cannot be changed!
     */
    public static final String TYPE = "image";

    /**
     * Primitive sizes stay 0 when their keys are missing, so absence cannot be told apart from
     * zero.
     */
    @SerializedName("height")
    private int mHeight;

    @SerializedName("width")
    private int mWidth;

    @SerializedName("uri")
    private String mUri;

    public String getUri() {
        return mUri;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

}
