package com.velnenor.lifelog.provider;

import android.content.ContentValues;

import com.velnenor.lifelog.model.cards.CardItem;

import java.util.List;

/**
 * Interface defining methods for retrieving cards from lifelog.
 */
public interface CardsHandler {

    /**
     * Adds cards to the data base
     *
     * @param cards ContentValuesList for database
     */
    void addCards(ContentValues[] cards);

    /**
     * Removes a card from the database
     *
     * @param uuid UUID of card to be removed
     */
    void removeCard(String uuid);

    /**
     * Gets a list of the cards
     *
     * @param after start time for interval in millisecond
     * @param limit maximum cards to return
     * @return A list of the card items
     */
    List<CardItem> getCards(long after, int limit);
}
