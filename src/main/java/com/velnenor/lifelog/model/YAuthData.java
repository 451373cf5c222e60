/*
 * Maps one response through Gson into a token plus the user profile, read through getters. The
 * fields are protected, so subclasses can reach them directly.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

public class YAuthData {

    @SerializedName("token")
    protected TokenData mToken;

    @SerializedName("user")
    protected UserResponse mUser;

    public TokenData getToken() {
        return mToken;
    }

    public UserResponse getUser() {
        return mUser;
    }
}
