/*
 * Loads one insight card off the main thread for a loader-based screen and keeps it current. A
 * background load asks the cards handler for one card, starting from a timestamp kept in shared
 * preferences. It then saves the found card's timestamp, so the next load starts later. The result
 * is cached for redelivery on restart, and a content observer on the local insights URI triggers a
 * reload when that data changes.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.List;

public class MiniCardLoader extends AsyncTaskLoader<CardItem> {

    private CardItem mCardItem;

    private final ContentResolver mContentResolver;

    private ContentObserver mCardsObserver;

    /**
     * Uses the constructing thread's looper, so observer callbacks run on that thread;
     * constructing on a thread without a looper throws.
     */
    private final Handler mHandler = new Handler();

    public MiniCardLoader(Context context) {
        super(context);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public CardItem loadInBackground() {
        CardItem result = tryGetInsightsSummary(getContext());
        if (result != null) {
            Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Found insight card:" + result.getId());
        } else {
            Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Didn't find any card");
        }
        return result;
    }

    @Override
    public void deliverResult(CardItem data) {
        // Cached even while stopped, so the next start can hand the card over without a new query.
        mCardItem = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCardItem != null) {
            deliverResult(mCardItem);
        }

        // Register database observer
        if (mCardsObserver == null) {
            // onContentChanged loads at once when the loader is started; otherwise it sets the
            // flag that takeContentChanged reads on the next start.
            mCardsObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    onContentChanged();
                }
            };
            mContentResolver.registerContentObserver(MoveProvider.URI_LOCAL_INSIGHTS,
                    true, mCardsObserver);
        }

        // With a cached card and no change seen while stopped, no load runs and the card
        // redelivered above stands.
        if (takeContentChanged() || mCardItem == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the load is stopped.
        onStopLoading();

        if (mCardItem != null) {
            mCardItem = null;
        }

        // Stop monitoring for changes.
        if (mCardsObserver != null) {
            mContentResolver.unregisterContentObserver(mCardsObserver);
            mCardsObserver = null;
        }
    }

    /**
     * Retrieves the first {@link CardItem} after the last stored card timestamp and
     * stores the timestamp of the found card.
     * @return the found {@link CardItem} or <code>null</code> if no card was found.
     */
    private CardItem tryGetInsightsSummary(Context context) {
        CardsHandler cardsHandler = ContentHandlerFactory.getCardsHandler(context);
        CardItem result = null;
        long timestamp = SharedPreferencesHelper.getLastCardTimestamp(context);
        List<CardItem> cards = cardsHandler.getCards(timestamp, 1);
        if (!cards.isEmpty()) {
            result = cards.get(0);
            // Stored only when a card is found, so an empty result keeps the old starting point
            // for the next lookup.
            SharedPreferencesHelper.setLastCardTimestamp(context, result.getTimestamp());
        }
        return result;
    }
}
