package com.velnenor.lifelog.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A YAuth token together with the server's user (its "user" object, with the server id).
 */
public class YAuth {

    @SerializedName("token")
    private Token mToken;

    @SerializedName("user")
    private UserData mUser;

    /**
     * Creates a YAuth token.
     *
     * @param token the token
     * @param user the user
     */
    public YAuth(final Token token, final UserData user) {
        mToken = token;
        mUser = user;
    }

    /**
     * @return the token
     */
    public Token getToken() {
        return mToken;
    }

    /**
     * @return the user
     */
    public UserData getUser() {
        return mUser;
    }

    /**
     * Sets the user.
     *
     * @param user The new user.
     */
    public void setUser(final UserData user) {
        mUser = user;
    }

    /**
     * Checks whether the YAuth object is valid or not.
     *
     * @return true if the YAuth is valid, otherwise false.
     */
    public boolean isValid() {
        // Valid needs a non-null Token with a non-empty token string and a non-null User with a
        // non-empty server ID; TextUtils.isEmpty treats null and "" alike.
        return (mToken != null && !TextUtils.isEmpty(mToken.getToken()))
                && (mUser != null && !TextUtils.isEmpty(mUser.getServerId()));
    }
}
