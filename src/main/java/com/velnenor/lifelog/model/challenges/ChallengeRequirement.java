/*
 * Holds what a challenge asks for: a step count, a type and a duration string, filled by Gson from
 * the keys below or passed to the constructor.
 */
package com.velnenor.lifelog.model.challenges;

import com.google.gson.annotations.SerializedName;

public class ChallengeRequirement {
    @SerializedName("steps")
    private int mSteps;

    @SerializedName("type")
    private String mType;

    @SerializedName("duration")
    private String mDuration;

    public ChallengeRequirement(String type, int steps, String duration) {
        mType = type;
        mDuration = duration;
        mSteps = steps;
    }

    public String getDuration() {
        return mDuration;
    }

    public int getSteps() {
        return mSteps;
    }

    public String getType() {
        return mType;
    }
}
