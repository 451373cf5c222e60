package com.velnenor.lifelog.model.cards;

import com.velnenor.lifelog.model.CardItem;

/**
 * Header view holder model.
 */
public class CardHeader extends CardItem {

    /**
     * Timestamp string of the first card of the day this header starts.
     */
    private final String mTimestamp;

    /**
     * constructor for model.
     * @param ts timestamp
     */
    public CardHeader(String ts) {
        mTimestamp = ts;
    }

    @Override
    public String getItemTime() {
        return mTimestamp;
    }
}
