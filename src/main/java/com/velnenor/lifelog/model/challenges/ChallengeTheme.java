/*
 * Carries a challenge's background colour, read from the "background" key by Gson or passed to the
 * constructor as a string.
 */
package com.velnenor.lifelog.model.challenges;

import com.google.gson.annotations.SerializedName;

public class ChallengeTheme {

    @SerializedName("background")
    private String mBackGroundColour;

    public ChallengeTheme(String backgroundColour) {
        mBackGroundColour = backgroundColour;
    }

    public String getBackgroundColour() {
        return mBackGroundColour;
    }
}
