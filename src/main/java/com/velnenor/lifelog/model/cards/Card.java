/*
 * Carries one card as Gson parses it from JSON, with field names from the annotations, and as it
 * is written back to storage. Everything except the read flag and the feedback index is fixed at
 * construction. The arrays are stored and returned by reference. setReadState changes the read
 * flag and isRead tests it, while getItemTime gives CardItem the creation time as a millisecond
 * string.
 */
package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.model.CardItem;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * A card of the card list, as received from a card handler application and stored in the cards
 * table. The read flag is stored as an int, 1 for read.
 */
public class Card extends CardItem {
    @SerializedName("id")
    private final String mServerId;

    @SerializedName("client")
    private final String mClient;

    @SerializedName("items")
    private final Component[] mItems;

    @SerializedName("theme")
    private final String mTheme;

    @SerializedName("created_at")
    private final String mCreatedAt;

    @SerializedName("updated_at")
    private final String mUpdatedAt;

    @SerializedName("topic")
    private final String mTopic;

    @SerializedName("summary")
    private final Component[] mSummary;

    /**
     * Not final, unlike the other stored fields, because setReadState changes it after parsing.
     * setReadState writes only 0 or 1, but a parsed value can be any int.
     */
    @SerializedName("read")
    private int mRead;

    @SerializedName("feedbacks")
    private final Feedback[] mFeedbacks;

    /**
     * Index of the feedback question shown; not part of the stored card.
     */
    private transient int mFeedbackIndex;

    public Card(String serverId, String client, Component[] items, String theme, String createdAt,
            String updatedAt, String topic, Component[] summary, int read, Feedback[] feedbacks) {
        mServerId = serverId;
        mClient = client;
        mItems = items;
        mTheme = theme;
        mCreatedAt = createdAt;
        mUpdatedAt = updatedAt;
        mTopic = topic;
        mSummary = summary;
        mRead = read;
        mFeedbacks = feedbacks;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getClient() {
        return mClient;
    }

    public Component[] getItems() {
        return mItems;
    }

    public String getTheme() {
        return mTheme;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getTopic() {
        return mTopic;
    }

    public Component[] getSummary() {
        return mSummary;
    }

    public Feedback[] getFeedbacks() {
        return mFeedbacks;
    }

    /**
     * Gson skips this field because it is transient, so a parsed card starts at 0 and the value is
     * never written out.
     */
    public int getFeedbackIndex() {
        return mFeedbackIndex;
    }

    public void setFeedbackIndex(int feedbackIndex) {
        mFeedbackIndex = feedbackIndex;
    }

    public int getRead() {
        return mRead;
    }

    /**
     * Only exactly 1 counts as read; 0, 2 and -1 all report unread.
     */
    public boolean isRead() {
        return mRead == 1;
    }

    public void setReadState(boolean read) {
        mRead = read ? 1 : 0;
    }

    /**
     * The creation time in server format, given as decimal epoch milliseconds.
     */
    @Override
    public String getItemTime() {
        // Whatever TimeUtils.parseTimestring returns is printed in decimal, so a created_at that
        // it maps to 1500 gives the string "1500".
        return String.valueOf(TimeUtils.parseTimestring(mCreatedAt));
    }
}
