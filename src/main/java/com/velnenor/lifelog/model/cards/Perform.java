package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * Class for storing the action data. This action should be performed by the card handler after
 * doing a request.
 * @see com.velnenor.lifelog.model.cards.CardResponse
 */
public class Perform {

    /**
     * The "open_url" key maps to mUrl. With no setters, only Gson fills these, and missing keys
     * leave null.
     */
    @SerializedName("open_url")
    private String mUrl;

    @SerializedName("method")
    private String mMethod;

    @SerializedName("body")
    private Body mBody;

    public String getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    /**
     * Get the body to send the handler.
     *
     * @return the body
     * @see Body
     */
    public Body getBody() {
        return mBody;
    }

}
