package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO (plain old java object) to contain the data received upon a successful authentication
 * request.
 */
public class TokenData {

    /**
     * Fields are protected so subclasses can fill them. Gson leaves any absent key null.
     */
    @SerializedName("token")
    protected String mToken;

    @SerializedName("type")
    protected String mType;

    /**
     * The expiry is kept as the raw server string and is never parsed here.
     */
    @SerializedName("expires")
    protected String mExpireDate;

    @SerializedName("scope")
    protected String[] mScopes;

    @SerializedName("refreshToken")
    protected String mRefreshToken;

    /**
     * Get the token
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Get the token type
     */
    public String getType() {
        return mType;
    }

    /**
     * Get the token expire date
     */
    public String getExpireDate() {
        return mExpireDate;
    }

    /**
     * Get the scopes of this token.
     */
    public String[] getScopes() {
        // Returns a copy so callers cannot change the stored scopes. Throws NullPointerException
        // when "scope" was absent.
        return mScopes.clone();
    }

    /**
     * Get the refresh Token.
     */
    public String getRefreshToken() {
        return mRefreshToken;
    }
}
