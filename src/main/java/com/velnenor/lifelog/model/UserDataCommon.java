/*
 * Holds the profile fields shared by parsed user data and user requests, each bound to a JSON key
 * through SerializedName. This class has only getters; subclasses set the fields. Serializable
 * with a fixed version of 1.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserDataCommon implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * User's name
     */
    @SerializedName("username")
    protected String mUsername;

    /**
     * User's height
     */
    @SerializedName("height")
    protected String mHeight;

    /**
     * User's weight
     */
    @SerializedName("weight")
    protected String mWeight;

    /**
     * User's gender
     */
    @SerializedName("gender")
    protected String mGender;

    /**
     * Kept separate from the "birthday" key, which UserData reads into its own field.
     */
    @SerializedName("validatedBirthday")
    protected String mValidatedBirthday;

    @SerializedName("stepLength")
    protected String mWalkStepLength;

    @SerializedName("runningStepLength")
    protected String mRunningStepLength;

    /**
     * Creation date
     */
    @SerializedName("created")
    protected String mCreatedDate;

    public String getUsername() {
        return mUsername;
    }

    public String getHeight() {
        return mHeight;
    }

    public String getWeight() {
        return mWeight;
    }

    public String getGender() {
        return mGender;
    }

    public String getValidatedBirthDay() {
        return mValidatedBirthday;
    }

    public String getWalkStepLength() {
        return mWalkStepLength;
    }

    public String getRunningStepLength() {
        return mRunningStepLength;
    }

    public String getCreatedDate() {
        return mCreatedDate;
    }
}
