/*
 * Loads the challenges in state "done" together with the medals from DataRetriever on a background
 * thread, and hands both to the loader's client as one Data object. The last result is cached in
 * mData and redelivered on each start. A ContentObserver on the player URI flags changes, which
 * make a started loader reload or mark the next start to reload. The observer is registered on the
 * first start and removed only on reset.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Medal;
import com.velnenor.lifelog.service.DataRetriever;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader class to load the finished challenges and medals.
 */
public class DoneChallengeLoader extends AsyncTaskLoader<DoneChallengeLoader.Data> {
    /**
     * Passed to getChallenges(String[]), so only rows whose state is exactly "done" are loaded.
     */
    private static final String[] DONE_CHALLENGE_STATES = new String[] { "done" };
    private final ContentResolver mContentResolver;
    /**
     * Created on the thread that constructs the loader, so observer callbacks run on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler();
    private ContentObserver mPlayerObserver;
    private Data mData;

    /**
     * Create done challenge loader.
     * @param context context
     */
    public DoneChallengeLoader(Context context) {
        super(context);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Runs on a background thread; a handler is fetched from the factory on each load, and the
     * medals come from getAndCacheMedals during this load.
     */
    @Override
    public DoneChallengeLoader.Data loadInBackground() {
        Context context = getContext();
        ChallengesHandler challengesHandler = ContentHandlerFactory.getChallengesHandler(context);
        DataRetriever dataRetriever = new DataRetriever(context);
        Data data = new Data();
        data.mDoneChallenges.addAll(challengesHandler.getChallenges(DONE_CHALLENGE_STATES));
        data.mMedals.addAll(dataRetriever.getAndCacheMedals(context));
        return data;
    }

    @Override
    public void deliverResult(Data data) {
        // The result is cached even while stopped, so onStartLoading can hand it over later
        // without reloading.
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

        // Reload whenever the player data changes
        if (mPlayerObserver == null) {
            // Registered once and kept through stop, so a change while stopped marks the content
            // as changed for takeContentChanged on the next start. Passing false means only
            // notifications on exactly the player URI fire it.
            mPlayerObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    onContentChanged();
                }
            };
            mContentResolver.registerContentObserver(MoveProvider.URI_PLAYER_DATA, false,
                    mPlayerObserver);
        }

        // Reloads when a change was flagged or nothing is cached yet; otherwise the cached data
        // delivered above stands.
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
        // Reset drops the cache and unregisters the observer, so the next start registers a new
        // observer and loads from scratch.
        super.onReset();
        onStopLoading();
        if (mData != null) {
            mData = null;
        }
        if (mPlayerObserver != null) {
            mContentResolver.unregisterContentObserver(mPlayerObserver);
            mPlayerObserver = null;
        }
    }

    /**
     * Wrapper class to hold finished challenges and medals.
     */
    public static class Data {
        /**
         * Filled in loadInBackground and returned as-is by the getters, so callers receive the
         * loader's own list objects.
         */
        private final List<Challenge> mDoneChallenges = new ArrayList<>();
        private final List<Medal> mMedals = new ArrayList<>();

        /**
         * The done challenges.
         * @return challenges
         */
        public List<Challenge> getChallenges() {
            return mDoneChallenges;
        }

        /**
         * The medals.
         * @return medals
         */
        public List<Medal> getMedals() {
            return mMedals;
        }
    }
}
