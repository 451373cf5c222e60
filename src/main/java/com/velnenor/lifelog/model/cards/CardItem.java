/*
 * Holds one card's id, timestamp, LocalInsightsUtils.Type and data string. All are fixed at
 * construction and read through getters. The data string is kept exactly as given; nothing here
 * parses or checks it.
 */
package com.velnenor.lifelog.model.cards;

import com.velnenor.lifelog.utils.LocalInsightsUtils.Type;

public class CardItem {

    private final String mId;

    private final long mTimestamp;

    private final Type mType;

    private final String mData;

    public CardItem(String id, long timestamp, Type type, String data) {
        mId = id;
        mTimestamp = timestamp;
        mType = type;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public Type getType() {
        return mType;
    }

    public String getData() {
        return mData;
    }
}
