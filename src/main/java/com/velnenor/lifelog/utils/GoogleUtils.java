package com.velnenor.lifelog.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.lifelog.activityengine.analytics.Analytics;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GoogleUtils {
    /**
     * Opens the app's store page through a market: uri, which needs an installed store app to
     * handle it.
     */
    private static final String GOOGLE_PLAY_INTENT_DATA = "market://details?id=com.velnenor.lifelog";
    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    /**
     * One background thread, so concurrent waits load one after another.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Launches Sony Lifelog in Google Play.
     *
     * @param context The context to use when starting the intent.
     */
    public static void showLifelogInGooglePlay(Context context) {
        Uri uri = Uri.parse(GOOGLE_PLAY_INTENT_DATA);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets a non-Activity context start this. NO_HISTORY keeps the store out of the
        // back stack.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Without a store app nothing happens and no error reaches the caller.
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException ignore) {
        }
    }

    /**
     * Make sure that the Google Analytics library is ready for use.
     *
     * @param callback A callback which is called when the library is ready, or whose onFailed is called
     *                 if it failed to load.
     */
    public static void waitForTagManager(final LoadCallback callback) {
        Analytics.Container mContainer = new Analytics.Container(TIMEOUT);
        // When already loaded, the callback runs synchronously on the calling thread. Otherwise it
        // runs later on the main thread.
        if (mContainer.isLoaded()) {
            callback.onLoaded(mContainer);
        } else {
            new WaitForLoadTask(callback).executeOnExecutor(sExecutor);
        }
    }

    /**
     * Callback interface which must be implemented to get callback after TagManager is ready
     * for use.
     */
    public interface LoadCallback {
        /**
         * Will be called when TagManager is loaded.
         *
         * @param container An instance of the loaded TagManager.
         */
        void onLoaded(Analytics.Container container);

        /**
         * Will be called if TagManager can not be loaded.
         */
        void onFailed();
    }

    private static class WaitForLoadTask extends AsyncTask<Void, Void, Analytics.Container> {
        /**
         * Held weakly: if nothing else references the callback, it may be collected and then
         * neither method is called.
         */
        private final WeakReference<LoadCallback> mWeakCallback;

        WaitForLoadTask(LoadCallback callback) {
            mWeakCallback = new WeakReference<>(callback);
        }

        @Override
        protected Analytics.Container doInBackground(Void... params) {
            // A fresh container is loaded here, with the same timeout.
            Analytics.Container mContainer = new Analytics.Container(TIMEOUT);
            mContainer.load();
            return mContainer;
        }

        @Override
        protected void onPostExecute(Analytics.Container container) {
            LoadCallback callback = mWeakCallback.get();
            if (callback != null) {
                // onFailed covers a container that is still not loaded after load() returns.
                if (container.isLoaded()) {
                    callback.onLoaded(container);
                } else {
                    callback.onFailed();
                }
            }
        }
    }
}
