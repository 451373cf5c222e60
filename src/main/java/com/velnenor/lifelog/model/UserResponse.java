/*
 * Holds the user profile the server sends as JSON, filled by Gson through the @SerializedName keys
 * and read back through plain getters. Body values such as height, weight and step lengths stay as
 * the strings received, while bmr is a float. parseUserResponseString is the entry point: it turns
 * a JSON string into an instance, or returns null when the string is null or empty or when Gson
 * rejects it, reporting that failure to analytics. toString prints every field only in INTERNAL
 * release builds and falls back to Object's default elsewhere.
 */
package com.velnenor.lifelog.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;

import java.io.Serializable;
import java.util.Arrays;

public class UserResponse implements Serializable {

    /**
     * Keeps the Java serialization identity fixed; changing it makes previously serialized
     * instances unreadable.
     */
    private static final long serialVersionUID = 1;

    @SerializedName("id")
    private String mServerId;

    @SerializedName("username")
    private String mUsername;

    @SerializedName("enabled")
    private Boolean mEnabled;

    @SerializedName("height")
    private String mHeight;

    @SerializedName("weight")
    private String mWeight;

    @SerializedName("birthday")
    private String mOldBirthday;

    @SerializedName("validatedBirthday")
    private String mValidatedBirthday;

    @SerializedName("connections")
    private Connections[] mConnections;

    @SerializedName("gender")
    private String mGender;

    @SerializedName("stepLength")
    private String mWalkStepLength;

    @SerializedName("runningStepLength")
    private String mRunningStepLength;

    @SerializedName("defaultStepLength")
    private String mDefaultStepLength;

    @SerializedName("defaultRunningStepLength")
    private String mDefaultRunningStepLength;

    /**
     * When the "bmr" key is missing from the JSON, this stays at its default of 0.0f.
     */
    @SerializedName("bmr")
    private float mHourlyBaseCalorieBurn;

    @SerializedName("created")
    private String mCreatedDate;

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

    public String getServerId() {
        return mServerId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Copies the array so callers can't swap entries in this object's array, but the copy is
     * shallow: the Connections elements are shared. A missing array stays null.
     */
    public Connections[] getConnections() {
        return mConnections != null ? mConnections.clone() : null;
    }

    public float getHourlyBaseCalorieBurn() {
        return mHourlyBaseCalorieBurn;
    }

    public String getOldBirthday() {
        return mOldBirthday;
    }

    public String getDefaultStepLength() {
        return mDefaultStepLength;
    }

    public String getDefaultRunningStepLength() {
        return mDefaultRunningStepLength;
    }

    @Override
    public String toString() {
        // Only INTERNAL builds put field values such as username, birthdays and body measurements
        // into the string. Every other build returns Object.toString, the class name and hash, so
        // those values don't appear.
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            return "UserResponse{"
                    + "mServerId='" + mServerId + '\''
                    + ", mUsername='" + mUsername + '\''
                    + ", mEnabled=" + mEnabled
                    + ", mHeight='" + mHeight + '\''
                    + ", mWeight='" + mWeight + '\''
                    + ", mOldBirthday='" + mOldBirthday + '\''
                    + ", mValidatedBirthday='" + mValidatedBirthday + '\''
                    + ", mConnections=" + Arrays.toString(mConnections)
                    + ", mGender='" + mGender + '\''
                    + ", mWalkStepLength='" + mWalkStepLength + '\''
                    + ", mRunningStepLength='" + mRunningStepLength + '\''
                    + ", mDefaultStepLength='" + mDefaultStepLength + '\''
                    + ", mDefaultRunningStepLength='" + mDefaultRunningStepLength + '\''
                    + ", mHourlyBaseCalorieBurn=" + mHourlyBaseCalorieBurn
                    + ", mCreatedDate='" + mCreatedDate + '\''
                    + '}';
        } else {
            return super.toString();
        }
    }

    /**
     * This will deserialize a JSON string into UserResponse object
     * @param userInfo Input String
     * @return UserResponse object or null if the input is empty or deserialization failed
     */
    public static UserResponse parseUserResponseString(String userInfo) {
        UserResponse response = null;

        // TextUtils.isEmpty is true for both null and "", so either one skips parsing and the
        // method returns null.
        if (!TextUtils.isEmpty(userInfo)) {
            try {
                // Gson sets fields from matching JSON keys. Keys absent from the input leave their
                // field at its default, null or 0.
                response = new Gson().fromJson(userInfo, UserResponse.class);
            } catch (JsonSyntaxException e) {
                // The raw input is sent to the analytics logger only outside LIVE builds. The
                // exception event below is reported in every build.
                if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                    Logger.toAnalytics(userInfo);
                }
                // The syntax error becomes an exception event sent through the Google analytics
                // builder under the client account. After that, response is still null and is
                // returned.
                Event event = EventFactory.createExceptionEvent(e);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
                Logger.e(userInfo);
            }
        }

        return response;
    }
}
