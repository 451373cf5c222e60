package com.velnenor.lifelog.model.cards;

import com.velnenor.lifelog.model.Token;
import com.velnenor.lifelog.model.UserData;
import com.velnenor.lifelog.model.YAuth;

/**
 * A YAuth token together with a user and an URL for the card base server.
 */
public class CardYAuth extends YAuth {

    private String mUrl;


    /**
     * Creates a new YAuth object for a user.
     *
     * @param token The token associated with this user.
     * @param user The user to be connected to this YAuth object.
     */
    public CardYAuth(final Token token, final UserData user) {
        // The URL stays null until setURL is called.
        super(token, user);
    }

    /**
     * Sets the card server URL for this user.
     *
     * @param url The URL that the user is connection to.
     */
    public void setURL(final String url) {
        mUrl = url;
    }

    /**
     * @return The card server URL for this user.
     */
    public String getURL() {
        return mUrl;
    }
}
