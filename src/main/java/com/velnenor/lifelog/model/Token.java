package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a token.
 */
public class Token {

    @SerializedName("token")
    private String mToken;

    @SerializedName("type")
    private String mType;

    /**
     * The expiry is kept as the raw string and is never parsed here.
     */
    @SerializedName("expires")
    private String mExpireDate;

    @SerializedName("scope")
    private String[] mScopes;

    @SerializedName("refreshToken")
    private String mRefreshToken;

    /**
     * Constructor for Token.
     *
     * @param token the new token
     * @param type the token type
     * @param expireDate the date when the token expires
     * @param scope the scopes
     * @param refreshToken the refresh token
     */
    public Token(final String token, final String type, final String expireDate,
            final String[] scope, final String refreshToken) {
        mToken = token;
        mType = type;
        mExpireDate = expireDate;
        // Copied to isolate the caller's array; a null scope throws NullPointerException.
        mScopes = scope.clone();
        mRefreshToken = refreshToken;
    }

    /**
     * Constructor for token.
     *
     * @param token the new token
     * @param type the token type
     */
    public Token(final String token, final String type) {
        // This constructor leaves expiry, scopes and refresh token null, so getScopes throws
        // NullPointerException on such a token.
        mToken = token;
        mType = type;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return mToken;
    }

    /**
     * @return the token type.
     */
    public String getType() {
        return mType;
    }

    /**
     * @return the token's expiration date
     */
    public String getExpireDate() {
        return mExpireDate;
    }

    /**
     * @return the scopes
     */
    public String[] getScopes() {
        // Returns a copy so callers cannot change the stored scopes.
        return mScopes.clone();
    }

    /**
     * @return the refresh token
     */
    public String getRefreshToken() {
        return mRefreshToken;
    }
}
