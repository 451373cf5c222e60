package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * Class for storing the access token received by the card handler and the path
 * destination.
 * @see com.velnenor.lifelog.model.cards.CardResponse
 */
public class CardAccessToken {

    /**
     * Only Gson fills these fields, from "accessToken" and "url". There are no setters, so absent
     * keys leave them null.
     */
    @SerializedName("accessToken")
    private String mAccessToken;

    @SerializedName("url")
    private String mURL;

    /**
     * Gets the access token.
     *
     * @return the access token
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Gets the path destination.
     *
     * @see com.velnenor.lifelog.model.cards.Perform
     * @return the path destination
     */
    public String getURL() {
        return mURL;
    }

}
