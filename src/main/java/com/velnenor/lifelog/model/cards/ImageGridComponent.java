package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * A class used to store image_grid_widget data from JSON.
 */
public class ImageGridComponent extends Component {

    /**
     * The type of the component. Cannot be changed!
     */
    public static final String TYPE = "image-grid";

    @SerializedName("height")
    private int mHeight;

    @SerializedName("width")
    private int mWidth;

    @SerializedName("images")
    private ImageComponent[][] mImageComponents;

    /**
     * clone() copies only the outer array. Row arrays and ImageComponent objects stay shared with
     * this object.
     */
    public ImageComponent[][] getImages() {
        return mImageComponents == null ? null : mImageComponents.clone();
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

}
