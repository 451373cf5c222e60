package com.velnenor.lifelog.logger.service;

/**
 * Container of the access token used to authenticate the user.
 */
public class AccessToken {

    private static final String HEADER_PREFIX = "Bearer ";

    private String mToken;

    /**
     * Constructor of the AccessToken object.
     *
     * @param token The access token.
     */
    public AccessToken(String token) {
        mToken = token;
    }

    /**
     * Get the access token.
     *
     * @return The access token as a string.
     */
    public String get() {
        return mToken;
    }

    /**
     * Get the access token complete for using as part of a header.
     *
     * @return The access token as a correctly formatted header string.
     */
    public String getAsHeader() {
        // The header value is the prefix plus the raw token, so token "abc" gives "Bearer abc".
        // The space belongs to the prefix.
        return HEADER_PREFIX + mToken;
    }

    @Override
    public String toString() {
        return "TOKEN=" + mToken;
    }

}
