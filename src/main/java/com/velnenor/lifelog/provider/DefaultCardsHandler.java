/*
 * Stores, reads and removes insight cards in MoveProvider's local-insights table through the
 * context's ContentResolver. Cards go in as raw ContentValues through one bulk insert. They come
 * out newest first as CardItem objects built row by row in extractCard, and are deleted by uuid.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.utils.LocalInsightsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards access backed by the local insights table.
 */
class DefaultCardsHandler implements CardsHandler {

    private final Context mContext;

    private final ContentResolver mContentResolver;

    DefaultCardsHandler(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void addCards(ContentValues[] content) {
        mContentResolver.bulkInsert(MoveProvider.URI_LOCAL_INSIGHTS, content);
    }

    @Override
    public List<CardItem> getCards(long timeAfter, int numberOfCards) {
        List<CardItem> cardItems = new ArrayList<>();

        String whereClause = null;
        String[] whereArgs = null;
        String sortOrder = "timestamp DESC";
        // -1 is the sentinel for no filter: a timeAfter of -1 returns cards of any age, and a
        // numberOfCards of -1 returns all of them.
        if (-1L != timeAfter) {
            whereClause = "timestamp >= ?";
            whereArgs = new String[] { String.valueOf(timeAfter) };
        }
        if (-1 != numberOfCards) {
            // The limit rides inside the sort text, so numberOfCards 5 gives "timestamp DESC LIMIT
            // 5", the five newest cards.
            sortOrder += " LIMIT " + numberOfCards;
        }

        // try-with-resources closes the cursor even if building a card throws; a null cursor or an
        // empty result yields an empty list.
        try (Cursor cursor = mContext.getContentResolver().query(
                MoveProvider.URI_LOCAL_INSIGHTS,
                null,
                whereClause,
                whereArgs,
                sortOrder)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    cardItems.add(extractCard(cursor));
                } while (cursor.moveToNext());
            }
        }
        return cardItems;
    }

    @Override
    public void removeCard(String uuid) {
        String whereClause = "uuid = ?";
        String[] whereArgs = new String[] { uuid };
        // Every row with a matching uuid is deleted, so duplicates go together; no match deletes
        // nothing.
        mContentResolver.delete(MoveProvider.URI_LOCAL_INSIGHTS, whereClause, whereArgs);
    }

    /**
     * Reads the current row, turning the stored int type into a LocalInsightsUtils.Type through
     * fromValue and passing content_values on as a raw string.
     */
    private CardItem extractCard(Cursor cursor) {
        int uuidColumn = cursor.getColumnIndex("uuid");
        int timestampColumn = cursor.getColumnIndex("timestamp");
        int typeColumn = cursor.getColumnIndex("type");
        int contentValuesColumn = cursor.getColumnIndex("content_values");

         return new CardItem(cursor.getString(uuidColumn),
                    cursor.getLong(timestampColumn),
                    LocalInsightsUtils.Type.fromValue(cursor.getInt(typeColumn)),
                    cursor.getString(contentValuesColumn));
    }
}
