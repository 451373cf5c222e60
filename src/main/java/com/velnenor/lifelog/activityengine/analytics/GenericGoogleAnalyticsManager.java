/*
 * Sends screen views, events and crash reports into the Tag Manager data layer, and reads
 * configuration values and experiment variations from a loaded container. init must run first: it
 * sets the opt-out from a system setting and starts an asynchronous container load. Until a
 * successful load reaches handleNewContainer, pushes are buffered (at most 50) and then replayed
 * in arrival order. Looked-up values and variations are cached in two maps that are cleared
 * whenever a new container arrives, and waitUntilLoaded blocks on a latch that the load callback
 * releases whether or not the load succeeded.
 */
package com.velnenor.lifelog.activityengine.analytics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.lifelog.activityengine.logging.LogUtils;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Manager responsible for interactions with GA / GTM (Google Tag Manager)
 */
class GenericGoogleAnalyticsManager implements ContainerHolder.ContainerAvailableListener {

  /**
   * Keys of the maps pushed to the data layer; renaming one changes the name under which the
   * container receives that field.
   */
  private static final String GTM_KEY_EVENT = "event";
  private static final String GTM_KEY_EVENT_CATEGORY = "gagtm-eventCategory";
  private static final String GTM_KEY_EVENT_ACTION = "gagtm-eventAction";
  private static final String GTM_KEY_EVENT_LABEL = "gagtm-eventLabel";
  private static final String GTM_KEY_EVENT_VALUE = "gagtm-eventValue";
  private static final String GTM_KEY_EVENT_DATA = "gagtm-eventData";
  private static final String GTM_KEY_SCREEN_NAME = "gagtm-screenName";
  private static final String GTM_KEY_GA_DISPATCH_PERIOD = "gagtm-dispatchPeriod";
  private static final String GTM_KEY_ACCOUNT_TYPE = "gagtm-accountType";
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

  /**
   * System property names read through SystemPropertiesProxy in pushInitDefaultsToDataLayer; a
   * failed read leaves the pushed value empty.
   */
  private static final String SYSTEM_BUILD_CUSTOMIZATION = "ro.semc.version.cust";
  private static final String SYSTEM_BUILD_CUSTOMERID = "ro.somc.customerid";
  private static final String SYSTEM_BUILD_CUSTOMIZATION_REVISION = "ro.semc.version.cust_revision";

  /**
   * System setting read by isSomcGaEnabled; when it is absent, the default of 1 counts as enabled.
   */
  private static final String SOMC_GA_ENABLED_SETTING = "somc.google_analytics_enabled";

  /**
   * Cap on pushes buffered before the container loads; once 50 are queued, each further push is
   * logged and dropped rather than queued.
   */
  private static final int MAX_BUFFERED_PENDING_EVENTS = 50;

  /**
   * This is not passed to the container result callback, which waits until the load finishes.
   */
  private static final int CONTAINER_LOADING_TIMEOUT = 0;
  private static final int NO_DELAY = 0;

  /**
   * Dispatch period in seconds (1800 is 30 minutes), used when the container supplies none or a
   * non-positive value.
   */
  private static final int GA_DEFAULT_DISPATCH_PERIOD = 1800;

  /**
   * Caches keyed by experiment key and by CollectionKey.name(); they are read and cleared only
   * inside methods synchronized on this object.
   */
  private final Map<String, Variation> mExperimentMap = new HashMap<>();
  private final Map<String, Object> mValueCollectionMap = new HashMap<>();

  /**
   * Counted down once, at the end of the load callback, so a waiter is released on both success
   * and failure.
   */
  private final CountDownLatch mContainerLoadedLatch = new CountDownLatch(1);
  /**
   * Monitor guarding the pending list and the change of mIsContainerLoaded, so a buffered push
   * cannot slip in after the flush.
   */
  private final Object[] mContainerLoadedLock = new Object[0];

  private LinkedList<Map<String, Object>> mPendingEvents = new LinkedList<>();

  private final Context mContext;
  private final ReleaseType mReleaseType;
  private ContainerHolder mContainerHolder;
  /**
   * Set once, after the pending list has been flushed, and never reset; later containers therefore
   * do not flush again.
   */
  private boolean mIsContainerLoaded;

  GenericGoogleAnalyticsManager(Context context, ReleaseType releaseType) {
    mContext = context;
    mReleaseType = releaseType;
  }

  void pushScreen(Screen screen, AnalyticsAccountType accountType) {
    Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "pushScreen -> " + screen + " to account " + accountType.toString());
    pushAppView(screen.name(), accountType);
  }

  /**
   * The account type is sent as its ordinal string, e.g. ACTIVITY_ENGINE becomes "2", so
   * reordering AnalyticsAccountType changes what is reported.
   */
  void pushAppView(String screenName, AnalyticsAccountType accountType) {
    pushSafeToDataLayer(
            DataLayer.mapOf(
                    GTM_KEY_EVENT, "appView",
                    GTM_KEY_SCREEN_NAME, screenName,
                    GTM_KEY_ACCOUNT_TYPE, String.valueOf(accountType.ordinal())
            )
    );
  }

  void pushEvent(Event event, AnalyticsAccountType accountType) {
    Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "pushEvent -> " + event + " to account " + accountType.toString());

    pushSafeToDataLayer(
            DataLayer.mapOf(
                    GTM_KEY_EVENT, "event",
                    GTM_KEY_EVENT_CATEGORY, event.getCategory(),
                    GTM_KEY_EVENT_ACTION, event.getAction(),
                    GTM_KEY_EVENT_LABEL, event.getLabel(),
                    GTM_KEY_EVENT_VALUE, event.getValue(),
                    GTM_KEY_EVENT_DATA, event.getData(),
                    GTM_KEY_ACCOUNT_TYPE, String.valueOf(accountType.ordinal())
            )
    );
  }

  /**
   * The first call for a key reads the container according to the key's value type and caches the
   * result. This includes null when no holder or container exists yet, because containsKey rather
   * than a null check decides on a re-read. For example, REPORT_STEPS asked before loading caches
   * null, and it stays null until a new container triggers cleanCaches.
   */
  synchronized Object getCollectionValue(CollectionKey key) {
    Object value = null;

    if (!mValueCollectionMap.containsKey(key.name())) {
      if (mContainerHolder != null) {
        Container container = mContainerHolder.getContainer();
        if (container != null) {
          switch (key.mValueType) {
            case BOOLEAN:
              value = container.getBoolean(key.mValueCollectionKeyName);
              break;
            case STRING:
              value = container.getString(key.mValueCollectionKeyName);
              break;
            case LONG:
              value = container.getLong(key.mValueCollectionKeyName);
              break;
            case DOUBLE:
              value = container.getDouble(key.mValueCollectionKeyName);
              break;
          }
        }
      }

      mValueCollectionMap.put(key.name(), value);
    } else {
      value = mValueCollectionMap.get(key.name());
    }

    return value;
  }

  /**
   * Reads the long stored at the experiment key and keeps the first variation with that value. For
   * featureOobWakeUp, 2 yields VariationWakeUpNoon, while 7, or having no container, yields a
   * fresh VariationNone. Either result is cached until the next cleanCaches.
   */
  synchronized Variation getVariation(Experiment experiment) {
    Variation variation = mExperimentMap.get(experiment.getKey());

    if (variation == null) {
      boolean experimentFound = false;

      if ((mContainerHolder != null)) {
        Container container = mContainerHolder.getContainer();

        if (container != null) {
          long value = container.getLong(experiment.getKey());

          for (Variation var : experiment.getVariations()) {
            if (var.getValue() == value) {
              mExperimentMap.put(experiment.getKey(), var);
              experimentFound = true;
              variation = var;
              break;
            }
          }
        }
      }

      if (!experimentFound) {
        variation = new Experiment.VariationNone();
        mExperimentMap.put(experiment.getKey(), variation);
      }
    }

    return variation;
  }

  /**
   * Null until the load callback runs; after that it is set even when the load failed.
   */
  ContainerHolder getContainerHolder() {
    return mContainerHolder;
  }

  /**
   * The unsynchronized first check lets pushes skip the lock once loading is done. The second
   * check, under the lock, makes a push that races handleNewContainer either join the list before
   * the flush or go straight to the data layer.
   */
  private void pushSafeToDataLayer(Map<String, Object> keyValueData) {
    if (!mIsContainerLoaded) {
      synchronized (mContainerLoadedLock) {
        if (!mIsContainerLoaded) {
          if (mPendingEvents.size() < MAX_BUFFERED_PENDING_EVENTS) {
            mPendingEvents.add(keyValueData);
            Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Adding event to pending events: " + mapToDebugString(keyValueData));
          } else {
            Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Discarding event since too many pending events: " + mapToDebugString(keyValueData));
          }

          return;
        }
      }
    }

    TagManager.getInstance(mContext).getDataLayer().push(keyValueData);
  }

  /**
   * Only the value 1, or an absent setting, means enabled; any other integer disables tracking.
   */
  private boolean isSomcGaEnabled() {
    int somcIsGaEnabled = Settings.System.getInt(
            mContext.getContentResolver(),
            SOMC_GA_ENABLED_SETTING,
            1
    );
    return (somcIsGaEnabled == 1);
  }

  /**
   * Opt-out is the inverse of the setting, so a disabled setting stops Google Analytics from
   * sending hits.
   */
  private void readAndSetGaEnabled() {
    boolean somcGaEnabled = isSomcGaEnabled();
    Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "is Somc GA enabled ? " + somcGaEnabled);

    GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);
    ga.setAppOptOut(!somcGaEnabled);
  }

  /**
   * Every field starts as an empty string, so a failed lookup still pushes its key, with the value
   * "".
   */
  private void pushInitDefaultsToDataLayer() {
    String deviceCustomization = "";
    String deviceCustomizationRevision = "";
    String deviceCustomerId = "";
    String deviceSimMcc = "";
    String deviceSimMnc = "";
    String deviceNetworkMcc = "";
    String deviceNetworkMnc = "";

    // All three reads share one try, so an exception on an earlier read leaves the later ones
    // empty as well.
    try {
      deviceCustomization = SystemPropertiesProxy.get(mContext, SYSTEM_BUILD_CUSTOMIZATION);
      deviceCustomizationRevision = SystemPropertiesProxy.get(mContext, SYSTEM_BUILD_CUSTOMIZATION_REVISION);
      deviceCustomerId = SystemPropertiesProxy.get(mContext, SYSTEM_BUILD_CUSTOMERID);
    } catch (Exception e) {
      Logger.e("SystemProperty exception:" + e.getMessage());
    }

    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      int simState = telephonyManager.getSimState();
      // The SIM operator is read only when the SIM state is READY; every other state logs an error
      // and leaves the SIM fields empty.
      switch (simState) {
        case TelephonyManager.SIM_STATE_READY:
          String simOperator = telephonyManager.getSimOperator();
          // The operator string is a 3-digit MCC followed by a 2- or 3-digit MNC: "310260" gives
          // "310" and "260", and "24001" gives "240" and "01". Any other length leaves both fields
          // empty.
          if (simOperator.length() == 5 || simOperator.length() == 6) {
            deviceSimMcc = simOperator.substring(0, 3);
            deviceSimMnc = simOperator.substring(3);
          }
          break;

        default:
          Logger.e("SIM state is not ready");
          break;
      }
    } catch (Exception e) {
      Logger.e("Unexpected exception reading SIM info:" + e.getMessage());
    }

    try {
      // Read whatever the SIM state is, and split by the same length rule as the SIM operator.
      String networkOperator = telephonyManager.getNetworkOperator();
      if (networkOperator.length() == 5 || networkOperator.length() == 6) {
        deviceNetworkMcc = networkOperator.substring(0, 3);
        deviceNetworkMnc = networkOperator.substring(3);
      }
    } catch (Exception e) {
      Logger.e("Unexpected exception reading SIM info:" + e.getMessage());
    }

    Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Pushing to data layer" +
                            " deviceBuildModel:" + Build.MODEL +
                            ", deviceBuildId: " + Build.ID +
                            ", deviceBuildType:" + Build.TYPE +
                            ", deviceCustomization:" + deviceCustomization +
                            ", deviceCustomizationRevision:" + deviceCustomizationRevision +
                            ", deviceCustomerId: " + deviceCustomerId +
                            ", deviceSimMcc: " + deviceSimMcc +
                            ", deviceSimMnc: " + deviceSimMnc +
                            ", deviceNetworkMcc: " + deviceNetworkMcc +
                            ", deviceNetworkMnc: " + deviceNetworkMnc
    );

    // Goes through the buffered path. The load callback calls this after handleNewContainer, so on
    // a successful load it reaches the data layer at once; after a failed load it waits in the
    // pending list.
    pushSafeToDataLayer(
            DataLayer.mapOf(
                    GTM_KEY_DEVICE_BUILD_MODEL, Build.MODEL,
                    GTM_KEY_DEVICE_BUILD_ID, Build.ID,
                    GTM_KEY_DEVICE_BUILD_TYPE, Build.TYPE,
                    GTM_KEY_DEVICE_CUSTOMIZATION, deviceCustomization,
                    GTM_KEY_DEVICE_CUSTOMIZATION_REVISION, deviceCustomizationRevision,
                    GTM_KEY_DEVICE_CUSTOMER_ID, deviceCustomerId,
                    GTM_KEY_DEVICE_SIM_MCC, deviceSimMcc,
                    GTM_KEY_DEVICE_SIM_MNC, deviceSimMnc,
                    GTM_KEY_DEVICE_NETWORK_MCC, deviceNetworkMcc,
                    GTM_KEY_DEVICE_NETWORK_MNC, deviceNetworkMnc
            )
    );
  }

  /**
   * A null container or a non-positive value from the container falls back to
   * GA_DEFAULT_DISPATCH_PERIOD.
   */
  private void setContainerDefaults(Container container) {
    int localDispatchPeriod = 0;
    if (container != null) {
      localDispatchPeriod = (int) container.getLong(GTM_KEY_GA_DISPATCH_PERIOD);
    }
    if (localDispatchPeriod <= 0) {
      localDispatchPeriod = GA_DEFAULT_DISPATCH_PERIOD;
    }

    GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);
    ga.setLocalDispatchPeriod(localDispatchPeriod);
  }

  /**
   * The opt-out is applied before loading starts, and init returns before the container is
   * available.
   */
  void init() {

    readAndSetGaEnabled();
    loadGtmContainer();

  }

  /**
   * LIVE and BETA load their own containers and every other release type loads DEVELOPMENT. The
   * bundled local resource serves as the default while a newer container is preferred.
   */
  private void loadGtmContainer() {
    // Init GoogleTagManager
    TagManager tagManager = TagManager.getInstance(mContext);
    tagManager.setVerboseLoggingEnabled(LogUtils.isEnabled(LogcatCategory.GOOGLE_ANALYTICS));
    PendingResult<ContainerHolder> pendingResult = null;

    switch(mReleaseType) {
      case LIVE:
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, TagManagerContainer.LIVE.name() + "" + TagManagerContainer.LIVE.getContainerId());
        pendingResult = tagManager.loadContainerPreferNonDefault(
                TagManagerContainer.LIVE.getContainerId(),
                TagManagerContainer.LIVE.getLocalResId());
        break;

      case BETA:
        pendingResult = tagManager.loadContainerPreferNonDefault(
                TagManagerContainer.BETA.getContainerId(),
                TagManagerContainer.BETA.getLocalResId());
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, TagManagerContainer.BETA.name() + "" + TagManagerContainer.BETA.getContainerId());
        break;

      default:
        pendingResult = tagManager.loadContainerPreferNonDefault(
                TagManagerContainer.DEVELOPMENT.getContainerId(),
                TagManagerContainer.DEVELOPMENT.getLocalResId());
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, TagManagerContainer.DEVELOPMENT.name() + "" + TagManagerContainer.DEVELOPMENT.getContainerId());
        break;
    }

    // The holder is stored even on failure, so waitUntilLoaded can report failure through its
    // status. On success, buffered events are flushed before the refresh listener is registered.
    // Device defaults, the crash handler and the latch release follow in every case. After a
    // failure mIsContainerLoaded stays false, so pushes keep buffering up to the cap.
    pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
      @Override
      public void onResult(@NonNull ContainerHolder containerHolder) {
        mContainerHolder = containerHolder;
        if (containerHolder.getStatus().isSuccess()) {
          Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Container loaded");
          handleNewContainer();
          containerHolder.setContainerAvailableListener(GenericGoogleAnalyticsManager.this);
        } else {
          Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Failed to load container");
        }

        pushInitDefaultsToDataLayer();
        configureExceptionHandler();
        mContainerLoadedLatch.countDown();
      }
    });
  }

  @Override
  public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
    Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "New GTM Container loaded");
    mContainerHolder = containerHolder;
    handleNewContainer();
  }

  /**
   * Defaults and cache clearing come first, so lookups after a refresh read the new container. The
   * flag is set inside the same lock as the flush, so nothing can be added to the list after it
   * has been emptied.
   */
  private void handleNewContainer() {
    Container container = mContainerHolder.getContainer();
    setContainerDefaults(container);
    cleanCaches();

    synchronized (mContainerLoadedLock) {
      if (!mIsContainerLoaded) {

        DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
        for (Map<String, Object> event : mPendingEvents) {
          dataLayer.push(event);
          Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Pushing pending event to DataLayer: " + mapToDebugString(event));
        }

        mPendingEvents.clear();

        mIsContainerLoaded = true;
      }
    }
  }

  /**
   * Wraps the handler that was the default at load time: the crash is first pushed as an exception
   * event, then handed on to that handler.
   */
  private void configureExceptionHandler() {
    final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

      @Override
      public void uncaughtException(Thread thread, Throwable throwable) {

        generateCrash(throwable);
        previousHandler.uncaughtException(thread, throwable);

      }
    });
  }

  /**
   * Synchronized on this, the same monitor as the getters, so a lookup never sees a half-cleared
   * cache.
   */
  private synchronized void cleanCaches() {
    mExperimentMap.clear();
    mValueCollectionMap.clear();
  }

  /**
   * Any failure while building or pushing the report is caught and forwarded through
   * Logger.toAnalytics, prefixed with the class's simple name.
   */
  private void generateCrash(Throwable throwable) {
    try {

      String stacktrace = EventFactory.generateExceptionString(throwable);

      pushException(stacktrace);

    } catch (Exception e) {
      String text = this.getClass().getSimpleName();
      text += e.getMessage();
      Logger.toAnalytics(text);
    }
  }

  /**
   * Exceptions are always reported under the CLIENT account, sent as its ordinal "0".
   */
  private void pushException(String stackTrace) {
    pushSafeToDataLayer(
            DataLayer.mapOf(
                    GTM_KEY_EVENT, "exception",
                    GTM_KEY_EXCEPTION_DESCRIPTION, stackTrace,
                    GTM_KEY_ACCOUNT_TYPE, String.valueOf(AnalyticsAccountType.CLIENT.ordinal())
            )
    );
  }

  /**
   * Waits up to timeToWaitMs for the load callback. It returns true only when a holder exists and
   * its status is success; a timeout before the callback, or an interrupt, returns whatever state
   * exists at that moment.
   */
  public boolean waitUntilLoaded(long timeToWaitMs) {
    try {
      mContainerLoadedLatch.await(timeToWaitMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // An interrupt just ends the wait early.
    }
    return mContainerHolder != null && mContainerHolder.getStatus().isSuccess();
  }

  /**
   * Formats each entry as "key:value " with a trailing space; entry order is whatever the map's
   * iteration order gives.
   */
  private static String mapToDebugString(Map<String, Object> map) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      sb.append(entry.getKey()).append(":").append(entry.getValue()).append(" ");
    }

    return sb.toString();
  }
}
