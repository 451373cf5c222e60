package com.velnenor.lifelog.activityengine.authentication;

/**
 * The interface that is used to read authentication data exposed via
 * the {@link com.velnenor.lifelog.activityengine.provider.AuthenticationProvider}.
 */
public interface Authentication {

    /** No value in time expiration. */
    long NO_TIME = -1;

    /**
     * Gets the time when the access token expires.
     * @return the time for expiration or -1.
     */
    long getExpirationTime();

    /**
     * Gets the access token that should be used for authentication.
     * @return the access token.
     */
    String getAccessToken();

    /**
     * Gets the access token type that should be used for authentication.
     * @return the access token type.
     */
    String getAccessTokenType();

    /**
     * Gets the user id for the authenticated user.
     * @return the user id.
     */
    String getUserId();

    /**
     * Checks if the access is valid.
     *
     * @return {@code true} if access is valid.
     */
    boolean isValid();
}
