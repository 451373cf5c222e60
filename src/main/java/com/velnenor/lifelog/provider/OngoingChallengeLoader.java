/*
 * Loads the challenges in the available, inprogress, completed and failed states plus the stored
 * player record on a background thread, and returns both in one Data object. The last result is
 * kept in mData and redelivered on each start. Two ContentObservers, one on player data and one on
 * challenge data, flag changes that trigger a reload. Both observers are registered on the first
 * start and unregistered on reset, and a change seen while stopped is picked up when loading next
 * starts.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * A loader class to load the ongoing {@link Challenge} and player.
 */
public class OngoingChallengeLoader extends AsyncTaskLoader<OngoingChallengeLoader.Data> {
    /**
     * Challenges in "done" are left out, and rows come back in the state-descending order used by
     * getChallenges.
     */
    private static final String[] ONGOING_CHALLENGE_STATES = new String[] { "available",
            "inprogress", "completed", "failed" };
    private final ContentResolver mContentResolver;
    /**
     * Created on the constructing thread, so both observers' onChange callbacks run on that
     * thread's looper.
     */
    private final Handler mHandler = new Handler();
    private ContentObserver mPlayerObserver;
    private ContentObserver mChallengesObserver;
    private Data mData;

    /**
     * Create ongoing challenge loader.
     * @param context context
     */
    public OngoingChallengeLoader(Context context) {
        super(context);
        mContentResolver = context.getContentResolver();
    }

    /**
     * The challenge list and the player are read in two separate queries through the same handler
     * instance.
     */
    @Override
    public Data loadInBackground() {
        ChallengesHandler challengesHandler =
                ContentHandlerFactory.getChallengesHandler(getContext());
        Data data = new Data();
        data.mOngoingChallenges.addAll(challengesHandler.getChallenges(ONGOING_CHALLENGE_STATES));
        // getPlayer never returns null, so mPlayer holds a blank Player rather than null when none
        // is stored.
        data.mPlayer = challengesHandler.getPlayer();
        return data;
    }

    @Override
    public void deliverResult(Data data) {
        // Cached even while stopped so the next start can redeliver it without a reload.
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        // Reload whenever the player or challenges data changes
        if (mPlayerObserver == null) {
            // Each observer is guarded separately, so each is registered only once between resets;
            // with false for descendants, each fires only on notifications for exactly its own
            // URI.
            mPlayerObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    onContentChanged();
                }
            };
            mContentResolver.registerContentObserver(MoveProvider.URI_PLAYER_DATA, false,
                    mPlayerObserver);
        }

        if (mChallengesObserver == null) {
            mChallengesObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    onContentChanged();
                }
            };
            mContentResolver.registerContentObserver(MoveProvider.URI_CHALLENGES_DATA, false,
                    mChallengesObserver);
        }

        // Reloads when either observer flagged a change or nothing is cached yet; otherwise the
        // data delivered above stands.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any load, drops the cache and unregisters both observers, so the next start
        // registers them again and loads afresh.
        super.onReset();
        onStopLoading();
        if (mData != null) {
            mData = null;
        }
        if (mPlayerObserver != null) {
            mContentResolver.unregisterContentObserver(mPlayerObserver);
            mPlayerObserver = null;
        }
        if (mChallengesObserver != null) {
            mContentResolver.unregisterContentObserver(mChallengesObserver);
            mChallengesObserver = null;
        }

    }

    /**
     * Wrapper class to hold ongoing challenges and player.
     */
    public static class Data {
        /**
         * Returned directly by getChallenges, so callers get the same list object the loader
         * filled.
         */
        private final List<Challenge> mOngoingChallenges = new ArrayList<>();
        private Player mPlayer;

        /**
         * Gets the player.
         * @return player
         */
        public Player getPlayer() {
            return mPlayer;
        }

        /**
         * Gets ongoing challenges.
         * @return challenges
         */
        public List<Challenge> getChallenges() {
            return mOngoingChallenges;
        }
    }
}
