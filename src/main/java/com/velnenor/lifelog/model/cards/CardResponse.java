package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * Class for storing the data received by the lifelog registered card handler applications and store
 * it as cards items.
 */
public class CardResponse {

    public static final String CARDS = "cards";

    @SerializedName(CARDS)
    private Card[] mCards;

    /**
     * Get the cards stored inside this object
     *
     * @return a {@link Card} array
     */
    public Card[] getCards() {
        // Shallow copy: callers cannot reorder the stored array but share its Card objects. Null
        // when "cards" was absent.
        return mCards == null ? null : mCards.clone();
    }

}
