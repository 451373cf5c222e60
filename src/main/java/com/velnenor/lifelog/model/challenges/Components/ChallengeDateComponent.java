package com.velnenor.lifelog.model.challenges.Components;

import com.google.gson.annotations.SerializedName;

/**
 * The ChallengeDateComponent class represent a simple challenge date.
 */
public class ChallengeDateComponent {
    /**
     * The epoch value is parsed as a long. A missing key leaves 0, not null, so callers cannot
     * tell an absent key from an epoch of 0.
     */
    @SerializedName("epoch")
    private long mTimeStamp;

    @SerializedName("type")
    private String mType;

    @SerializedName("style")
    private String mStyle;

    /**
     * Returns the style for this challenge date.
     *
     * @return Challenge date style.
     */
    public String getStyle() {
        return mStyle;
    }

    /**
     * Returns the timestamp of this challenge date.
     *
     * @return Challenge date time stamp.
     */
    public long getTime() {
        return mTimeStamp;
    }

    /**
     * Returns the type for this challenge date.
     *
     * @return Challenge date type.
     */
    public String getType() {
        return mType;
    }
}
