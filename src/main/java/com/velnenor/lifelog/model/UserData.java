/*
 * Models the user record that Gson parses from JSON. It adds a server id, an enable switch,
 * connections, base calorie burn, default step lengths and an older birthday to the common profile
 * fields. parseUserData returns null for empty input or bad JSON and reports the failure to
 * analytics and the log. toString lists every field only in internal builds.
 */
package com.velnenor.lifelog.model;

import android.content.Context;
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

import java.util.Arrays;

public class UserData extends UserDataCommon {

    /**
     * User preference switch to enable / disable Lifelog.
     */
    @SerializedName("enabled")
    protected Boolean mEnabled;

    /**
     * Connection info
     */
    @SerializedName("connections")
    protected Connections[] mConnections;

    /**
     * How many calories the user burns per hour at rest
     */
    @SerializedName("bmr")
    protected float mHourlyBaseCalorieBurn;

    @SerializedName("defaultRunningStepLength")
    protected String mDefaultRunningStepLength;

    @SerializedName("defaultStepLength")
    protected String mDefaultStepLength;

    @SerializedName("id")
    protected String mServerId;

    @SerializedName("birthday")
    protected String mOldBirthday;

    public String getServerId() {
        return mServerId;
    }
    /**
     * Method to check whether this user has Lifelog enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    public Connections[] getConnections() {
        // Returns a copy of the array, so callers cannot replace the entries held here; null stays
        // null.
        return mConnections == null ? null : mConnections.clone();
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
        // Only internal builds print the field values, which include personal profile data. Other
        // builds use the inherited Object form, since the parent does not override toString.
        return Config.RELEASE_TYPE == ReleaseType.INTERNAL
                ? "UserData{"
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
                + '}'
                : super.toString();
    }

    /**
     * Gson fills fields by their SerializedName keys, and keys missing from the JSON leave the
     * defaults in place. Returns null for null or empty input and when a JsonSyntaxException is
     * thrown.
     */
    public static UserData parseUserData(Context context, String userDataJson) {
        UserData userData = null;
        if (!TextUtils.isEmpty(userDataJson)) {
            try {
                userData = new Gson().fromJson(userDataJson, UserData.class);
            } catch (JsonSyntaxException e) {
                // The raw JSON goes to analytics logging in every build except live, while the
                // exception event below is reported in all builds.
                if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                    Logger.toAnalytics(userDataJson);
                }
                Event event = EventFactory.createExceptionEvent(e);
                Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT)
                        .addUserEvent(event).reportEvents();
                // The raw JSON is also written to the error log.
                Logger.e(userDataJson);
            }
        }
        return userData;
    }
}
