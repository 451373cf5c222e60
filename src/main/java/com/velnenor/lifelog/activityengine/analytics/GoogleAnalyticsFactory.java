package com.velnenor.lifelog.activityengine.analytics;

import android.app.ActivityManager;
import android.content.Context;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.lifelog.activityengine.engine.model.Session;

/**
 * {@link GoogleAnalyticsManager} factory. Holds instances for
 * client, logger and activity engine accounts, all wrapping one generic instance that is created by
 * {@link #createManager(Context, ReleaseType)} and held as a static member here.
 */
public class GoogleAnalyticsFactory {
    // all static manager instances
    private static GoogleAnalyticsManager sLoggerInstance = null;
    /**
     * Each account's holder is created lazily on its first getManager call and then kept for the
     * life of the process; nothing here resets it.
     */
    private static GoogleAnalyticsManager sClientInstance = null;
    private static GoogleAnalyticsManager sActivityEngineInstance = null;
    private static final GoogleAnalyticsManager EMPTY_MANAGER = new EmptyAnalyticsManager();

    /**
     * There is one lock per account type, so creating one account's holder does not block lookups
     * for another account.
     */
    private static final Object CLIENT_LOCK = new Object();
    private static final Object LOGGER_LOCK = new Object();
    private static final Object ACTIVITY_ENGINE_LOCK = new Object();
    /**
     * Guards sGenericGoogleAnalyticsManagerInstance. Both createManager and the null check in
     * getManager hold it.
     */
    private static final Object ANALYTICS_MANAGER_LOCK = new Object();

    /**
     * Preference file suffix used for storing non-shared usage ("single instance").
     */
    private static final String PREFS_EVENT_SUFFIX = "_events";

    /**
     * Preference file suffix used for storing session usage.
     */
    private static final String PREFS_SESSION_SUFFIX = "_sessions";

    /**
     * Only createManager sets this, and never back to null, so once getManager has seen it
     * non-null it stays non-null.
     */
    private static GenericGoogleAnalyticsManager sGenericGoogleAnalyticsManagerInstance = null;

    /**
     * Both managers returned by getManager implement this, so a caller can cast to reach the
     * container holder. The empty manager returns null from it.
     */
    public interface TagManagerInternal {
        /**
         * @return container holder
         */
        ContainerHolder getContainerHolder();
    }

    /**
     * Just offer an empty analytics manager, instead returning null.
     */
    private static class EmptyAnalyticsManager implements GoogleAnalyticsManager, TagManagerInternal {

        @Override
        public void pushEvent(Event event) {

        }

        @Override
        public void reportUsageEvent(UsageEvent usageEvent) {

        }

        @Override
        public void reportOrPersist() {

        }

        @Override
        public void startTrackingScreen(Screen screen) {

        }

        @Override
        public void pushAppView(String pageName) {

        }

        @Override
        public void produceSharedUsageEvent(UsageEvent usageEvent) {

        }

        @Override
        public void tryPersistSharedUsageEvents() {

        }

        @Override
        public void consumeSharedUsageEvents() {

        }

        @Override
        public void reportSession(Session session) {

        }

        @Override
        public void reportSteps(int steps) {

        }

        @Override
        public void sendOrPersistSessionCount() {

        }

        @Override
        public Variation getVariation(Experiment experiment) {
            // This matches the interface's failure result, so callers treat the null object like
            // an experiment that could not be resolved.
            return new Experiment.VariationNone();
        }

        @Override
        public ContainerHolder getContainerHolder() {
            return null;
        }

        @Override
        public Object getCollectionValue(CollectionKey collectionKey) {
            return null;
        }

        @Override
        public boolean waitUntilLoaded(long timeout) {
            // Reports success so callers that wait before continuing neither stall nor take a
            // failure path.
            return true;
        }
    }

    /**
     * Each holder keeps its own event and session prefs files per account. The SharedUsageTracker
     * of every holder uses the same shared file.
     */
    private static class GoogleAnalyticsManagerHolder implements GoogleAnalyticsManager, TagManagerInternal {
        private final UsageTracker mUsageTracker;
        private final SharedUsageTracker mSharedUsageTracker;
        private final SessionTracker mSessionTracker;
        private final AnalyticsAccountType mType;
        private final GenericGoogleAnalyticsManager mGenericGoogleAnalyticsManager;

        /**
         * This manager is a wrapper around a singleton instance of the generic GoogleAnalyticsManager. It will map
         * to the accountType it has been set to, re-using the tagManager and tracker in its Generic instance.
         *
         * In addition, it will store any non-shared events to its UsageTracker persistence to persist and report at
         * a scheduled level.
         *
         * @see GoogleAnalyticsFactory#getManager(Context, AnalyticsAccountType)
         */
        private GoogleAnalyticsManagerHolder(Context applicationContext, AnalyticsAccountType type,
                                             GenericGoogleAnalyticsManager genericGoogleAnalyticsManager) {
            mGenericGoogleAnalyticsManager = genericGoogleAnalyticsManager;
            // Prefs file names are per account; for example, CLIENT gives "CLIENT_events" and
            // "CLIENT_sessions".
            mUsageTracker = new UsageTracker(applicationContext, type.name() + PREFS_EVENT_SUFFIX);
            mSharedUsageTracker = new SharedUsageTracker(applicationContext);
            mSessionTracker = new SessionTracker(applicationContext, type.name() + PREFS_SESSION_SUFFIX);
            // Needs mGenericGoogleAnalyticsManager to be assigned first. It gets type as an
            // argument because mType is not set yet.
            mUsageTracker.loadAll(mGenericGoogleAnalyticsManager, type);
            this.mType = type;
        }

        @Override
        public void startTrackingScreen(Screen screen) {
            mGenericGoogleAnalyticsManager.pushScreen(screen, mType);
        }

        @Override
        public void pushAppView(String pageName) {
            mGenericGoogleAnalyticsManager.pushAppView(pageName, mType);
        }

        @Override
        public void pushEvent(Event event) {
            mGenericGoogleAnalyticsManager.pushEvent(event, mType);
        }

        @Override
        public void reportUsageEvent(UsageEvent usageEvent) {
            mUsageTracker.reportUsageEvent(usageEvent, mGenericGoogleAnalyticsManager, mType);
        }

        @Override
        public void reportOrPersist() {
            mUsageTracker.reportOrPersist(mGenericGoogleAnalyticsManager, mType);
        }

        @Override
        public void produceSharedUsageEvent(UsageEvent usageEvent) {
            mSharedUsageTracker.persistSharedUsageEvent(usageEvent);
        }

        @Override
        public void consumeSharedUsageEvents() {
            mSharedUsageTracker.readAndReportSharedUsageEvents(mGenericGoogleAnalyticsManager, mType);
        }

        @Override
        public void reportSession(Session session) {
            // report event duration and steps of this session to the logger account
            Event event = EventFactory.createDurationEvent(session);
            // Session duration and steps always go to the LOGGER account, whichever account this
            // holder is for.
            mGenericGoogleAnalyticsManager.pushEvent(event, AnalyticsAccountType.LOGGER);
            event = EventFactory.createStepsEvent(session);
            mGenericGoogleAnalyticsManager.pushEvent(event, AnalyticsAccountType.LOGGER);
            // Session counts only accumulate here; they are sent by sendOrPersistSessionCount.
            mSessionTracker.reportSession(session);
        }

        @Override
        public void reportSteps(int steps) {
            mSessionTracker.reportSteps(steps);
        }

        @Override
        public void sendOrPersistSessionCount() {
            mSessionTracker.sendOrPersist(mGenericGoogleAnalyticsManager);
        }

        @Override
        public void tryPersistSharedUsageEvents() {
            mSharedUsageTracker.tryPersistAll();
        }

        @Override
        public ContainerHolder getContainerHolder() {
            return mGenericGoogleAnalyticsManager.getContainerHolder();
        }

        @Override
        public Variation getVariation(Experiment experiment) {
            return mGenericGoogleAnalyticsManager.getVariation(experiment);
        }

        @Override
        public Object getCollectionValue(CollectionKey collectionKey) {
            return mGenericGoogleAnalyticsManager.getCollectionValue(collectionKey);
        }

        @Override
        public boolean waitUntilLoaded(long timeout) {
            return mGenericGoogleAnalyticsManager.waitUntilLoaded(timeout);
        }
    }

    /**
     * Returns a specific Google Analytics Mgr for a specific type, if the generic instance has been created.
     * Will never return null. In case the generic instance hasn't been created, or the user is a monkey, an
     * EmptyAnalyticsManager is returned.
     *
     * @param context the application's context
     * @param type    the type account
     * @return the Google Analytics Manager or a nullobject depending on preconditions.
     * @throws IllegalArgumentException in case of a unrecognized account type
     */
    public static GoogleAnalyticsManager getManager(Context context, AnalyticsAccountType type) {

        // Holders are cached statically, so they are built with the application context rather
        // than the caller's context.
        Context applicationContext = context.getApplicationContext();

        // Checked on every call, so a monkey run gets the empty manager even after the holders
        // exist.
        synchronized (ANALYTICS_MANAGER_LOCK) {
            // Avoid reporting from automated Monkey tests, and avoid creating a holder without a generic instance.
            if (sGenericGoogleAnalyticsManagerInstance == null || ActivityManager.isUserAMonkey()) {
                return EMPTY_MANAGER;
            }
        }

        // A null type makes the switch throw NullPointerException, not IllegalArgumentException.
        // This is reached only when the checks above passed.
        GoogleAnalyticsManager manager;
        switch (type) {
            case CLIENT:
                synchronized (CLIENT_LOCK) {
                    if (sClientInstance == null) {
                        sClientInstance = new GoogleAnalyticsManagerHolder(applicationContext, type,
                                sGenericGoogleAnalyticsManagerInstance);
                    }
                    manager = sClientInstance;
                    break;
                }
            case LOGGER:
                synchronized (LOGGER_LOCK) {
                    if (sLoggerInstance == null) {
                        sLoggerInstance = new GoogleAnalyticsManagerHolder(applicationContext, type,
                                sGenericGoogleAnalyticsManagerInstance);
                    }
                    manager = sLoggerInstance;
                    break;
                }
            case ACTIVITY_ENGINE:
                synchronized (ACTIVITY_ENGINE_LOCK) {
                    if (sActivityEngineInstance == null) {
                        sActivityEngineInstance = new GoogleAnalyticsManagerHolder(applicationContext, type,
                                sGenericGoogleAnalyticsManagerInstance);
                    }
                    manager = sActivityEngineInstance;
                    break;
                }
            default:
                throw new IllegalArgumentException("Unrecognised account type");
        }
        return manager;
    }

    /**
     * Creates the Generic Google Analytics Manager. This instance is shared by all account specific managers.
     * <p/>
     * This method must be called before the method
     * {@link GoogleAnalyticsFactory#getManager(Context, AnalyticsAccountType)} method in order to be able to get
     * individual instances tied to specific Analytics Account.
     * <p/>
     * If this method is called more then once this call will have no effect.
     * <p/>
     *
     * @param context     the application's context
     * @param releaseType the build type
     */
    public static void createManager(Context context, ReleaseType releaseType) {
        Context applicationContext = context.getApplicationContext();
        synchronized (ANALYTICS_MANAGER_LOCK) {
            if (sGenericGoogleAnalyticsManagerInstance == null) {
                // Assigned and initialised inside the lock. Because getManager checks under the
                // same lock, it never hands out a holder before init() has returned.
                sGenericGoogleAnalyticsManagerInstance = new GenericGoogleAnalyticsManager(applicationContext,
                        releaseType);
                sGenericGoogleAnalyticsManagerInstance.init();
            }
        }
    }
}
