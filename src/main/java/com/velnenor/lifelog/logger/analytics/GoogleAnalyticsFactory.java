/*
 * Hands out process-wide analytics managers, one per account type, all backed by a single shared
 * generic manager. getManager returns a do-nothing manager when the device is driven by the monkey
 * test tool. Otherwise it lazily builds and initialises the shared manager, then lazily builds the
 * holder for the requested type. Each holder keeps its own usage, shared-usage and session
 * trackers, with preference file names derived from the type, and forwards screen, event,
 * experiment and configuration calls to the shared manager. Because the singletons are kept for
 * the life of the process, they keep the context passed on the first call.
 */
package com.velnenor.lifelog.logger.analytics;

import android.app.ActivityManager;
import android.content.Context;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.lifelog.activityengine.engine.model.Session;

public class GoogleAnalyticsFactory {

    private static final String PREFS_EVENT_SUFFIX = "_events";
    private static final String PREFS_SESSION_SUFFIX = "_sessions";
    private static GoogleAnalyticsManagerHolder sLoggerInstance = null;
    private static GoogleAnalyticsManagerHolder sClientInstance = null;
    /**
     * Single no-op instance returned to every caller while the monkey tool runs.
     */
    private static final GoogleAnalyticsManager EMPTY_MANAGER = new EmptyAnalyticsManager();
    /**
     * Separate locks let the shared manager and each account holder be created independently; the
     * shared one is set up before either holder reads it.
     */
    private static final Object CLIENT_LOCK = new Object();
    private static final Object LOGGER_LOCK = new Object();
    private static final Object ANALYTICS_MANAGER_LOCK = new Object();

    private static GenericGoogleAnalyticsManager sGenericGoogleAnalyticsManagerInstance = null;

    /**
     * Lets both manager implementations expose the tag container holder alongside the public
     * manager interface.
     */
    public interface TagManagerInternal {
        ContainerHolder getContainerHolder();
    }

    public static GoogleAnalyticsManager getManager(Context context, AnalyticsAccountType type) {
        //Disable analytics for monkey
        if (ActivityManager.isUserAMonkey()) {
            return EMPTY_MANAGER;
        }

        // The shared manager is created and init() is called inside one lock, so no other thread
        // can pick it up before it is initialised.
        synchronized (ANALYTICS_MANAGER_LOCK) {
            if (sGenericGoogleAnalyticsManagerInstance == null) {
                sGenericGoogleAnalyticsManagerInstance = new GenericGoogleAnalyticsManager(context);
                sGenericGoogleAnalyticsManagerInstance.init();
            }
        }

        GoogleAnalyticsManager manager;
        // A null type throws NullPointerException here, as switching on a null enum does in Java.
        switch (type) {
            case CLIENT:
                synchronized (CLIENT_LOCK) {
                    if (sClientInstance == null) {
                        // Only the first call for each type builds the holder; later calls get the
                        // same instance even if they pass a different context.
                        sClientInstance = new GoogleAnalyticsManagerHolder(context,
                                type, sGenericGoogleAnalyticsManagerInstance);
                    }
                    manager = sClientInstance;
                }
                break;
            case LOGGER:
                synchronized (LOGGER_LOCK) {
                    if (sLoggerInstance == null) {
                        sLoggerInstance = new GoogleAnalyticsManagerHolder(context,
                                type, sGenericGoogleAnalyticsManagerInstance);
                    }
                    manager = sLoggerInstance;
                }
                break;
            default:
                // Reached only if a new account type is added without a branch here.
                throw new IllegalArgumentException("Unrecognised account type");
        }

        return manager;
    }


    /**
     * Stands in for a real manager: every report is dropped, experiments resolve to the control
     * variation, lookups return null, and waitUntilLoaded reports success at once so callers never
     * block.
     */
    private static class EmptyAnalyticsManager implements GoogleAnalyticsManager, TagManagerInternal {
        @Override
        public void pushEvent(Event event) {
            // empty
        }

        @Override
        public void reportUsageEvent(UsageEvent event) {
            // empty
        }

        @Override
        public void reportOrPersist() {
            // empty
        }

        @Override
        public void produceSharedUsageEvent(UsageEvent event) {
            // empty
        }

        @Override
        public void startTrackingScreen(Screen name) {
            // empty
        }

        @Override
        public void tryPersistSharedUsageEvents() {
            //empty
        }

        @Override
        public void consumeSharedUsageEvents() {
            // empty
        }

        @Override
        public void reportSession(Session session) {
            //empty
        }

        @Override
        public void reportSteps(int stepCount) {
            //empty
        }

        @Override
        public void sendOrPersistSessionCount() {
            //empty
        }

        @Override
        public Variation getVariation(Experiment experiment) {
            // Returns a fresh control variation each time, so callers treat every experiment as
            // untouched.
            return new Experiment.VariationNone();
        }

        @Override
        public ContainerHolder getContainerHolder() {
            return null;
        }

        @Override
        public Object getCollectionValue(CollectionKey key) {
            return null;
        }

        @Override
        public boolean waitUntilLoaded(long timeout) {
            return true;
        }
    }


    /**
     * Per-account manager that delegates to the shared GenericGoogleAnalyticsManager.
     */
    private static class GoogleAnalyticsManagerHolder implements GoogleAnalyticsManager, TagManagerInternal {

        /**
         * Shared across both holders; everything account-specific is passed to it as mType.
         */
        private final GenericGoogleAnalyticsManager mGenericGoogleAnalyticsManager;
        private final UsageTracker mUsageTracker;
        private final SharedUsageTracker mSharedUsageTracker;
        private final SessionTracker mSessionTracker;
        private final AnalyticsAccountType mType;

        private GoogleAnalyticsManagerHolder(Context context, AnalyticsAccountType type,
                                             GenericGoogleAnalyticsManager singleton) {
            mGenericGoogleAnalyticsManager = singleton;
            // For example, the LOGGER holder stores its usage events in the preferences named
            // LOGGER_events and its session counts in LOGGER_sessions, which keeps the two
            // accounts apart.
            mUsageTracker = new UsageTracker(context, type.name() + PREFS_EVENT_SUFFIX);
            mSharedUsageTracker = new SharedUsageTracker(context);
            mSessionTracker = new SessionTracker(context, type.name() + PREFS_SESSION_SUFFIX);
            // Loads previously persisted usage events at construction, passing the type explicitly
            // because mType is assigned only afterwards.
            mUsageTracker.loadAll(mGenericGoogleAnalyticsManager, type);
            mType = type;
        }

        @Override
        public void startTrackingScreen(Screen name) {
            mGenericGoogleAnalyticsManager.pushScreen(name, mType);
        }

        @Override
        public void pushEvent(Event event) {
            mGenericGoogleAnalyticsManager.pushEvent(event, mType);
        }

        @Override
        public void reportUsageEvent(UsageEvent event) {
            mUsageTracker.reportUsageEvent(event, mGenericGoogleAnalyticsManager, mType);
        }

        @Override
        public void reportOrPersist() {
            mUsageTracker.reportOrPersist(mGenericGoogleAnalyticsManager, mType);
        }

        @Override
        public void produceSharedUsageEvent(UsageEvent event) {
            mSharedUsageTracker.persistSharedUsageEvent(event);
        }

        @Override
        public void consumeSharedUsageEvents() {
            mSharedUsageTracker.readAndReportSharedUsageEvents(mGenericGoogleAnalyticsManager, mType);
        }

        @Override
        public void reportSession(Session session) {
            Event durationEvent = EventFactory.createDurationEvent(session);
            // Both the duration and steps events go to the LOGGER account whatever this holder's
            // type; the session is then added to the daily counts kept by the session tracker.
            mGenericGoogleAnalyticsManager.pushEvent(durationEvent, AnalyticsAccountType.LOGGER);
            durationEvent = EventFactory.createStepsEvent(session);
            mGenericGoogleAnalyticsManager.pushEvent(durationEvent, AnalyticsAccountType.LOGGER);
            mSessionTracker.reportSession(session);
        }

        @Override
        public void reportSteps(int stepCount) {
            mSessionTracker.reportSteps(stepCount);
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
        public Object getCollectionValue(CollectionKey key) {
            return mGenericGoogleAnalyticsManager.getCollectionValue(key);
        }

        @Override
        public boolean waitUntilLoaded(long timeout) {
            return mGenericGoogleAnalyticsManager.waitUntilLoaded(timeout);
        }
    }

}
