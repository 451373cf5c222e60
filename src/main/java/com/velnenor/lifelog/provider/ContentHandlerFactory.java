package com.velnenor.lifelog.provider;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating handlers for accessing the content provider.
 */
public class ContentHandlerFactory {
    /**
     * All the getters share this one lock, so building any handler briefly blocks creation of the
     * others. Each handler is created at most once per process and then cached.
     */
    private static final Object[] LOCK = new Object[0];
    private static volatile BodyMetricHandler sDefaultBodyMetricHandler = null;
    private static volatile CardsHandler sDefaultCardsHandler = null;
    private static volatile WeightHandler sWeightHandler = null;
    private static volatile ChallengesHandler sChallengesHandler = null;
    /**
     * The cached handler is built with the application context, so this static does not keep the
     * caller's Activity or Service alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile SyncDataHandler sMergedSyncDataHelper = null;

    /**
     * Returns SyncDataHandler
     * @param context context whose application context is used
     * @return the SyncDataHandler to be used for syncing data
     */
    public static SyncDataHandler getSyncDataHandler(Context context) {
        // Double-checked locking: the volatile read skips the lock once the handler exists, and
        // the second check under the lock stops two threads from each creating one.
        if (sMergedSyncDataHelper == null) {
            synchronized (LOCK) {
                if (sMergedSyncDataHelper == null) {
                    sMergedSyncDataHelper = new MergedSyncDataHandler(getApplicationContext(context));
                }
            }
        }
        return sMergedSyncDataHelper;
    }

    /**
     * Returns the BodyMetricHandler
     * @param context context whose application context is used
     * @return the BodyMetricHandler to be used for retrieving heart rate and stress data
     */
    public static BodyMetricHandler getBodyMetricsHandler(Context context) {
        if (sDefaultBodyMetricHandler == null) {
            synchronized (LOCK) {
                if (sDefaultBodyMetricHandler == null) {
                    sDefaultBodyMetricHandler = new DefaultBodyMetricsHandler(getApplicationContext(context));
                }
            }
        }
        return sDefaultBodyMetricHandler;
    }

    /**
     * Returns the CardsHandler
     * @param context context whose application context is used
     * @return the CardsHandler to be used when accessing Card data.
     */
    public static CardsHandler getCardsHandler(Context context) {
        if (sDefaultCardsHandler == null) {
            synchronized (LOCK) {
                if (sDefaultCardsHandler == null) {
                    sDefaultCardsHandler = new DefaultCardsHandler(getApplicationContext(context));
                }
            }
        }
        return sDefaultCardsHandler;
    }

    /**
     * Returns the WeightHandler
     * @param context context whose application context is used
     * @return The WeightHandler to be used for accessing weight data.
     */
    public static WeightHandler getWeightHandler(Context context) {
        if (sWeightHandler == null) {
            synchronized (LOCK) {
                if (sWeightHandler == null) {
                    sWeightHandler = new WeightHandler(getApplicationContext(context));
                }
            }
        }
        return sWeightHandler;
    }

    /**
     * Returns the ChallengesHandler
     * @param context context whose application context is used
     * @return the ChallengesHandler to be used for the player and challenge data
     */
    public static ChallengesHandler getChallengesHandler(Context context) {
        if (sChallengesHandler == null) {
            synchronized (LOCK) {
                if (sChallengesHandler == null) {
                    sChallengesHandler = new DefaultChallengesHandler(getApplicationContext(context));
                }
            }
        }
        return sChallengesHandler;
    }

    /**
     * Returns every handler whose content a logout removes: the local activity database, the
     * challenges and the notifications.
     * @param context context whose application context is used
     * @return the handlers to clear
     */
    public static List<ContentHandlerBase> getAllContentHandlers(Context context) {
        Context appContext = getApplicationContext(context);
        List<ContentHandlerBase> handlers = new ArrayList<>();
        handlers.add(new ContentHandler(appContext));
        handlers.add(getChallengesHandler(appContext));
        handlers.add(new NotificationHandler(appContext));
        return handlers;
    }

    private static Context getApplicationContext(Context context) {
        Context appContext = context.getApplicationContext();
        // getApplicationContext() can return null, for example during early application setup, so
        // the given context is used instead.
        if (appContext == null) {
            appContext = context;
        }
        return appContext;
    }
}
