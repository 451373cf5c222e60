/*
 * Holds analytics usage events per Usage category and pushes each one to
 * GenericGoogleAnalyticsManager once its category's report interval has passed since its reported
 * time. Events that are not yet due stay in memory and in a SharedPreferences file.
 * reportAndRemove is the one place events are pushed, and every public method passes its lists
 * through it. loadAll rebuilds the shared map from storage, reportUsageEvent adds to it in memory
 * only, and reportOrPersist writes what remains back to storage. The public methods are
 * synchronized because they all read and replace lists in the same map.
 */
package com.velnenor.lifelog.activityengine.analytics;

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

class UsageTracker {

    private final Context mContext;
    private final String mUsagePrefsName;

    /**
     * Keyed by Usage.name(). A missing key means the category has not been loaded yet; an empty
     * list means it was loaded with nothing pending.
     */
    private final HashMap<String, List<RawPersistedEvent>> mPersistedEvents = new HashMap<String, List<RawPersistedEvent>>();

    /**
     * The usage counter will assign usage types to a tracked Event
     */
    public UsageTracker(Context context, String prefsName) {
        mContext = context;
        mUsagePrefsName = prefsName;
    }

    public synchronized void reportOrPersist(GenericGoogleAnalyticsManager googleAnalyticsManager,
            AnalyticsAccountType accountType) {
        SharedPreferences storage = mContext.getSharedPreferences(mUsagePrefsName,
                Context.MODE_PRIVATE);
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "reportOrPersist for AccountType : " + accountType);
        // The whole file is cleared before rewriting, so any category whose list is null or empty
        // here ends up with nothing stored.
        storage.edit().clear().apply();
        for (Usage usage : Usage.values()) {
            List<RawPersistedEvent> eventList = mPersistedEvents.get(usage.name());
            if (eventList != null && !eventList.isEmpty()) {
                List<RawPersistedEvent> filteredList = reportAndRemove(eventList,
                        googleAnalyticsManager, accountType);
                Set<String> set = new HashSet<String>();
                for (RawPersistedEvent pe : filteredList) {
                    // The event's hashCode, as a string, is the preference key for its JSON. The
                    // category's string set collects these keys so that loadPersistedEvents can
                    // find them again.
                    long identity = pe.getEvent().hashCode();
                    JSONObject jsonObject = pe.toJSONObject();

                    storage.edit().putString(String.valueOf(identity), jsonObject.toString())
                            .apply();
                    set.add(String.valueOf(identity));
                }
                storage.edit().putStringSet(usage.name(), set).apply();
                mPersistedEvents.put(usage.name(), filteredList);
            }
        }
    }

    public synchronized void reportUsageEvent(UsageEvent usageEvent,
            GenericGoogleAnalyticsManager googleAnalyticsManager, AnalyticsAccountType accountType) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "reportUsageEvent -> " + usageEvent + " to account " + accountType.toString());
        List<RawPersistedEvent> persistedEvents = mPersistedEvents.get(usageEvent.getUsage()
                .name());
        // The category is read from storage only the first time it is touched while absent from
        // the map.
        if (persistedEvents == null) {
            persistedEvents = loadPersistedEvents(usageEvent.getUsage());
        }
        boolean isNewEvent = true;
        // Duplicates are found with Event.equals, and a matching event keeps its existing entry
        // instead of being added a second time.
        for (RawPersistedEvent persistedEvent : persistedEvents) {
            if (persistedEvent.getEvent().equals(usageEvent.getEvent())) {
                isNewEvent = false;
                break;
            }
        }
        if (isNewEvent) {
            persistedEvents.add(new RawPersistedEvent(usageEvent));
        }
        // The new entry is checked at once. It is pushed now only if it is already past its
        // interval; otherwise it waits in memory until a later call.
        List<RawPersistedEvent> filteredList = reportAndRemove(persistedEvents,
                googleAnalyticsManager, accountType);
        mPersistedEvents.put(usageEvent.getUsage().name(), filteredList);
    }

    public synchronized void loadAll(GenericGoogleAnalyticsManager googleAnalyticsManager,
            AnalyticsAccountType accountType) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "loadAll for AccountType : " + accountType);
        mPersistedEvents.clear();
        for (Usage usage : Usage.values()) {
            List<RawPersistedEvent> storedList = loadPersistedEvents(usage);
            List<RawPersistedEvent> filteredList = reportAndRemove(storedList,
                    googleAnalyticsManager, accountType);
            mPersistedEvents.put(usage.name(), filteredList);
        }
    }

    private List<RawPersistedEvent> reportAndRemove(List<RawPersistedEvent> list,
            GenericGoogleAnalyticsManager googleAnalyticsManager, AnalyticsAccountType accountType) {
        List<RawPersistedEvent> temp = new ArrayList<RawPersistedEvent>();
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "reportAndRemove for AccountType : " + accountType);
        for (RawPersistedEvent pe : list) {
            // Intervals are stored in hours. For example, DATASOURCE's 24 hours becomes 86,400,000
            // ms.
            long interval = TimeUnit.MILLISECONDS.convert(pe.getUsage().getReportInterval(),
                    TimeUnit.HOURS);
            long identity = pe.getEvent().hashCode();
            // The comparison is strict, so an event exactly one interval old stays pending. A
            // pushed event loses its stored JSON and is left out of the returned list. Its key
            // stays in the category set, and loadPersistedEvents skips keys that have no JSON.
            if ((System.currentTimeMillis() - pe.getReported()) > interval) {
                SharedPreferences storage = mContext.getSharedPreferences(mUsagePrefsName,
                        Context.MODE_PRIVATE);
                storage.edit().remove(String.valueOf(identity)).apply();
                googleAnalyticsManager.pushEvent(pe.getEvent(), accountType);
            } else {
                temp.add(pe);
            }
        }
        return temp;
    }

    private List<RawPersistedEvent> loadPersistedEvents(Usage usage) {
        SharedPreferences storage = mContext.getSharedPreferences(mUsagePrefsName,
                Context.MODE_PRIVATE);
        Set<String> defaultSet = new HashSet<String>();
        Set<String> usageEvents = storage.getStringSet(usage.name(), defaultSet);
        List<RawPersistedEvent> events = new ArrayList<RawPersistedEvent>();

        // Entries are dropped when their JSON is missing or when fromString returns null, so one
        // bad entry does not stop the load.
        for (String key : usageEvents) {
            String data = storage.getString(key, null);
            if (data != null) {
                RawPersistedEvent event = RawPersistedEvent.fromString(data, usage);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        return events;
    }

}
