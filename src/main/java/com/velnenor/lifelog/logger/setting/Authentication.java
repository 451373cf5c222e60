package com.velnenor.lifelog.logger.setting;

/**
 * Common interface for Authentication.
 */
public interface Authentication {

    /**
     * Return value for {@link #getExpirationTime()} if no expiration time is
     * known.
     */
    long NO_TIME = -1L;

    /**
     * Gets the id of the user to which this Authentication object represents.
     * @return User id used by Lifelog API to authenticate user.
     */
    String getUserId();

    /**
     * Gets the access token used for authentication.
     * @return The access token.
     */
    String getAccessToken();

    /**
     * Gets the type of access token.
     * @return access token type or null if not known.
     */
    String getAccessTokenType();

    /**
     * Gets the expiration time of the access token.
     * @return milliseconds since Jan. 1, 1970, midnight GMT at which this
     *         token expires or {@link #NO_TIME} if not known.
     */
    long getExpirationTime();

    /**
     * Check validity of this {@link Authentication}.
     * @return {@code true} if this {@code Authentication} object is currently a
     *         valid way to authenticate the user. This means the access token
     *         is not empty and not expired.
     */
    boolean isValid();
}
