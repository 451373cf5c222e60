package com.velnenor.lifelog.activityengine.analytics.google;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.HeartbeatEvent;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.TagManagerContainer;
import com.velnenor.lifelog.activityengine.analytics.Variation;
import com.velnenor.lifelog.activityengine.logging.LogUtils;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Used to handle Google Analytics and Tag Manager.
 */
public class GoogleAnalyticsManager implements ContainerHolder.ContainerAvailableListener {

    private static final String GTM_KEY_EVENT_CATEGORY = "gagtm-eventCategory";
    private static final String GTM_KEY_EVENT_ACTION = "gagtm-eventAction";
    private static final String GTM_KEY_EVENT_LABEL = "gagtm-eventLabel";
    private static final String GTM_KEY_EVENT_DATA = "gagtm-eventData";
    private static final String GTM_KEY_EVENT_VALUE = "gagtm-eventValue";
    private static final String GTM_KEY_ACCOUNT_TYPE = "gagtm-accountType";
    private static final String GTM_KEY_SCREEN_NAME = "gagtm-screenName";
    private static final String GTM_KEY_EVENT = "event";
    private static final String GTM_KEY_EXCEPTION_DESCRIPTION = "gagtm-exceptionDescription";
    private static final String GTM_KEY_DEVICE_BUILD_MODEL = "gagtm-deviceBuildModel";
    private static final String GTM_KEY_DEVICE_BUILD_ID = "gagtm-deviceBuildId";
    private static final String GTM_KEY_DEVICE_BUILD_TYPE = "gagtm-deviceBuildType";
    private static final String GTM_KEY_DEVICE_CUSTOMIZATION = "gagtm-deviceCustomization";
    private static final String GTM_KEY_DEVICE_CUSTOMIZATION_REVISION = "gagtm-deviceCustomizationRevision";
    private static final String GTM_KEY_DEVICE_CUSTOMER_ID = "gagtm-deviceCustomerId";
    private static final String GTM_KEY_DEVICE_SIM_MCC = "gagtm-deviceSimMcc";
    private static final String GTM_KEY_DEVICE_SIM_MNC = "gagtm-deviceSimMnc";
    private static final String GTM_KEY_DEVICE_NETWORK_MCC = "gagtm-deviceNetworkMcc";
    private static final String GTM_KEY_DEVICE_NETWORK_MNC = "gagtm-deviceNetworkMnc";

    private static final String SYSTEM_BUILD_CUSTOMIZATION = "ro.semc.version.cust";
    private static final String SYSTEM_BUILD_CUSTOMIZATION_REVISION = "ro.semc.version.cust_revision";
    private static final String SYSTEM_BUILD_CUSTOMER_ID = "ro.somc.customerid";


    private static final String GTM_KEY_GA_DISPATCH_PERIOD = "gagtm-dispatchPeriod";
    private static final int GA_DEFAULT_DISPATCH_PERIOD = 1800;

    private static final String CONTAINER_LOAD_THREAD_NAME = "GTM-Container-Load-thread";
    private static final int NO_DELAY = 0;
    /**
     * In milliseconds. The load result callback is set without a timeout.
     */
    private static final int CONTAINER_LOADING_TIMEOUT = NO_DELAY;

    /**
     * Guarded by this, through the synchronized methods. Both maps are emptied by cleanCaches
     * whenever a container arrives.
     */
    private final Map<String, Variation> mExperimentMap = new HashMap<>();
    private final Map<String, Object> mValueCollectionMap = new HashMap<>();

    /**
     * Opened once by the first load result, whether it succeeded or failed.
     */
    private final CountDownLatch mContainerLoadedLatch = new CountDownLatch(1);

    private final Context mContext;
    private final ReleaseType mReleaseType;
    /**
     * Null until the first load result. The load callback sets it, and onContainerAvailable
     * replaces it.
     */
    private ContainerHolder mContainerHolder;

    /**
     * Events arriving before the container loads are buffered up to this count. For example, the
     * 51st buffered event is dropped, not queued.
     */
    private static final int MAX_BUFFERED_PENDING_EVENTS = 50;
    /* Synchronized on mContainerLoadedLock */
    private boolean mIsContainerLoaded;
    /**
     * A zero-length array used only as a lock. It guards mIsContainerLoaded and mPendingEvents,
     * separately from the lock on this.
     */
    private final Object[] mContainerLoadedLock = new Object[0];
    private final LinkedList<Map<String,Object>> mPendingEvents = new LinkedList<>();

    private final GoogleHeartbeatManager mGoogleHeartbeatManager = new GoogleHeartbeatManager();

    /**
     * Google analytics manager.
     *
     * @param applicationContext Application context that will be used for analytics events.
     * @param releaseType        The type of container for this release (beta, internal, live...)
     */
    public GoogleAnalyticsManager(Context applicationContext, ReleaseType releaseType) {
        mContext = applicationContext;
        mReleaseType = releaseType;
    }

    /**
     * To be used when you need to push a value for analytics in order to identify a screen being used.
     *
     * @param screen the screen to be called.
     * @param type   the account type to be related with this screen call.
     */
    public void pushScreen(Screen screen, AccountType type) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "pushScreen -> " + screen + " to account " + type.toString());
        // The account type is sent as its ordinal string, so CLIENT is "0". Reordering or removing
        // AccountType constants changes what GTM receives.
        pushSafeToDataLayer(DataLayer.mapOf(
            GTM_KEY_EVENT, "appView",
            GTM_KEY_SCREEN_NAME, screen.name(),
            GTM_KEY_ACCOUNT_TYPE, String.valueOf(type.ordinal())));
    }

    /**
     * Call this for registering an event.
     *
     * @param event the event emitted.
     * @param type  the account type to be related with this event.
     */
    public void pushEvent(Event event, AccountType type) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "reportUserEvent -> " + event + " to account " + type.toString());
        pushSafeToDataLayer(DataLayer.mapOf(
            GTM_KEY_EVENT, "event",
            GTM_KEY_EVENT_CATEGORY, event.getCategory(),
            GTM_KEY_EVENT_ACTION, event.getAction(),
            GTM_KEY_EVENT_LABEL, event.getLabel(),
            GTM_KEY_EVENT_VALUE, event.getValue(),
            GTM_KEY_EVENT_DATA, event.getData(),
            GTM_KEY_ACCOUNT_TYPE, String.valueOf(type.ordinal())));
    }

    /**
     * Fetch the values. If no container is available, null is returned. Fetched values are cached until a new
     * container is loaded.
     *
     * @param collectionKey the key to be used in order to retrieve the collection value.
     * @return a collection's value if possible, otherwise null.
     */
    public synchronized Object getCollectionValue(CollectionKey collectionKey) {
        Object value = null;
        // Tests containsKey rather than a null get, because a cached null also counts as a hit.
        if (!mValueCollectionMap.containsKey(collectionKey.name())) {
            if (mContainerHolder != null) {
                Container container = mContainerHolder.getContainer();
                if (container != null) {
                    // The declared ValueType picks the getter. The default branch leaves the value
                    // null.
                    switch (collectionKey.mValueType) {
                        case BOOLEAN:
                            value = container.getBoolean(collectionKey.mValueCollectionKeyName);
                            break;
                        case DOUBLE:
                            value = container.getDouble(collectionKey.mValueCollectionKeyName);
                            break;
                        case LONG:
                            value = container.getLong(collectionKey.mValueCollectionKeyName);
                            break;
                        case STRING:
                            value = container.getString(collectionKey.mValueCollectionKeyName);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Caches null as well, for example when no holder or container exists yet. It stays
            // null until handleNewContainer clears the caches.
            mValueCollectionMap.put(collectionKey.name(), value);
        } else {
            value = mValueCollectionMap.get(collectionKey.name());
        }
        return value;
    }

    /**
     * Retrieve the variation of an experiment by identifying it using an enum.
     *
     * @param experiment the experiment to retrieve the variation for.
     * @return the variation (cannot be null).
     */
    public synchronized Variation getVariation(Experiment experiment) {
        // A cached variation is returned without reading the container again.
        Variation variation = mExperimentMap.get(experiment.getKey());
        if (variation == null) {
            if (mContainerHolder != null) {
                Container container = mContainerHolder.getContainer();
                if (container != null) {
                    final long numberValue = container.getLong(experiment.getKey());
                    // The first variation whose value equals the container's long wins. For
                    // DUMMY_EXPERIMENT only 0 matches; any other value falls to the new
                    // VariationNone below.
                    for (Variation variationItem : experiment.getVariations()) {
                        if (variationItem.getValue() == numberValue) {
                            variation = variationItem;
                            mExperimentMap.put(experiment.getKey(), variation);
                            return variation;
                        }
                    }
                }
            }
            // The fallback is cached too, so this method never returns null.
            variation = new Experiment.VariationNone();
            mExperimentMap.put(experiment.getKey(), variation);
        }
        return variation;
    }

    /**
     * A handle for GTM initialization {@link #loadGtmContainer()}.
     *
     * @return the container holder for loading GTM keys.
     */
    public ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * Safe to push to DataLayer. If a container is not available, this will save the event until the container is ready.
     */
    private void pushSafeToDataLayer(Map<String, Object> keyValueData) {
        // The check and the enqueue share one lock with the flush in handleNewContainer, so no
        // event can be added after the flush and left behind.
        synchronized (mContainerLoadedLock) {
            if (!mIsContainerLoaded) {
                if (mPendingEvents.size() < MAX_BUFFERED_PENDING_EVENTS) {
                    mPendingEvents.add(keyValueData);
                    Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Adding event to pending events: " + mapToDebugString(keyValueData));
                } else {
                    Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Discarding event since too many pending events: " + mapToDebugString(keyValueData));
                }
                /* Exit out of the function since the container is not loaded */
                return;
            }
        }
        // Once loaded, events go straight to the DataLayer outside the lock. The flag is set only
        // after the flush, so buffered events always go out first.
        TagManager.getInstance(mContext).getDataLayer().push(keyValueData);
    }

    /**
     * Retrieves a value from a System property via reflection.
     * Used to retrieve values which are not accessible via the standard Android API.
     * @return The value of the system property, or an empty string if reflection fails.
     */
    private String getSystemPropertiesValue(Context context, String name) {
        // Stays empty when the class or method cannot be reached or the call fails. Runtime
        // exceptions such as a failed cast still propagate.
        String ret = "";
        try {
            ClassLoader classLoader = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class systemProperties = classLoader.loadClass("android.os.SystemProperties");
            //Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            Method get = systemProperties.getMethod("get", paramTypes);
            //Parameters
            Object[] params = new Object[1];
            params[0] = name;
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            ret = (String) get.invoke(systemProperties, params);
        } catch (NoSuchMethodException  |
                IllegalAccessException |
                InvocationTargetException |
                ClassNotFoundException nsme) {
            /* Keep the empty value */
        }
        return ret;
    }

    private void pushInitDefaultsToDataLayer() {
        /*
         Captures several properties about the phone in order to have more details about where the experiments are running.
         */
        String customization = "", customizationRevision = "", customerId = "", simMnc = "", simMcc = "", networkMnc = "", networkMcc = "";

        // Catches everything, since getSystemPropertiesValue lets runtime exceptions through.
        try {
            customization = getSystemPropertiesValue(mContext, SYSTEM_BUILD_CUSTOMIZATION);
            customizationRevision = getSystemPropertiesValue(mContext, SYSTEM_BUILD_CUSTOMIZATION_REVISION);
            customerId = getSystemPropertiesValue(mContext, SYSTEM_BUILD_CUSTOMER_ID);
        } catch (Exception e) {
            Logger.e("SystemProperty exception:" + e.getMessage());
        }

        // tm is only used inside the try blocks below, so any failure through it, a null service
        // included, just leaves the SIM and network fields empty.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simOperator = tm.getSimOperator();
                // The operator string is a 3-digit MCC followed by a 2- or 3-digit MNC. For
                // example, "12345" gives MCC "123" and MNC "45". Other lengths leave both fields
                // empty.
                if (simOperator.length() == 5 || simOperator.length() == 6) {
                    simMcc = simOperator.substring(0,3);
                    simMnc = simOperator.substring(3);
                }
            } else {
                Logger.e("SIM state is not ready");
            }
        } catch (Exception e) {
            Logger.e("Unexpected exception reading SIM info:" + e.getMessage());
        }

        try {
            // Read whatever the SIM state is.
            String localeOperator = tm.getNetworkOperator();
            if (localeOperator.length() == 5 || localeOperator.length() == 6) {
                networkMcc = localeOperator.substring(0,3);
                networkMnc = localeOperator.substring(3);
            }
        } catch (Exception e) {
            Logger.e("Unexpected exception reading SIM info:" + e.getMessage());
        }

        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Pushing to data layer " + "deviceBuildModel:" +  Build.MODEL +
                ", deviceBuildId: " + Build.ID +
                ", deviceBuildType:" + Build.TYPE +
                ", deviceCustomization:" + customization +
                ", deviceCustomizationRevision:" + customizationRevision +
                ", deviceCustomerId: " + customerId +
                ", deviceSimMcc: " + simMcc +
                ", deviceSimMnc: " + simMnc +
                ", deviceNetworkMcc: " + networkMcc +
                ", deviceNetworkMnc: " + networkMnc);

        // This runs after handleNewContainer. After a successful load it reaches the DataLayer at
        // once; after a failed load it is buffered like any other event.
        pushSafeToDataLayer(DataLayer.mapOf(
            GTM_KEY_DEVICE_BUILD_MODEL, Build.MODEL,
            GTM_KEY_DEVICE_BUILD_ID, Build.ID,
            GTM_KEY_DEVICE_BUILD_TYPE, Build.TYPE,
            GTM_KEY_DEVICE_CUSTOMIZATION, customization,
            GTM_KEY_DEVICE_CUSTOMIZATION_REVISION, customizationRevision,
            GTM_KEY_DEVICE_CUSTOMER_ID, customerId,
            GTM_KEY_DEVICE_SIM_MCC, simMcc,
            GTM_KEY_DEVICE_SIM_MNC, simMnc,
            GTM_KEY_DEVICE_NETWORK_MCC, networkMcc,
            GTM_KEY_DEVICE_NETWORK_MNC, networkMnc));
    }

    /**
     * Applies the dispatch period from the container, falling back to the default when it is missing or invalid.
     */
    private void setContainerDefaults(Container container) {
        // A null container leaves 0 here, which selects the default.
        int gaDispatchPeriod = 0;
        if (container != null) {
            // The narrowing cast keeps only the low 32 bits. Any result of 0 or less falls back to
            // 1800 seconds, which is 30 minutes.
            gaDispatchPeriod = (int) container.getLong(GTM_KEY_GA_DISPATCH_PERIOD);
        }
        if (gaDispatchPeriod <= 0) {
            gaDispatchPeriod = GA_DEFAULT_DISPATCH_PERIOD;
        }

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(mContext);
        googleAnalytics.setLocalDispatchPeriod(gaDispatchPeriod);
    }

    /**
     * Sets opt-out on the app-wide GoogleAnalytics instance before the load starts. DataLayer
     * pushes still take place.
     */
    public void init() {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(mContext);
        /*
         * Opt out of Google Analytics dispatching.
         */
        googleAnalytics.setAppOptOut(true);
        loadGtmContainer();
    }

    /**
     * Loads the GTM container for the current release type on a background thread.
     */
    private void loadGtmContainer() {
        // Every call starts its own thread and load request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TagManager tagManager = TagManager.getInstance(mContext);
                /*
                 * Verbose GoogleTagManager logging only if LogcatCategory.GOOGLE_ANALYTICS is enabled.
                 */
                tagManager.setVerboseLoggingEnabled(LogUtils.isEnabled(LogcatCategory.GOOGLE_ANALYTICS));

                PendingResult<ContainerHolder> pendingResult;
                // INTERNAL and any other type not listed load the DEVELOPMENT container.
                switch (mReleaseType) {
                    case LIVE:
                        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, TagManagerContainer.LIVE.name() + TagManagerContainer.LIVE.getContainerId());
                        pendingResult = tagManager.loadContainerPreferNonDefault(TagManagerContainer.LIVE.getContainerId(), TagManagerContainer.LIVE.getLocalResId());
                        break;
                    case BETA:
                        pendingResult = tagManager.loadContainerPreferNonDefault(TagManagerContainer.BETA.getContainerId(), TagManagerContainer.BETA.getLocalResId());
                        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, TagManagerContainer.BETA.name() + TagManagerContainer.BETA.getContainerId());
                        break;
                    default:
                        pendingResult =
                            tagManager.loadContainerPreferNonDefault(TagManagerContainer.DEVELOPMENT.getContainerId(),
                            TagManagerContainer.DEVELOPMENT.getLocalResId());
                        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, TagManagerContainer.DEVELOPMENT.name() + TagManagerContainer.DEVELOPMENT.getContainerId());
                        break;
                }
                /*
                    No timeout for container loading.
                 */
                pendingResult.setResultCallback(
                    new ResultCallback<ContainerHolder>() {

                        @Override
                        public void onResult(ContainerHolder containerHolder) {
                            // Stored before the status check, so waitUntilLoaded can report a
                            // failed load through getStatus().
                            mContainerHolder = containerHolder;
                            // The availability listener is registered only after a successful
                            // load, so later containers are picked up only in that case.
                            if (containerHolder.getStatus().isSuccess()) {
                                Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Container loaded");
                                handleNewContainer();
                                containerHolder.setContainerAvailableListener(GoogleAnalyticsManager.this);
                            } else {
                                Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Failed to load container");
                            }

                            // Runs on both success and failure. It must come after
                            // handleNewContainer so that, on success, these defaults skip the
                            // buffer.
                            pushInitDefaultsToDataLayer();
                            // Crashes before this point reach only the handler that was installed
                            // earlier.
                            configureExceptionHandler();

                            /* Release lock for the init procedure */
                            mContainerLoadedLatch.countDown();
                        }
                    });
            }
        },
                CONTAINER_LOAD_THREAD_NAME)
            .start();
    }

    @Override
    public void onContainerAvailable(ContainerHolder containerHolder, String s) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "New GTM Container loaded");
        // Must be set before handleNewContainer, which reads the holder.
        mContainerHolder = containerHolder;
        handleNewContainer();
    }

    /**
     * When a new GTM container is loaded values might have changed, so cached values are invalidated and
     * pending events are pushed.
     */
    private void handleNewContainer() {
        // Reads mContainerHolder, so every caller must assign it first.
        final Container container = mContainerHolder.getContainer();
        setContainerDefaults(container);
        // Takes the lock on this, not mContainerLoadedLock.
        cleanCaches();
        synchronized (mContainerLoadedLock) {
            // The flush happens only once. Later containers just reapply the dispatch period and
            // clear the caches.
            if (!mIsContainerLoaded) {
                DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
                /* Push any already gathered events */
                for (Map<String,Object> event : mPendingEvents) {
                    dataLayer.push(event);
                    Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Pushing pending event to DataLayer: " + mapToDebugString(event));
                }
                mPendingEvents.clear();
                // Set after the flush inside the same lock, so concurrent pushes wait and land
                // after the buffered events.
                mIsContainerLoaded = true;
            }
        }
    }

    /**
     * When an uncaught exception occurs, it will generate a special event, in order to collect information about a crash.
     */
    private void configureExceptionHandler() {
        // Captured once, at install time. The new handler reports the crash and then delegates to
        // it.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // generateCrash catches its own exceptions, so a failed report still reaches the
                // previous handler.
                generateCrash(e);
                previousHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * Clears the caches in order to make it load values for the correct experiments again.
     * Do this if the loaded GTM container has changed.
     */
    private synchronized void cleanCaches() {
        mExperimentMap.clear();
        mValueCollectionMap.clear();
    }

    /**
     * Reports a crash as an exception event.
     *
     * @param e the real throwable being dispatched.
     */
    private void generateCrash(Throwable e) {
        try {
            String exception = EventFactory.generateExceptionString(e);
            pushException(exception);
        } catch (Exception ex) {
            final String sensitiveSubject = getClass().getSimpleName();
            Logger.toAnalytics(sensitiveSubject + ex.getMessage());
        }
    }

    /**
     * Send an exception report to GTM to be logged to ga
     * @param exceptionDescription A string describing the exception
     */
    private void pushException(String exceptionDescription) {
        // Exceptions always go to the CLIENT account, sent as "0".
        pushSafeToDataLayer(DataLayer.mapOf(
            GTM_KEY_EVENT, "exception",
            GTM_KEY_EXCEPTION_DESCRIPTION, exceptionDescription,
            GTM_KEY_ACCOUNT_TYPE, String.valueOf(AccountType.CLIENT.ordinal())));
    }

    /**
     * Blocking function that waits for GTM to finish loading.
     * @param timeout Time to wait in ms before returning with failure
     * @return True if GTM was loaded successfully
     */
    public boolean waitUntilLoaded(final long timeout) {
        try {
            // The outcome of the wait is ignored; the return value comes from the holder's status.
            // An interrupt just ends the wait early.
            mContainerLoadedLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
                /* fall through */
        }
        // False if the timeout passes before any load result, and also after a failed load.
        return (mContainerHolder != null && mContainerHolder.getStatus().isSuccess());
    }

    /**
     * Check the GTM container is loaded
     */
    public boolean isLoaded() {
        // True once the first load result has arrived, even a failed one.
        return this.mContainerLoadedLatch.getCount()==0;
    }

    private static String mapToDebugString(Map<String, Object> event) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : event.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(" ");
        }
        return sb.toString();
    }

    public void addHeartbeatEvent(HeartbeatEvent heartbeatEvent, AccountType type){
        // Passes this manager so due heartbeat events are pushed back through pushEvent.
        mGoogleHeartbeatManager.addHeartbeatEvent(heartbeatEvent, this, type);
    }

    public void upload(AccountType type){
        mGoogleHeartbeatManager.upload(this, type);
    }
}
