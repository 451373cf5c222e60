/*
 * Builds a user profile to send, adding setters for the common fields and a check that the
 * required ones are filled in.
 */
package com.velnenor.lifelog.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velnenor.lifelog.R;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class UserRequest extends UserDataCommon implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The date must be parseable as an ISO 8601 date time, otherwise IllegalArgumentException is thrown.
     */
    public void setCreatedDate(String createdDate) throws IllegalArgumentException {
        // The parse result is discarded; the original string is stored, and only when parsing
        // succeeds.
        DateTime.parse(createdDate);
        mCreatedDate = createdDate;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setHeight(String height) {
        mHeight = height;
    }

    public void setWeight(String weight) {
        mWeight = weight;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public void setValidatedBirthday(String validatedBirthday) {
        this.mValidatedBirthday = validatedBirthday;
    }

    /**
     * The birthday the user picks is the validated one.
     */
    public void setBirthday(String birthday) {
        // Has the same effect as setValidatedBirthday.
        this.mValidatedBirthday = birthday;
    }

    public void setWalkStepLength(String walkStepLength) {
        this.mWalkStepLength = walkStepLength;
    }

    public void setRunningStepLength(String runningStepLength) {
        this.mRunningStepLength = runningStepLength;
    }

    public boolean isValid(Context context) {
        Resources res = context.getResources();
        // find() needs only one digit anywhere, so "70 kg" and "abc1" pass while "seventy" fails.
        Pattern pattern = Pattern.compile("\\d");
        // Requires a non-empty username, a gender exactly equal to one of the two resource values
        // (case-sensitive), a non-empty validated birthday, and a weight and a height that each
        // contain a digit.
        return !TextUtils.isEmpty(mUsername)
                && mGender != null
                && (mGender.equals(res.getString(R.string.lifelog_setup_profile_gender_male_value))
                    || mGender.equals(res.getString(R.string.lifelog_setup_profile_gender_female_value)))
                && !TextUtils.isEmpty(mValidatedBirthday)
                && !TextUtils.isEmpty(mWeight)
                && pattern.matcher(mWeight).find()
                && !TextUtils.isEmpty(mHeight)
                && pattern.matcher(mHeight).find();
    }
}
