package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * A class used to store data from JSON. This class is not intended to be used directly.
 */
class Fill {
    /**
     * Key for the background color. mColor stays null when it is absent.
     */
    private static final String COLOR = "color";

    /**
     * The color field that might be sent by the card request
     * in the background definition
     */
    @SerializedName(COLOR)
    private String mColor;

    public String getColor() {
        return mColor;
    }

}
