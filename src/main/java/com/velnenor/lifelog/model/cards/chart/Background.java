/*
 * Chart background settings that Gson fills from JSON: two colour strings and a drawing type, read
 * back through getters.
 */
package com.velnenor.lifelog.model.cards.chart;

import com.google.gson.annotations.SerializedName;

public class Background {
    @SerializedName("color")
    String mColor;

    @SerializedName("alt_color")
    String mAltColor;

    @SerializedName("type")
    Type mType;

    /**
     * Gson maps "lanes" and "hLines" to these constants, and an unlisted value leaves mType null.
     */
    public enum Type {
        @SerializedName("lanes")
        LANES,

        @SerializedName("hLines")
        HORIZONTAL_LINES;
    }

    public String getColor() {
        return mColor;
    }

    public String getAltColor() {
        return mAltColor;
    }

    public Type getType() {
        return mType;
    }
}
