/*
 * Exposes the current user's body measurements, birthday, calorie rate, units and sign-in state as
 * plain numbers, with enums turned into their ordinals. Each getter fetches the user again through
 * User.getUser with the stored Context, so values reflect the user at call time and nothing is
 * cached. toString gives a full dump only in internal release builds.
 */
package com.velnenor.lifelog.provider;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.User;

public class UserProfile {
    private final Context mContext;

    public UserProfile(final Context c) {
        mContext = c;
    }

    public float getHeight() {
        return User.getUser(mContext).getHeight();
    }

    public float getWeight() {
        return User.getUser(mContext).getWeight();
    }

    /**
     * Returns the enum ordinal, so reordering the gender enum changes the numbers callers see.
     */
    public int getGender() {
        return User.getUser(mContext).getGender().ordinal();
    }

    public float getStrideLengthWalking() {
        return User.getUser(mContext).getWalkStepLength();
    }

    public float getStrideLengthRunning() {
        return User.getUser(mContext).getRunningStepLength();
    }

    /**
     * Epoch milliseconds of the birthday, taken from its Date form.
     */
    public long getBirthday() {
        return User.getUser(mContext).getBirthday().toDate().getTime();
    }

    public float getHourlyCalorieBurn() {
        return User.getUser(mContext).getHourlyBaseCalorieBurn();
    }

    /**
     * Like getGender, this depends on the enum's declaration order.
     */
    public int getUnitSystem() {
        return User.getUser(mContext).getUnitSystem().ordinal();
    }

    /**
     * A null or empty username counts as signed out, and any other username counts as signed in.
     * The result is the contract enum's ordinal.
     */
    public int getAuthenticationStatus() {
        final String username = User.getUser(mContext).getUsername();

        if (TextUtils.isEmpty(username)) {
            return UserProfileContract.AuthenticationStatus.SIGNED_OUT.ordinal();
        } else {
            return UserProfileContract.AuthenticationStatus.SIGNED_IN.ordinal();
        }
    }

    @Override
    public String toString() {
        // Only internal release builds print the profile values, with the birthday both as
        // milliseconds and as ISO 8601. Other builds fall back to Object's default form.
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            StringBuilder builder = new StringBuilder();
            builder.append("Height : ").append(getHeight()).append("  ")
                    .append("Weight : ").append(getWeight()).append("  ")
                    .append("Birthday : ").append(getBirthday())
                    .append(" ").append(TimestampFormatter.toIso8601(getBirthday())).append("  ")
                    .append("WalkingStrideLength : ").append(getStrideLengthWalking()).append("  ")
                    .append("RunningStrideLength : ").append(getStrideLengthRunning()).append("  ")
                    .append("DefaultHeight : ").append(getHeight()).append("  ")
                    .append("DefaultWeight : ").append(getHeight()).append("  ")
                    .append("UnitSystem : ").append(getUnitSystem()).append("  ")
                    .append("Gender : ").append(getGender()).append("  ")
                    .append("HourlyBasedCalorieBurn : ").append(getHourlyCalorieBurn()).append("  ")
                    .append("AuthenticationStatus : ").append(getAuthenticationStatus());
            return builder.toString();
        }

        return super.toString();
    }
}
