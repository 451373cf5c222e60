package com.velnenor.lifelog.model;

/**
 * Item that are used in Card Adapter.
 */
public abstract class CardItem {
    /**
     * Time as decimal epoch milliseconds; the adapter parses it with Long.parseLong.
     */
    public abstract String getItemTime();
}
