/*
 * Keeps the logger's on/off switches, block flags and account-related flags in one process-wide
 * SettingsManager backed by two SharedPreferences. mSettings is what every getter reads, and
 * mSettingsOnUi is written by setters only when asked. LogSettings takes a snapshot of
 * mSettings.getAll() combined with live checks of Google Play services and the activity engine,
 * and isLogAvailable turns that snapshot into a yes/no per LogType while pushing an analytics
 * event. Preference changes reach SettingChangedListener objects by reading the newest matching
 * row from the settings content provider. syncWithDatabaseSettings passes the sync keys to
 * SettingsUtils.sync with mSettings as source and mSettingsOnUi as target. Both the change relay
 * and the sync are handed to the shared sTaskManager.
 */
package com.velnenor.lifelog.logger.setting.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsManager;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.activityengine.engine.location.GoogleLocationLogger;
import com.velnenor.lifelog.logger.LogType;
import com.velnenor.lifelog.logger.provider.SettingsContract;
import com.velnenor.lifelog.logger.service.AccessToken;
import com.velnenor.lifelog.logger.service.LifelogAccount;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.logger.setting.PreferenceKey;
import com.velnenor.lifelog.logger.setting.ui.SettingsUtils;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.task.SerializedTaskManager;
import com.velnenor.lifelog.logger.util.AppUsageUtils;
import com.velnenor.lifelog.logger.util.CursorConverter;
import com.velnenor.lifelog.logger.util.TrackingModeHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsManager {
    /**
     * Receives the key and the value from the settings provider's newest row for that key, not the
     * value held in SharedPreferences; it is called from Dispatch.execute.
     */
    public interface SettingChangedListener {
        void onSettingChanged(String key, Object value);
    }
    
    /**
     * applied is the result of SettingsUtils.sync, passed through unchanged.
     */
    public interface SyncCompletedListener {
        void onSettingsSyncCompleted(boolean applied);
    }

    /**
     * Each field keeps its default when its key is missing from the map, so an empty map gives
     * every logger enabled and nothing blocked, except where the live location or activity-engine
     * check reports blocked.
     */
    public static final class LogSettings {
        public boolean loggerEnabled = true;
        public boolean loggerBlocked = false;
        public boolean locationEnabled = true;
        public boolean locationBlocked = false;
        public boolean activityEnabled = true;
        public boolean activityBlocked = false;
        public boolean appEnabled = true;
        public boolean appBlocked = false;
        public boolean smartBandEnabled = true;
        public boolean smartBandBlocked = false;

        /**
         * The location and activity blocked flags come from live checks, not the map; when a check
         * reports blocked and the key is present, enabled is forced to false, but when the key is
         * absent enabled stays at its true default. Example: Play services unavailable and no
         * pref_key_location_logger entry gives locationEnabled=true, locationBlocked=true.
         */
        public LogSettings(Map<String, ?> map, Context context) {
            boolean blocked;

            if (map.containsKey("preferences_logger_enabled")) {
                Object enabledObj = map.get("preferences_logger_enabled");
                this.loggerEnabled = convertToState(enabledObj);
            }

            if (map.containsKey("pref_key_logger_blocked")) {
                Object blockedObj = map.get("pref_key_logger_blocked");
                this.loggerBlocked = convertToState(blockedObj);
            }

            blocked = isLocationBlocked(context);
            if (map.containsKey("pref_key_location_logger")) {
                if (!blocked) {
                    Object enabledObj = map.get("pref_key_location_logger");
                    this.locationEnabled = convertToState(enabledObj);
                } else {
                    this.locationEnabled = false;
                }
            }
            // Set whether or not the key exists, so the blocked flag always reflects the live
            // check.
            this.locationBlocked = blocked;

            blocked = isActivityEngineBlocked(context);
            if (map.containsKey("pref_key_activity_logger")) {
                if (!blocked) {
                    Object enabledObj = map.get("pref_key_activity_logger");
                    this.activityEnabled = convertToState(enabledObj);
                } else {
                    this.activityEnabled = false;
                }
            }
            this.activityBlocked = blocked;

            if (map.containsKey("pref_key_application_logger")) {
                Object enabledObj = map.get("pref_key_application_logger");
                this.appEnabled = convertToState(enabledObj);
            }
            if (map.containsKey("pref_key_app_blocked")) {
                Object blockedObj = map.get("pref_key_app_blocked");
                this.appBlocked = convertToState(blockedObj);
            }

            if (map.containsKey("pref_key_smartwear_logger")) {
                Object enabledObj = map.get("pref_key_smartwear_logger");
                this.smartBandEnabled = convertToState(enabledObj);
            }
            if (map.containsKey("pref_key_smartwear_blocked")) {
                Object blockedObj = map.get("pref_key_smartwear_blocked");
                this.smartBandBlocked = convertToState(blockedObj);
            }
        }
        
        /**
         * Only a String equal to "__TRUE__" gives true; null, any other string and any non-String
         * value give false.
         */
        private boolean convertToState(Object obj) {
            if (obj instanceof String) {
                return ((String)obj).equals("__TRUE__");
            }
            return false;
        }

        @Override
        public String toString() {
            return "Logger enabled=" + this.loggerEnabled
                    + ", Logger blocked=" + this.loggerBlocked
                    + ", Location enabled=" + this.locationEnabled
                    + ", Location blocked=" + this.locationBlocked
                    + ", Activity enabled=" + this.activityEnabled
                    + ", Activity blocked=" + this.activityBlocked
                    + ", App enabled=" + this.appEnabled
                    + ", App blocked=" + this.appBlocked
                    + ", SmartWear enabled=" + this.smartBandEnabled
                    + ", SmartWear blocked=" + this.smartBandBlocked;
        }
    }

    private static final String TASK_NAME = "settings-manager";
    /**
     * sTaskManager starts as this executor; it is the one handed to the listener dispatcher and
     * used for settings syncs.
     */
    private static final SerializedTaskManager SERIAL_EXECUTOR = new SerializedTaskManager(TASK_NAME);

    /**
     * Created lazily by getInstance and never reset, so the first Context passed is the one kept
     * for the life of the process.
     */
    private static volatile SettingsManager sManager = null;
    private static volatile SerializedTaskManager sTaskManager = SERIAL_EXECUTOR;

    private Context mContext;
    /**
     * mSettings is the store every getter reads; mSettingsOnUi is written only by setters called
     * with applyOnUi true and as the sync target.
     */
    private SharedPreferences mSettings;
    private SharedPreferences mSettingsOnUi;
    private SettingChangedListeners mChangedListeners;

    private static final boolean DEFAULT_LOGGER_STATE = true;
    private static final boolean DEFAULT_BLOCKING_STATE = false;
    private static final boolean DEFAULT_LOCATION_STATE = true;
    private static final boolean DEFAULT_ACTIVITY_STATE = true;
    private static final boolean DEFAULT_APP_STATE = true;
    private static final boolean DEFAULT_SMART_WEAR_STATE = true;
    private static final boolean DEFAULT_UPLOAD_STATE = true;

    /**
     * Static synchronized methods lock the class, which is a different lock from the one the
     * instance methods take on the SettingsManager object.
     */
    public synchronized static boolean isLoggerEnabled(Context context) {
        SettingsManager settingsManager = getInstance(context);
        return settingsManager.isLoggerEnabled();
    }

    public synchronized static boolean isLoggedIn(Context context) {
        SettingsManager settingsManager = getInstance(context);
        return settingsManager.isLoggedIn();
    }

    /**
     * The class lock stops two instances being built; a later call with another Context still
     * returns the instance built with the first one.
     */
    public synchronized static SettingsManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new SettingsManager(context);
        }
        return sManager;
    }

    private SettingsManager(Context context) {
        mContext = context;
        mSettings = SettingsUtils.getPreferences(context);
        mSettingsOnUi = SettingsUtils.getPreferencesOnUi(context);
        mChangedListeners = new SettingChangedListeners(context, mSettings, sTaskManager);

        // On API 21 and later the app-usage switch is overwritten at creation with whether usage
        // access is currently granted, in both stores, so any earlier stored choice is replaced by
        // the grant state when the singleton is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean isAppEnabled = AppUsageUtils.isAppUsageManagerAccessGranted(mContext);
            setAppEnabled(isAppEnabled, isAppEnabled); // apply to UI preferences too.
        }
    }

    public void addSettingChangedListener(SettingChangedListener l) {
        mChangedListeners.addSettingChangedListener(l);
    }

    public void removeSettingChangedListener(SettingChangedListener l) {
        mChangedListeners.removeSettingChangedListener(l);
    }

    /**
     * Builds a new snapshot on every call from the full map, and runs the Play services and
     * activity-engine checks each time.
     */
    public synchronized LogSettings getLogSettings() {
        Map<String, ?> settingMap = mSettings.getAll();
        return new LogSettings(settingMap, mContext);
    }

    /**
     * Reads one snapshot, then for the matching LogType pushes a CONFIGURATION analytics event
     * labelled for that logger, with ENABLED or DISABLED taken from the stored switch alone. It
     * returns true only when the main logger and that logger are both enabled and not blocked. A
     * LogType with no case returns false without an event, and a null logType throws from the
     * switch.
     */
    public boolean isLogAvailable(LogType logType) {
        boolean ret = false;

        LogSettings settings = getLogSettings();

        final boolean isLoggerEnabled = settings.loggerEnabled;
        final boolean isLoggerBlocked = settings.loggerBlocked;
        // Example: logger enabled but pref_key_logger_blocked set makes this false, so every case
        // returns false even though its event still reports the per-logger switch.
        final boolean checkMainLogState = isLoggerEnabled && !isLoggerBlocked;

        boolean blocked;
        boolean enabled;
        EventAction action;
        GoogleAnalyticsManager gam;
        Event event;

        switch (logType) {
            case PHYSICAL_ACTIVITY:

                blocked = settings.activityBlocked;
                enabled = settings.activityEnabled;
                action = enabled ? EventAction.ENABLED : EventAction.DISABLED;
                gam = GoogleAnalyticsFactory.getManager(mContext, AnalyticsAccountType.LOGGER);
                event = EventFactory.createEvent(EventCategory.CONFIGURATION, action, EventLabel.SETTINGS_ACTIVITY);
                gam.pushEvent(event);

                ret = checkMainLogState && enabled && !blocked;

                break;
            case APPLICATION:

                blocked = settings.appBlocked;
                enabled = settings.appEnabled;
                action = enabled ? EventAction.ENABLED : EventAction.DISABLED;
                gam = GoogleAnalyticsFactory.getManager(mContext, AnalyticsAccountType.LOGGER);
                event = EventFactory.createEvent(EventCategory.CONFIGURATION, action, EventLabel.SETTINGS_APPLICATION);
                gam.pushEvent(event);


                ret = checkMainLogState && enabled && !blocked;
                break;
            case LOCATION:

                blocked = settings.locationBlocked;
                enabled = settings.locationEnabled;
                action = enabled ? EventAction.ENABLED : EventAction.DISABLED;
                gam = GoogleAnalyticsFactory.getManager(mContext, AnalyticsAccountType.LOGGER);
                event = EventFactory.createEvent(EventCategory.CONFIGURATION, action, EventLabel.SETTINGS_LOCATION);
                gam.pushEvent(event);

                ret = checkMainLogState && enabled && !blocked;
                break;
            case SMARTWEAR:

                blocked = settings.smartBandBlocked;
                enabled = settings.smartBandEnabled;
                action = enabled ? EventAction.ENABLED : EventAction.DISABLED;
                gam = GoogleAnalyticsFactory.getManager(mContext, AnalyticsAccountType.LOGGER);
                event = EventFactory.createEvent(EventCategory.CONFIGURATION, action, EventLabel.SETTINGS_SMART_WEAR);
                gam.pushEvent(event);

                ret = checkMainLogState && enabled && !blocked;
                break;
        }

        return ret;
    }

    /**
     * Unlike isLogAvailable, reads the two keys with getBoolean defaults (enabled true, blocked
     * false) instead of the string-based snapshot, and pushes no event.
     */
    public boolean isLoggerAvailable() {
        boolean ret;
        boolean enabled = isLoggerEnabled();
        boolean blocked = isLoggerBlocked();
        ret = enabled && !blocked;
        return ret;
    }

    /**
     * Blocked comes from the current activity engine type, not from a stored flag.
     */
    public boolean isActivityAvailable() {
        boolean ret;
        boolean enabled = isActivityEnabled();
        boolean blocked = isActivityEngineBlocked(mContext);
        ret = enabled && !blocked;
        return ret;
    }

    public boolean isAppAvailable() {
        boolean ret;
        boolean enabled = isAppEnabled();
        boolean blocked = isAppBlocked();
        ret = enabled && !blocked;
        return ret;
    }

    /**
     * A missing key means not blocked.
     */
    private synchronized boolean isSettingBlocked(String key) {
        return mSettings.getBoolean(key, DEFAULT_BLOCKING_STATE);
    }

    public boolean isLoggerBlocked() {
        return isSettingBlocked("pref_key_logger_blocked");
    }

    /**
     * Blocked exactly when Google Play services are reported unavailable; nothing is stored.
     */
    public static boolean isLocationBlocked(Context context) {
        boolean isGoogleBlocked = !GoogleLocationLogger.isGooglePlayServicesAvailable(context);

        return isGoogleBlocked;
    }

    /**
     * Uses a new helper on each call; blocked only when the current engine type is NONE.
     */
    public static boolean isActivityEngineBlocked(Context context) {
        TrackingModeHelper helper = new TrackingModeHelper(context);

        return ActivityEngineType.NONE == helper.getCurrentActivityEngineType();
    }

    public boolean isAppBlocked() {
        return isSettingBlocked("pref_key_app_blocked");
    }

    public boolean isSmartWearBlocked() {
        return isSettingBlocked("pref_key_smartwear_blocked");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getter called right after sees the new value. The UI store is written second and only on
     * request, so the two stores can differ until a sync runs.
     */
    private synchronized void setSettingEnabled(String key, boolean value, boolean applyOnUi) {
        mSettings.edit().putBoolean(key, value).apply();
        if (applyOnUi) {
            mSettingsOnUi.edit().putBoolean(key, value).apply();
        }
    }

    public void setLoggerEnabled(boolean value, boolean applyOnUi) {
        setSettingEnabled("preferences_logger_enabled", value, applyOnUi);
    }

    public void setLocationEnabled(boolean value, boolean applyOnUi) {
        setSettingEnabled("pref_key_location_logger", value, applyOnUi);
    }

    public void setActivityEnabled(boolean value, boolean applyOnUi) {
        setSettingEnabled("pref_key_activity_logger", value, applyOnUi);
    }

    public void setAppEnabled(boolean value, boolean applyOnUi) {
        setSettingEnabled("pref_key_application_logger", value, applyOnUi);
    }

    public void setSmartWearEnabled(boolean value, boolean applyOnUi) {
        setSettingEnabled("pref_key_smartwear_logger", value, applyOnUi);
    }

    /**
     * defaultEnabled applies only when the key is absent.
     */
    private synchronized boolean isSettingEnabled(String key, boolean defaultEnabled) {
        return mSettings.getBoolean(key, defaultEnabled);
    }

    public boolean isLoggerEnabled() {
        return isSettingEnabled("preferences_logger_enabled", DEFAULT_LOGGER_STATE);
    }

    public boolean isLocationEnabled() {
        return isSettingEnabled("pref_key_location_logger", DEFAULT_LOCATION_STATE);
    }

    public boolean isActivityEnabled() {
        return isSettingEnabled("pref_key_activity_logger", DEFAULT_ACTIVITY_STATE);
    }

    public boolean isAppEnabled() {
        return isSettingEnabled("pref_key_application_logger", DEFAULT_APP_STATE);
    }

    public boolean isSmartWearEnabled() {
        return isSettingEnabled("pref_key_smartwear_logger", DEFAULT_SMART_WEAR_STATE);
    }

    /**
     * Kept only in mSettings; isLoggedIn returns false until this has been called with true.
     */
    public synchronized void setLoggedIn(boolean loggedIn) {
        mSettings.edit().putBoolean("pref_key_login_state", loggedIn).apply();
    }

    public synchronized boolean isLoggedIn() {
        return mSettings.getBoolean("pref_key_login_state", false);
    }

    public synchronized void setNeedsLocationEnabling(boolean value) {
        mSettings.edit().putBoolean("pref_key_re_enable_location", value).apply();
    }

    public synchronized boolean isLocationEnablingNeeded() {
        return mSettings.getBoolean("pref_key_re_enable_location", false);
    }

    public synchronized void setGooglePackageUpdateCanceled(boolean value) {
        mSettings.edit().putBoolean("pref_key_google_package_update_canceled", value).apply();
    }

    public synchronized boolean isGooglePackageUpdateCanceled() {
        return mSettings.getBoolean("pref_key_google_package_update_canceled", false);
    }

    /**
     * The upload switch counts as on when it has never been set.
     */
    public void setUploadEnabled(boolean value, boolean applyOnUi) {
        setSettingEnabled("pref_key_upload_enabled", value, applyOnUi);
    }

    public boolean isUploadEnabled() {
        return isSettingEnabled("pref_key_upload_enabled", DEFAULT_UPLOAD_STATE);
    }

    /**
     * Fills the account with the user id and access token of the stored authentication.
     *
     * @return false, leaving the account as it was, when no valid authentication with a user id
     *         is stored.
     */
    public boolean loadAccount(LifelogAccount account) {
        Authentication authentication = AuthenticationStore.loadAuthentication(mContext);
        if (!authentication.isValid() || authentication.getUserId() == null) {
            return false;
        }
        account.setUserId(authentication.getUserId());
        account.setToken(new AccessToken(authentication.getAccessToken()));
        return true;
    }

    /**
     * Defaults to false and lives only in mSettings, never mirrored to the UI store.
     */
    public boolean isUploadPostponed() {
        return mSettings.getBoolean("pref_key_upload_postponed", false);
    }

    public void setUploadPostponed(boolean value) {
        mSettings.edit().putBoolean("pref_key_upload_postponed", value).apply();
    }

    /**
     * Syncs the settings with the UI settings for the sync keys.
     * Sync is done asynchronously.
     */
    public void syncWithDatabaseSettings(SyncCompletedListener l) {
        SettingsSync task;

        synchronized (this) {
            // The task is built under the instance lock so it captures both stores together. A
            // null key array from PreferenceKey throws here, on the caller's thread, before
            // anything is queued.
            task = new SettingsSync(mSettings, mSettingsOnUi, PreferenceKey.getSyncKeys(), l);
        }
        // Queued outside the lock; the listener, if not null, is called later from the task with
        // the sync result.
        sTaskManager.execute(task);
    }

    /**
     * Adapter that turns SharedPreferences change callbacks on mSettings into
     * SettingChangedListener calls; it stays registered with the preferences only while it holds
     * at least one listener.
     */
    private static final class SettingChangedListeners implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Copy-on-write so Dispatch can iterate while listeners are added or removed. Dispatch
         * holds this same list, so a listener added after a change but before its dispatch runs is
         * still notified.
         */
        private List<SettingChangedListener> mListeners = new CopyOnWriteArrayList<SettingChangedListener>();
        private boolean mRegistered = false;

        private Context mContext;
        private SharedPreferences mPreferences;
        private SerializedTaskManager mTaskManager;

        public SettingChangedListeners(Context context, SharedPreferences preferences, SerializedTaskManager taskManager) {
            mContext = context;
            mPreferences = preferences;
            mTaskManager = taskManager;
        }

        public void addSettingChangedListener(SettingChangedListener l) {
            if (l == null) {
                throw(new IllegalArgumentException());
            }
            // Duplicates are ignored, so the same listener object added twice is stored and called
            // once.
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
            // True after the add, so the first add registers and later adds are no-ops through
            // mRegistered.
            if (!mListeners.isEmpty()) {
                onRegistered();
            }
        }

        /**
         * Synchronized on this adapter so concurrent add and remove calls cannot register twice or
         * leave mRegistered out of step with the preferences.
         */
        private synchronized void onRegistered() {
            if (!mRegistered) {
                mPreferences.registerOnSharedPreferenceChangeListener(this);
                mRegistered = true;
            }
        }

        public void removeSettingChangedListener(SettingChangedListener l) {
            if (l == null) {
                throw(new IllegalArgumentException());
            }
            if (mListeners.contains(l)) {
                mListeners.remove(l);
            }
            // Unregistering when the last listener goes stops change callbacks, so no Dispatch
            // tasks are queued while nobody listens.
            if (mListeners.isEmpty()) {
                onUnregistered();
            }
        }

        private synchronized void onUnregistered() {
            if (mRegistered) {
                mPreferences.unregisterOnSharedPreferenceChangeListener(this);
                mRegistered = false;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Dispatch dispatch;

            dispatch = new Dispatch(mContext, key, mListeners);
            mTaskManager.execute(dispatch);
        }

        /**
         * Task that reads the newest provider row for one key and passes its value column to every
         * listener in the shared list.
         */
        private static final class Dispatch extends AbstractTask {
            private static final String[] PROJECTION = {
                "_id",
                "key",
                "value",
            };

            private ContentResolver mResolver;
            private String mKey;
            private List<SettingChangedListener> mListeners;

            public Dispatch(Context context, String key, List<SettingChangedListener> listeners) {
                mResolver = context.getContentResolver();
                mKey = key;
                mListeners = listeners;
            }

            /**
             * Filters by key with a bound argument and puts LIMIT 1 after the _id DESC order, so
             * at most the highest-_id row for the key comes back.
             */
            private Cursor query(String key) {
                Cursor cursor;
                String selection; String[] selectionArgs; String sortOrder;

                selection = "key=?";
                selectionArgs = new String[] {key};
                sortOrder = "_id DESC LIMIT 1";

                cursor = mResolver.query(SettingsContract.CONTENT_URI,
                        PROJECTION, selection, selectionArgs, sortOrder);

                return cursor;
            }

            @Override
            public void execute() {
                Cursor cursor = null;

                try {
                    cursor = query(mKey);
                    // A null cursor from the resolver means no listener is notified.
                    if (cursor == null) {
                        return;
                    }

                    // An empty result also notifies no one; only the first row is used.
                    if (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        CursorConverter.cursorRowToContentValues(cursor, values);

                        // The value keeps whatever type the row conversion put into the
                        // ContentValues.
                        Object value = values.get("value");
                        dispatchSettingChanged(mKey, value);
                    }
                } finally {
                    // Closed on every path, including when a listener throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            private void dispatchSettingChanged(String key, Object value) {
                for (SettingChangedListener l : mListeners) {
                    l.onSettingChanged(key, value);
                }
            }
        }
    }

    /**
     * Task that runs SettingsUtils.sync from mSettings to mSettingsOnUi over the given keys and
     * reports the result.
     */
    private static final class SettingsSync extends AbstractTask {
        private SharedPreferences mSource;
        private SharedPreferences mTarget;
        private String[] mSyncKeys;
        private SyncCompletedListener mCompletedListener;

        public SettingsSync(SharedPreferences src, SharedPreferences target, String[] keys, SyncCompletedListener l) {
            // Checked at construction so a bad key array fails before the task is queued.
            if (keys == null) {
                throw(new IllegalArgumentException("Sync keys should not be null"));
            }

            mSource = src;
            mTarget = target;
            mSyncKeys = keys;
            mCompletedListener = l;
        }

        @Override
        public void execute() {
            boolean applied = SettingsUtils.sync(mSource, mTarget, mSyncKeys);
            // With a null listener the sync still runs but reports nothing.
            if (mCompletedListener != null) {
                mCompletedListener.onSettingsSyncCompleted(applied);
            }
        }
    }
}
