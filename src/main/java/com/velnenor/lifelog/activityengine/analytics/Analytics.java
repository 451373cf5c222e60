package com.velnenor.lifelog.activityengine.analytics;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.CollectionKey;
import com.velnenor.lifelog.activityengine.analytics.google.Experiment;
import com.velnenor.lifelog.activityengine.analytics.google.GoogleAnalyticsManager;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.analytics.Variation;
import com.velnenor.lifelog.activityengine.analytics.sony.SonyAnalyticsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to report event to different analytics services. Should be used when wanting to report
 * events.
 * <p>
 * To add a {@link Event}/{@link com.velnenor.lifelog.activityengine.analytics.HeartbeatEvent} or
 * {@link Screen} tracking user use the {@link ReportBuilder} which handles the sending of the event
 * to different analytics service. The setting for which analytics service to be uses while sending
 * a specific event are set inside {@link #createBuilder(AnalyticService)}. Google Analytics requires
 * an {@link AccountType} to be set on the {@link ReportBuilder} if you are using that service.
 * <p>
 * The {@link ReportBuilder} follows a builder pattern and when sending information understands what
 * service send what. The event action, category, label and value are defined by the {@link Event}.
 * <p>
 * Events sent to the Sony analytics service are only reported once the user has accepted the
 * terms of use.
 * @see Configuration
 */
public class Analytics {
    /**
     * Guards the three static instances. It also makes holder creation see a consistent set of
     * them.
     */
    private static final Object ANALYTICS_MANAGER_LOCK = new Object();

    /**
     * Shared no-op holder. It is returned whenever the UI exerciser monkey is driving the device,
     * so automated runs report nothing.
     */
    private static final AnalyticsHolder EMPTY_MANAGER = new EmptyAnalyticsHolder();

    private static GoogleAnalyticsManager sGoogleAnalyticsManagerInstance = null;

    private static SonyAnalyticsManager sSonyAnalyticsManagerInstance = null;

    @SuppressLint("StaticFieldLeak")
    private static Storage sStorageInstance = null;

    private Analytics() {
        ///NOP only used to privatise the constructor
    }

    /**
     * Create a {@link ReportBuilder} to be used to report events.
     *
     * @param analyticService an constant describing how the following events are to be reported
     * @return new ReportBuilder fitting for the specific {@link AnalyticService}
     * @see com.velnenor.lifelog.activityengine.analytics.Event
     */
    public static ReportBuilder createBuilder(AnalyticService analyticService) {
        return new ReportBuilder(analyticService);
    }

    /**
     * Asks all analytics services to upload the data currently saved locally, using the
     * {@link AccountType#CLIENT} account for Google analytics.
     */
    public static void upload() {
        AnalyticsHolder manager = getManager(AccountType.CLIENT, AnalyticService.ALL);
        manager.upload();
    }

    /**
     * Builds a fresh holder on each call that captures the managers as they are now. A holder made
     * before createManagers keeps null managers for its lifetime and reports nothing.
     */
    private static AnalyticsHolder getManager(AccountType type, AnalyticService analyticService) {
        synchronized (ANALYTICS_MANAGER_LOCK) {
            AnalyticsHolder holder;
            if (ActivityManager.isUserAMonkey()) {
                holder = EMPTY_MANAGER;
            } else {
                switch (analyticService) {
                    case SONY:
                        holder = new SonyAnalyticsHolder(sSonyAnalyticsManagerInstance);
                        break;
                    case GOOGLE:
                        holder = new GoogleAnalyticsHolder(type, sGoogleAnalyticsManagerInstance);
                        break;
                    case ALL:
                        holder = new AllAnalyticsHolder(type, sGoogleAnalyticsManagerInstance, sSonyAnalyticsManagerInstance);
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognised Analytic Service type");
                }
            }
            return holder;
        }
    }

    /**
     * Creates the analytics managers and the storage if they have not been created yet.
     * @param context
     * @param releaseType
     */
    @SuppressWarnings("unused")
    public static void createManagers(Context context, ReleaseType releaseType) {
        // The application context is stored in static fields, so no Activity is kept alive by
        // them.
        Context appContext = context.getApplicationContext();
        synchronized (ANALYTICS_MANAGER_LOCK) {
            // Each instance is created only once. On later calls releaseType is ignored.
            if (sGoogleAnalyticsManagerInstance == null) {
                sGoogleAnalyticsManagerInstance = new GoogleAnalyticsManager(appContext, releaseType);
                sGoogleAnalyticsManagerInstance.init();
            }

            if (sSonyAnalyticsManagerInstance == null) {
                sSonyAnalyticsManagerInstance = new SonyAnalyticsManager(appContext);
            }

            if (sStorageInstance == null) {
                sStorageInstance = new Storage(appContext);
            }
        }
    }

    /**
     * Provides access to the Google Analytics Remote Config containers.
     * <p>
     * A container holds collection and experiments fetched from Google.
     */
    public static class Container {

        /**
         * Resolved when the Container is constructed. A Container built before createManagers
         * never sees the Google manager and returns defaults.
         */
        private final AnalyticsHolder mAnalyticsHolder = Analytics.getManager(AccountType.CLIENT, AnalyticService.GOOGLE);

        private final long mTimeout;

        /**
         * Creates a container instance that can be used to read remote config containers,
         * using a timeout of zero for {@link #load()}.
         * @see #load()
         */
        public Container() {
            // A zero timeout is passed unchanged to waitUntilLoaded. What zero means is decided by
            // the Google manager.
            this(0);
        }

        /**
         * Creates a container instance that can be used to read remote config containers.
         * @param timeout the time to wait for the container to be loaded
         * @see #load()
         */
        public Container(long timeout) {
            mTimeout = timeout;
        }

        /**
         * Note: Should only be called from a background thread
         *
         * Waits until the container is loaded or the timeout has passed.
         * @return {@code true} if collections are loaded successfully, {@code false} otherwise.
         */
        public boolean load() {
            // May block up to mTimeout. Returns true at once when no Google manager was captured.
            return mAnalyticsHolder.waitUntilLoaded(mTimeout);
        }

        /**
         * @return {@code true} if the container is available, {@code false} otherwise.
         */
        public boolean isLoaded() {
            return mAnalyticsHolder.isLoaded();
        }

        /**
         * Get the Experiment variation selected by the current user or device.
         *
         * @param experiment for which to fetch the variation
         * @return the variation selected for {@code experiment} or {@link Experiment.VariationNone} if variation is not found
         * @see Experiment
         */
        public Variation getVariation(Experiment experiment) {
            return mAnalyticsHolder.getVariation(experiment);
        }

        /**
         * Get a value from a collection.
         *
         * @param collectionKey the key to use for looking up the collection
         * @return the collection data or {@code null} if unknown or error occurred while fetching container
         * @see CollectionKey
         */
        public Object getCollectionValue(CollectionKey collectionKey) {
            return mAnalyticsHolder.getCollectionValue(collectionKey);
        }
    }

    /**
     * Used to configure how Google Analytics is to load locale collection and experiments, this class should be not used
     * if not using Google analytics.
     * @see Container
     */
    public static class Configuration {

        /**
         * Will return the current container, should be done on a background thread since this might
         * fetch a refresh container.
         *
         * @return current container holder or {@code null} if none are currently present.
         */
        public ContainerHolder getContainerHolder() {
            AnalyticsHolder manager = getManager(AccountType.CLIENT, AnalyticService.GOOGLE);
            return manager.getContainerHolder();
        }

        /**
         * Check if the user has accepted the {@code TermsOfUse}. Sony analytics only reports
         * events when this is the case.
         * @return true if the user has accepted the terms
         */
        public boolean hasUserAcceptedTermsOfUse() {
            // False until createManagers has created the storage.
            return sStorageInstance != null && sStorageInstance.hasUserAcceptedTermsOfUse();
        }

        /**
         * Set whether the user has accepted the {@code TermsOfUse} for tracking.
         * @param hasAccepted true if the user has accepted the terms
         */
        public void setUserAcceptedTermsOfService(boolean hasAccepted) {
            // Before createManagers the value is not stored and is lost.
            if (sStorageInstance != null) {
                sStorageInstance.setHasUserAcceptedTermsOfUse(hasAccepted);
            }
        }
    }

    /**
     * Collects events and a screen and builds a {@link Reporter} that reports them.
     */
    public static class ReportBuilder {
        /**
         * Builder lists are copied, not handed over, by build. They are never cleared, so each
         * build or reportEvents sends everything added so far again.
         */
        private final List<Event> mEvents = new ArrayList<>();

        private final List<HeartbeatEvent> mHeartbeatEvents = new ArrayList<>();

        private final AnalyticService mAnalyticService;

        private AccountType mAccountType;

        private Screen mScreen;

        private ReportBuilder(AnalyticService analyticService) {
            mAnalyticService = analyticService;
        }

        /**
         * Set the account type to be used by the reporting event. Only currently relevant for
         * {@link GoogleAnalyticsManager} will have no effect on {@link SonyAnalyticsManager}
         *
         * @param accountType The type of account to that should be used
         *                    @see AccountType
         * @return this {@link ReportBuilder} to allow chaining
         */
        public ReportBuilder setAccountType(AccountType accountType) {
            mAccountType = accountType;
            return this;
        }

        /**
         * Add an {@link Event} that will be reported when {@link ReportBuilder#reportEvents()} is
         * called.
         * <p>
         *     {@link Event#getCategory()} should be a high level view of what category the event is
         *     associated with, categories can be shared by several different event types.
         *     {@link Event#getAction()} describes what the user is doing, for example
         *     {@link EventCategory#GRAPHVIEW} and {@link EventAction#FLING}.
         * </p>
         * @param event the {@link Event} to be reported.
         * @return this {@link ReportBuilder} to allow chaining
         */
        public ReportBuilder addUserEvent(Event event) {
            mEvents.add(event);
            return this;
        }

        /**
         * Add an {@link HeartbeatEvent} to be reported when {@link ReportBuilder#reportEvents()} is called
         * @param heartbeatEvent event to be reported
         * @return this {@link ReportBuilder} to allow chaining
         */
        public ReportBuilder addHeartbeatEvent(HeartbeatEvent heartbeatEvent) {
            mHeartbeatEvents.add(heartbeatEvent);
            return this;
        }

        /**
         * Indicates that what the user is currently looking at on the screen should be reported
         * along with any {@link Event} and {@link HeartbeatEvent}
         * @param screen The screen the user is currently looking at.
         * @return this {@link ReportBuilder} to allow chaining
         * @see Screen
         */
        public ReportBuilder setScreen(Screen screen) {
            mScreen = screen;
            return this;
        }

        /**
         * Shorthand for {@code .build().reportEvents()} useful when just wanting to report a few events.
         * @see #build()
         */
        public void reportEvents() {
            Reporter reporter = build();
            reporter.reportEvents();
        }

        /**
         * Builds an {@code Reporter} holding a copy of the {@code Events} and the {@code Screen} that
         * have currently been added to the {@code ReportBuilder}. The reporter clears its copied
         * events once {@code Reporter#reportEvents()} has reported them.
         *
         * @return a new {@code Reporter} that will report all the reporting events
         */
        public Reporter build() {
            if (mAnalyticService == null) {
                throw new IllegalArgumentException("No backend was set, no events can be sent");
            }
            // SONY alone may leave the account type null. GOOGLE and ALL need one because the
            // Google manager is called with it.
            if (mAccountType == null && (mAnalyticService == AnalyticService.GOOGLE || mAnalyticService == AnalyticService.ALL)) {
                throw new IllegalArgumentException("You have included Google ReportBuilder as service but not specified any google analytics account type");
            }
            // The target holder is fixed here. Managers created after build are not used by the
            // returned reporter.
            AnalyticsHolder manager = getManager(mAccountType, mAnalyticService);
            return new ReporterImp(manager, mHeartbeatEvents, mEvents, mScreen);
        }

        /**
         * Constructed from a builder
         * @see ReportBuilder#build()
         */
        private static class ReporterImp implements Reporter {

            private final AnalyticsHolder mAnalyticsHolder;
            private final List<Event> mEvents;
            private final List<HeartbeatEvent> mHeartbeatEvents;
            private final Screen mScreen;

            private ReporterImp(AnalyticsHolder analyticsHolder, List<HeartbeatEvent> heartbeatEvents, List<Event> events, Screen screen) {
                this.mAnalyticsHolder = analyticsHolder;
                // Copies, so adding to the builder after build does not change this reporter.
                this.mEvents = new ArrayList<>(events);
                this.mHeartbeatEvents = new ArrayList<>(heartbeatEvents);
                this.mScreen = screen;
            }

            @Override
            public void reportEvents() {
                // The screen is pushed first so that the events that follow are reported with it.
                if (mScreen != null) {
                    mAnalyticsHolder.startTrackingScreen(mScreen);
                }

                for (Event event : mEvents) {
                    mAnalyticsHolder.reportUserEvent(event);
                }
                // Cleared after sending, so calling reportEvents again on this reporter sends
                // nothing twice. The builder's own lists are untouched.
                mEvents.clear();

                for (HeartbeatEvent heartbeatEvent : mHeartbeatEvents) {
                    mAnalyticsHolder.reportHeartbeatEvent(heartbeatEvent);
                }
                mHeartbeatEvents.clear();
            }

            @Override
            public void reportEvent(Event event) {
                // Sends immediately without using or changing the copied lists.
                mAnalyticsHolder.reportUserEvent(event);
            }

            @Override
            public void reportHeartbeatEvent(HeartbeatEvent heartbeatEvent) {
                mAnalyticsHolder.reportHeartbeatEvent(heartbeatEvent);
            }

            @Override
            public void reportScreen(Screen screen) {
                mAnalyticsHolder.startTrackingScreen(screen);
            }
        }
    }

    /**
     * Does nothing on every call. It reports itself as loaded so that callers waiting on a
     * container never block.
     */
    private static class EmptyAnalyticsHolder implements AnalyticsHolder {

        @Override
        public void reportUserEvent(Event event) {
            ///NOP
        }

        @Override
        public void reportHeartbeatEvent(HeartbeatEvent heartbeatEvent) {
            ///NOP
        }

        @Override
        public void upload() {
            ///NOP
        }

        @Override
        public void startTrackingScreen(Screen screen) {
            ///NOP
        }

        @Override
        public Variation getVariation(Experiment experiment) {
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

        @Override
        public boolean isLoaded() {
            return true;
        }
    }

    /**
     * Reads the preference on every call, so a change is seen at once by all holders.
     */
    @SuppressWarnings("deprecation")
    private static class Storage {

        private static final String PREFS_NAME = "analytics";

        private static final String KEY_USER_ACCEPTED_TERMS_OF_USE = "accepted_terms_of_use";

        private final Context mContext;

        public Storage(Context context) {
            mContext = context;
        }


        @SuppressLint("ApplySharedPref")
        void setHasUserAcceptedTermsOfUse(boolean userAcceptedTermsOfUse) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously, so the accepted flag is persisted before the call
            // returns.
            sharedPreferences.edit().putBoolean(KEY_USER_ACCEPTED_TERMS_OF_USE, userAcceptedTermsOfUse).commit();
        }

        boolean hasUserAcceptedTermsOfUse() {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Defaults to false. Nothing is sent to the Sony service until this flag has been set
            // true.
            return sharedPreferences.getBoolean(KEY_USER_ACCEPTED_TERMS_OF_USE, false);
        }
    }

    /**
     * Forwards to the Google manager with the captured account type. Every call is a no-op or a
     * default when the manager is null.
     */
    private static class GoogleAnalyticsHolder implements AnalyticsHolder {

        private final GoogleAnalyticsManager mGoogleAnalyticsManager;

        private final AccountType mType;

        private GoogleAnalyticsHolder(AccountType accountType, GoogleAnalyticsManager googleAnalyticsManager) {
            this.mGoogleAnalyticsManager = googleAnalyticsManager;
            this.mType = accountType;
        }

        @Override
        public void startTrackingScreen(Screen screen) {
            if (mGoogleAnalyticsManager != null) {
                mGoogleAnalyticsManager.pushScreen(screen, mType);
            }
        }

        @Override
        public void reportUserEvent(Event event) {
            if (mGoogleAnalyticsManager != null) {
                mGoogleAnalyticsManager.pushEvent(event, mType);
            }
        }

        @Override
        public void reportHeartbeatEvent(HeartbeatEvent heartbeatEvent) {
            if (mGoogleAnalyticsManager != null) {
                mGoogleAnalyticsManager.addHeartbeatEvent(heartbeatEvent, mType);
            }
        }

        @Override
        public void upload() {
            if (mGoogleAnalyticsManager != null) {
                mGoogleAnalyticsManager.upload(mType);
            }
        }

        @Override
        public ContainerHolder getContainerHolder() {
            return mGoogleAnalyticsManager != null ? mGoogleAnalyticsManager.getContainerHolder() : null;
        }

        @Override
        public Variation getVariation(Experiment experiment) {
            return mGoogleAnalyticsManager != null ? mGoogleAnalyticsManager.getVariation(experiment) : new Experiment.VariationNone();
        }

        @Override
        public Object getCollectionValue(CollectionKey key) {
            return mGoogleAnalyticsManager != null ? mGoogleAnalyticsManager.getCollectionValue(key) : null;
        }

        @Override
        public boolean waitUntilLoaded(long timeout) {
            // A missing manager counts as loaded, so callers do not wait for a container that will
            // never come.
            return mGoogleAnalyticsManager == null || mGoogleAnalyticsManager.waitUntilLoaded(timeout);
        }

        @Override
        public boolean isLoaded() {
            return mGoogleAnalyticsManager == null || mGoogleAnalyticsManager.isLoaded();
        }
    }

    /**
     * Sends only after the user has accepted the terms of use. Container and experiment calls
     * always return defaults.
     */
    private static class SonyAnalyticsHolder implements AnalyticsHolder {

        private final SonyAnalyticsManager mSonyAnalyticsManager;

        private SonyAnalyticsHolder(SonyAnalyticsManager sonyAnalyticsManager) {
            this.mSonyAnalyticsManager = sonyAnalyticsManager;
        }

        @Override
        public void reportUserEvent(Event event) {
            // The manager check comes first. A non-null manager means createManagers has run, and
            // that also created the storage dereferenced next.
            if (mSonyAnalyticsManager != null && sStorageInstance.hasUserAcceptedTermsOfUse()) {
                mSonyAnalyticsManager.pushEvent(event);
            }
        }

        @Override
        public void reportHeartbeatEvent(HeartbeatEvent heartbeatEvent) {
            if (mSonyAnalyticsManager != null && sStorageInstance.hasUserAcceptedTermsOfUse()) {
                mSonyAnalyticsManager.addHeartbeatEvent(heartbeatEvent);
            }
        }

        @Override
        public void upload() {
            if (mSonyAnalyticsManager != null && sStorageInstance.hasUserAcceptedTermsOfUse()) {
                mSonyAnalyticsManager.upload();
            }
        }

        @Override
        public void startTrackingScreen(Screen screen) {
            if (mSonyAnalyticsManager != null && sStorageInstance.hasUserAcceptedTermsOfUse()) {
                mSonyAnalyticsManager.setScreen(screen);
            }
        }

        @Override
        public Variation getVariation(Experiment experiment) {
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

        @Override
        public boolean isLoaded() {
            return true;
        }
    }

    /**
     * Sends to both services. Google is always called; Sony only after the terms have been
     * accepted. Container, variation and collection calls come from Google only.
     */
    private static class AllAnalyticsHolder implements AnalyticsHolder {

        private final SonyAnalyticsManager mSonyAnalyticsManager;

        private final GoogleAnalyticsManager mGoogleAnalyticsManager;

        private final AccountType mType;

        private AllAnalyticsHolder(AccountType accountType,
                                   GoogleAnalyticsManager googleAnalyticsManager,
                                   SonyAnalyticsManager sonyAnalyticsManager) {
            this.mGoogleAnalyticsManager = googleAnalyticsManager;
            this.mSonyAnalyticsManager = sonyAnalyticsManager;
            this.mType = accountType;
        }

        @Override
        public void startTrackingScreen(Screen screen) {
            if (mGoogleAnalyticsManager != null) {
                mGoogleAnalyticsManager.pushScreen(screen, mType);
            }

            if (mSonyAnalyticsManager != null && sStorageInstance != null && sStorageInstance.hasUserAcceptedTermsOfUse()) {
                mSonyAnalyticsManager.setScreen(screen);
            }
        }

        @Override
        public void reportUserEvent(Event event) {
            if (mSonyAnalyticsManager != null && sStorageInstance != null && sStorageInstance.hasUserAcceptedTermsOfUse()) {
                mSonyAnalyticsManager.pushEvent(event);
            }

            if (mGoogleAnalyticsManager != null) {
                mGoogleAnalyticsManager.pushEvent(event, mType);
            }
        }

        @Override
        public void reportHeartbeatEvent(HeartbeatEvent heartbeatEvent) {
            if (mGoogleAnalyticsManager != null) {
                mGoogleAnalyticsManager.addHeartbeatEvent(heartbeatEvent, mType);
            }
            if (mSonyAnalyticsManager != null && sStorageInstance != null && sStorageInstance.hasUserAcceptedTermsOfUse()) {
                mSonyAnalyticsManager.addHeartbeatEvent(heartbeatEvent);
            }
        }

        @Override
        public void upload() {
            if (mGoogleAnalyticsManager != null) {
                mGoogleAnalyticsManager.upload(mType);
            }
            if (mSonyAnalyticsManager != null && sStorageInstance != null && sStorageInstance.hasUserAcceptedTermsOfUse()) {
                mSonyAnalyticsManager.upload();
            }
        }

        @Override
        public ContainerHolder getContainerHolder() {
            return mGoogleAnalyticsManager != null ? mGoogleAnalyticsManager.getContainerHolder() : null;
        }

        @Override
        public Variation getVariation(Experiment experiment) {
            return mGoogleAnalyticsManager != null ? mGoogleAnalyticsManager.getVariation(experiment) : new Experiment.VariationNone();
        }

        @Override
        public Object getCollectionValue(CollectionKey key) {
            return mGoogleAnalyticsManager != null ? mGoogleAnalyticsManager.getCollectionValue(key) : null;
        }


        @Override
        public boolean waitUntilLoaded(long timeout) {
            return mGoogleAnalyticsManager == null || mGoogleAnalyticsManager.waitUntilLoaded(timeout);
        }

        @Override
        public boolean isLoaded() {
            return mGoogleAnalyticsManager == null || mGoogleAnalyticsManager.isLoaded();
        }
    }
}
