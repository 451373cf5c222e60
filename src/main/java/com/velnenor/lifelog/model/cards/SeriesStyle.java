/*
 * Gson-filled style of a series; getFillColor gives null when "fill" is absent, which lets Series
 * fall back to the "inherit" value.
 */
package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

public class SeriesStyle {
    private static final String INHERIT = "inherit";
    private static final String FILL = "fill";
    @SerializedName(FILL)
    private Fill mFill;
    @SerializedName(INHERIT)
    private String mInherit;

    public String getInherit() {
        return mInherit;
    }

    public String getFillColor() {
        return mFill != null ? mFill.getColor() : null;
    }
}
