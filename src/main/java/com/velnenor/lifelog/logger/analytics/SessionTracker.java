/*
 * Counts sessions per motion, plus steps, in memory and reports them as daily totals to the LOGGER
 * account. reportSession and reportSteps add to an in-memory map, first seeding a missing entry
 * from the preferences file. sendOrPersist pushes every positive count and zeroes it once a day
 * has passed since the last sync; until then it writes the counts back to preferences. All public
 * methods are synchronized on the instance, so the counts and the preferences file are changed by
 * one thread at a time.
 */
package com.velnenor.lifelog.logger.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.logger.debug.logging.LogcatCategory;
import com.velnenor.lifelog.logger.debug.logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class SessionTracker {

    /**
     * Preference key for the time of the last daily report, in milliseconds since the epoch.
     */
    private static final String KEY_LAST_SYNCHED = "synched";

    private final Context mContext;
    private final String mUsagePrefsName;


    /**
     * Keyed by Motion constant name; STEPPING holds a step total, while the other entries hold
     * session counts.
     */
    private final Map<String, Integer> mPersistedSessions = new HashMap<>();

    public SessionTracker(Context context, String name) {
        mContext = context;
        mUsagePrefsName = name;
    }

    public synchronized void sendOrPersist(GenericGoogleAnalyticsManager analyticsManager) {
        SharedPreferences preferences = mContext.getSharedPreferences(mUsagePrefsName, Context.MODE_PRIVATE);
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "sendOrPersist SESSIONS");
        long lastSynched = preferences.getLong(KEY_LAST_SYNCHED, 0);
        long currentTime = System.currentTimeMillis();

        for (Motion motion : Motion.values()) {
            if (!mPersistedSessions.containsKey(motion.name())) {
                // Fills in any motion not yet touched since start-up, so counts saved by an
                // earlier process are in memory before the file is cleared.
                mPersistedSessions.put(motion.name(), loadPersistedCount(motion));
            }
        }

        // Make sure we clear the stored values below. It's already sent or will be.
        preferences.edit().clear().apply();

        // The preferences file was just cleared, so every branch below rewrites the sync time. In
        // the waiting branch, only motions with a positive count get a stored value. A stored sync
        // time of 0 makes the first call report. With a sync 10 hours ago, diff is 36,000,000 ms,
        // below the 86,400,000 ms of one day, so counts are only persisted.
        long diff = currentTime - lastSynched;
        if (diff >= TimeUnit.DAYS.toMillis(1)) {
            for (Motion motion : Motion.values()) {
                Integer persistedSessions = mPersistedSessions.get(motion.name());
                if (persistedSessions != null && persistedSessions > 0) {
                    //Report to GA
                    Event event = EventFactory.createEvent(EventCategory.SESSIONS_ACCUMULATED,
                            motion.name(),
                            EventLabel.DAILY.name(),
                            persistedSessions);
                    analyticsManager.pushEvent(event, AnalyticsAccountType.LOGGER);

                    //Clear the persisted value
                    mPersistedSessions.put(motion.name(), 0);
                }
                // Every motion is stored as "0" after a report, including those that had nothing
                // to send.
                preferences.edit().putString(motion.name(), String.valueOf(0)).apply();
            }
            //Update the synch time
            preferences.edit().putLong(KEY_LAST_SYNCHED, currentTime).apply();
        } else if (diff >= 0) {
            //Not time to synch, persist
            for (Motion motion : Motion.values()) {
                Integer persistedSessions = mPersistedSessions.get(motion.name());
                if (persistedSessions != null && persistedSessions > 0) {
                    preferences.edit().putString(motion.name(), String.valueOf(persistedSessions)).apply();
                }
            }
            //Keep the last synch time that was cleared above
            preferences.edit().putLong(KEY_LAST_SYNCHED, lastSynched).apply();
        } else {
            Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Difference from last sync and now is negative");
            //The clock must have been adjusted. Set the last synched time to count from now.
            preferences.edit().putLong(KEY_LAST_SYNCHED, currentTime).apply();
        }
    }

    /**
     * Steps accumulate under STEPPING until sendOrPersist reports them as that motion's daily
     * total.
     */
    public synchronized void reportSteps(int steps) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "reportSteps -> " + steps + " to account " + AnalyticsAccountType.LOGGER.toString());
        Integer persistedSteps = mPersistedSessions.get(Motion.STEPPING.name());
        // First check if exists in map
        if (persistedSteps == null) {
            //else, load from storage
            persistedSteps = loadPersistedCount(Motion.STEPPING);
        }

        //Increment with specified steps
        persistedSteps = (persistedSteps + steps);

        //Put in map
        mPersistedSessions.put(Motion.STEPPING.name(), persistedSteps);
    }

    public synchronized void reportSession(Session session) {
        // An activity name that matches no motion is counted under UNTRACKED.
        Motion motion = Motion.fromName(session.getPhysicalActivity().name());
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "reportSession -> " + session + " to account " + AnalyticsAccountType.LOGGER.toString());
        Integer persistedSessions = mPersistedSessions.get(motion.name());
        // First check if exists in map
        if (persistedSessions == null) {
            //else, load from storage
            persistedSessions = loadPersistedCount(motion);
        }

        //Increment
        persistedSessions = (persistedSessions + 1);

        //Put in map
        mPersistedSessions.put(motion.name(), persistedSessions);
    }


    private int loadPersistedCount(Motion motion) {
        int persistedSessions = 0;
        SharedPreferences preferences = mContext.getSharedPreferences(mUsagePrefsName, Context.MODE_PRIVATE);
        // Counts are stored as strings. A missing key reads as "0", and any value that fails to
        // parse is reported through the logger and treated as 0.
        String s = preferences.getString(motion.name(), String.valueOf(0));
        try {
            persistedSessions = Integer.parseInt(s);
        } catch (Throwable t) {
            String message = "loadPersistedCount -> failed to parse : " + s;
            Logger.toAnalytics(mContext, message);
            persistedSessions = 0;
        }

        return persistedSessions;
    }

}
