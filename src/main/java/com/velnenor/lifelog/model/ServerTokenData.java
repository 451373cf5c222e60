/*
 * Holds the server's token response, filled by Gson using the JSON field names given on the
 * annotations. Each getter returns the raw value, which is null when the field was absent.
 */
package com.velnenor.lifelog.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * The tokens the server's token endpoint returns. The lifetimes are kept as the strings received,
 * in seconds.
 */
public class ServerTokenData {
    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("token_type")
    private String mTokenType;

    @SerializedName("refresh_token")
    private String mRefreshToken;

    @SerializedName("expires_in")
    private String mAccessTokenExpiresIn;

    @SerializedName("refresh_token_expires_in")
    private String mRefreshTokenExpiresIn;

    /**
     * Parses the token endpoint's JSON body. Returns null when the body is not a JSON object.
     */
    public static ServerTokenData parseServerTokenData(String json) {
        try {
            // Fields missing from the body stay null, and a numeric expires_in is read into its
            // String field as its digits.
            return new Gson().fromJson(json, ServerTokenData.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getAccessTokenExpiresIn() {
        return mAccessTokenExpiresIn;
    }

    public String getRefreshTokenExpiresIn() {
        return mRefreshTokenExpiresIn;
    }
}
