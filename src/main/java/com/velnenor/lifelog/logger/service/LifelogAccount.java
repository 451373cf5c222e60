package com.velnenor.lifelog.logger.service;

/**
 * Class for storing the currently logged in account. Currently only stores
 * access token and user id.
 */
public class LifelogAccount {
    private AccessToken mToken;
    private String mUserId;

    /**
     * True only after setToken received a non-null token. Passing null to setToken makes this
     * false again.
     */
    public boolean hasToken() {
        return mToken != null;
    }

    public void setToken(AccessToken token) {
        mToken = token;
    }

    public AccessToken getToken() {
        return mToken;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
