/*
 * Maps each sign-in method to the provider string used for it and to the account type behind it.
 * translate goes the other way, from a provider string found in a user's connections to an account
 * type.
 */
package com.velnenor.lifelog.model;

import com.velnenor.lifelog.activityengine.model.AccountType;

/**
 * The sign-in methods. Each one names the provider string the server and the login screens use
 * for it. The constants keep the order of utils.LoginMethod, so stored ordinals stay the same.
 */
public enum Authenticator {
    NPAM2("sen", AccountType.SNEI),
    WEB_SNEI("sen-web", AccountType.SNEI),
    GOOGLE("google", AccountType.GOOGLE),
    WEB_QQ("qq-openid", AccountType.QQ),
    NPAM3("sen3", AccountType.SNEI);

    private final String mProvider;
    private final AccountType mAccountType;

    Authenticator(String provider, AccountType accountType) {
        mProvider = provider;
        mAccountType = accountType;
    }

    public String getProvider() {
        return mProvider;
    }

    public AccountType getAccountType() {
        return mAccountType;
    }

    /**
     * Gives the account type of a provider string, as found in a user's connections. An unknown
     * or null provider gives UNKNOWN.
     */
    public static AccountType translate(String provider) {
        // Scans the constants in declaration order and returns the first whose provider matches
        // exactly, so "sen3" gives NPAM3's SNEI. equals is called on the constant's string, so a
        // null argument never matches.
        for (Authenticator authenticator : values()) {
            if (authenticator.mProvider.equals(provider)) {
                return authenticator.mAccountType;
            }
        }
        return AccountType.UNKNOWN;
    }
}
