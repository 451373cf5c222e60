/*
 * Holds one goal: a target number, a type string and an enabled flag, which Gson maps to the JSON
 * fields "target", "type" and "enabled". Only the target and the flag can change after
 * construction.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model representing the {@link Goal} class
 */
public class Goal {

    @Expose
    @SerializedName("target")
    private int mGoal;

    @Expose
    @SerializedName("type")
    private String mType;

    @Expose
    @SerializedName("enabled")
    private boolean mIsVisible;


    public Goal(int goal, String type, boolean enabled) {
        mGoal = goal;
        mType = type;
        mIsVisible = enabled;
    }

    public String getType() {
        return mType;
    }

    public int getGoal() {
        return mGoal;
    }

    public void setGoal(int goal) {
        mGoal = goal;
    }

    public boolean getIsVisible() {
        return mIsVisible;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }


    /**
     * Builds a separate instance with the same three values, so calling setGoal or setIsVisible on
     * the copy leaves this goal unchanged.
     */
    public Goal copyGoal() {
        return new Goal(getGoal(), getType(), getIsVisible());
    }

    @Override
    public String toString() {
        return "Goal{" +
                "mType='" + mType + '\'' +
                ", mGoal=" + mGoal +
                ", mIsVisible=" + mIsVisible +
                '}';
    }
}
