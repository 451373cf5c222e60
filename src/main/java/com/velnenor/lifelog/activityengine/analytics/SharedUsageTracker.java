package com.velnenor.lifelog.activityengine.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Tracker of shared usage. Basically it adds timestamps to shared usage event, when reported by client apps and
 * stores these in sharedPreferences.
 */
@SuppressWarnings("deprecation")
class SharedUsageTracker {
    /**
     * Preference name for the shared usage events among other Lifelog apps.
     */
    private static final String SHARED_USAGE_PREFS_NAME = "SHARED_events";
    /**
     * Key for a usage's last persist time is the usage name plus this suffix, spelled exactly as
     * written.
     */
    private static final String PERSIST_TIME_SUFFIX = "_pesist_time";

    /**
     * Filled for every Usage in the constructor, and loadPersistedEvents never returns null, so
     * get() always finds a list.
     */
    private final HashMap<String, List<RawPersistedEvent>> mPersistedEventsMap = new HashMap<String, List<RawPersistedEvent>>();
    private final Context mContext;
    /**
     * Indexed by Usage ordinal.
     */
    private final List<Long> mLastPersistedTimestamps = new ArrayList<Long>();

    public SharedUsageTracker(Context applicationContext) {
        mContext = applicationContext;
        for (Usage usage : Usage.values()) {
            List<RawPersistedEvent> storedList = loadPersistedEvents(usage);
            mPersistedEventsMap.put(usage.name(), storedList);
            // The deprecated multi-process flag is why the class suppresses deprecation warnings.
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(SHARED_USAGE_PREFS_NAME, Context.MODE_PRIVATE
                    | Context.MODE_MULTI_PROCESS);
            long usageLastPersistedTimestamp = sharedPrefs.getLong(usage.name() + PERSIST_TIME_SUFFIX, 0);
            // values() iterates in ordinal order, so add(ordinal, …) appends and the index equals
            // the ordinal. A missing time reads as 0, so the first event of each usage is
            // persisted at once.
            mLastPersistedTimestamps.add(usage.ordinal(), usageLastPersistedTimestamp);
        }
    }

    /**
     * Persists shared events to storage if sufficient time has passed since they were last persisted.
     */
    public synchronized void tryPersistAll() {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, " tryPersistAll");
        // one usage define one distinct instance
        for (Usage usage : Usage.values()) {
            String usageName = usage.name();
            List<RawPersistedEvent> persistedEvents = mPersistedEventsMap.get(usageName);

            if ((persistedEvents != null) && !persistedEvents.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                // getReportInterval is in hours; for example, 24 gives 86,400,000 ms. The
                // comparison is strict, so exactly one interval does not trigger a persist.
                long reportGap = TimeUnit.MILLISECONDS.convert(
                        usage.getReportInterval(), TimeUnit.HOURS);
                long lastPersistedTimestamp = mLastPersistedTimestamps.get(usage.ordinal());

                if (currentTime - lastPersistedTimestamp > reportGap) {
                    // clone
                    List<RawPersistedEvent> toProccess = new ArrayList<RawPersistedEvent>();
                    // Copy before clearing. doPersist works on the copy while the in-memory list
                    // is emptied for new events.
                    toProccess.addAll(persistedEvents);
                    // clear the working storage
                    persistedEvents.clear();
                    // put list
                    mPersistedEventsMap.put(usageName, persistedEvents);
                    // The time is recorded before writing, so the next check measures from this
                    // persist.
                    mLastPersistedTimestamps.set(usage.ordinal(), currentTime);
                    doPersist(toProccess, usage, currentTime);
                }
            }
        }
    }

    /**
     * Keep a shared usage event in memory. If it's been more than {@link Usage#getReportInterval()}
     * hours since the last time events of this usage were persisted, then they will be persisted.
     *
     * @param usageEvent to persist
     */
    public synchronized void persistSharedUsageEvent(UsageEvent usageEvent) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, " try to persistSharedUsageEvent : " + usageEvent.getEvent());
        // persist the event
        List<RawPersistedEvent> persistedEvents = mPersistedEventsMap.get(usageEvent.getUsage().name());

        boolean isNewEvent = true;
        // An event equal by Event.equals is dropped, keeping the first copy and its reported time.
        for (RawPersistedEvent persistedEvent : persistedEvents) {
            if (persistedEvent.getEvent().equals(usageEvent.getEvent())) {
                // if the event already exist, break out of the loop with the event stored
                isNewEvent = false;
                break;
            }
        }

        if (isNewEvent) {
            persistedEvents.add(new RawPersistedEvent(usageEvent));
        }

        long currentTime = System.currentTimeMillis();
        long reportGap = TimeUnit.MILLISECONDS.convert(usageEvent.getUsage().getReportInterval(), TimeUnit.HOURS);
        long lastPersistedTimestamp = mLastPersistedTimestamps.get(usageEvent.getUsage().ordinal());

        // put list
        mPersistedEventsMap.put(usageEvent.getUsage().name(), persistedEvents);

        // Persist only if a delta time has passed since last persisting.
        if (currentTime - lastPersistedTimestamp > reportGap) {
            // clone
            List<RawPersistedEvent> toProccess = new ArrayList<RawPersistedEvent>();
            toProccess.addAll(persistedEvents);
            // clear the working storage
            persistedEvents.clear();
            // put list
            mPersistedEventsMap.put(usageEvent.getUsage().name(), persistedEvents);
            mLastPersistedTimestamps.set(usageEvent.getUsage().ordinal(), currentTime);
            doPersist(toProccess, usageEvent.getUsage(), currentTime);
        }
    }

    /**
     * Report events in SharedPreferences and empty the storage.
     *
     * @param genericGoogleAnalyticsManager the generic ga manager
     * @param type                          the account of the manager to send the event to
     */
    @SuppressLint("CommitPrefEdits")
    public void readAndReportSharedUsageEvents(final GenericGoogleAnalyticsManager genericGoogleAnalyticsManager, final AnalyticsAccountType type) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "readAndReportSharedUsageEvents for AccountType : " + type);
        Thread thread = new Thread() {
            public void run() {
                // Loads from the shared file, not from the in-memory lists, so events still
                // pending in memory are not reported here.
                for (Usage usage : Usage.values()) {
                    List<RawPersistedEvent> eventStringList = loadPersistedEvents(usage);
                    // loaded, report all in list
                    if ((eventStringList != null) && !eventStringList.isEmpty()) {
                        for (RawPersistedEvent pe : eventStringList) {
                            genericGoogleAnalyticsManager.pushEvent(pe.getEvent(), type);
                        }
                    }
                }
                // clear it
                SharedPreferences sharedPrefs = mContext.getSharedPreferences(SHARED_USAGE_PREFS_NAME, Context.MODE_MULTI_PROCESS
                        | Context.MODE_PRIVATE);
                // Clears the whole shared file, including every usage's persist time. In-memory
                // timestamps and pending lists are untouched.
                sharedPrefs.edit().clear().commit();
            }
        };
        // run() executes the body on the calling thread, so reporting and clearing finish before
        // this method returns.
        thread.run();
    }

    /**
     * Read persisted events. A persistence event is any CD event persisted in a SharedPreference file to be used
     * later in the GA Report management.
     *
     * @param usage the usage
     * @return list of {@link RawPersistedEvent} to use with present {@link UsageEvent} since they share close
     * data and purpose.
     */
    private List<RawPersistedEvent> loadPersistedEvents(Usage usage) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(SHARED_USAGE_PREFS_NAME, Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        Set<String> defaultList = new HashSet<String>();
        Set<String> eventsString = sharedPrefs.getStringSet(usage.name(), defaultList);
        List<RawPersistedEvent> eventList = new ArrayList<RawPersistedEvent>();

        // The usage's string set lists keys, and each key names a separate entry holding one
        // event's JSON. Missing or unparsable entries are skipped.
        for (String key : eventsString) {
            String data = sharedPrefs.getString(key, null);
            if (data != null) {
                RawPersistedEvent event = RawPersistedEvent.fromString(data, usage);
                if (event != null) {
                    eventList.add(event);
                }
            }
        }
        return eventList;
    }

    /**
     * persist the events
     *
     * @param eventList   the list of events
     * @param usage       the usage
     * @param currentTime the time stored as the last persist time of the usage
     */
    @SuppressLint("CommitPrefEdits")
    private void doPersist(final List<RawPersistedEvent> eventList, final Usage usage, final long currentTime) {
        Thread thread = new Thread() {
            public void run() {
                Set<String> keys = new HashSet<String>();
                SharedPreferences sharedPrefs = mContext.getSharedPreferences(SHARED_USAGE_PREFS_NAME,
                        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                for (RawPersistedEvent pe : eventList) {
                    // The event hashCode is the storage key, so events with equal hash codes share
                    // one entry.
                    long cdEventIdentity = pe.getEvent().hashCode();
                    JSONObject jsonEvent = pe.toJSONObject();
                    editor.putString(String.valueOf(cdEventIdentity), jsonEvent.toString());
                    keys.add(String.valueOf(cdEventIdentity));
                }
                editor.putLong(usage.name() + PERSIST_TIME_SUFFIX, currentTime);
                // Adds this batch's keys to the usage's stored key set.
                keys.addAll(sharedPrefs.getStringSet(usage.name(), new HashSet<String>()));
                editor.putStringSet(usage.name(), keys);
                // commit() writes synchronously, and run() executes on the calling thread, so the
                // data is stored when doPersist returns.
                editor.commit();
            }
        };
        thread.run();
    }
}
