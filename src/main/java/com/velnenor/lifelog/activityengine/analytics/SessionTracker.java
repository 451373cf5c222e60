package com.velnenor.lifelog.activityengine.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Tracker used to track number of times different motion events have
 * occurred.
 */
class SessionTracker {
    private static final String KEY_LAST_SYNCHED = "synched";
    /**
     * Keyed by Motion constant name. An absent key means the count has not been loaded from prefs
     * yet, not that it is zero.
     */
    private final Map<String, Integer> mPersistedSessions = new HashMap<String, Integer>();
    private final String mUsagePrefsName;
    private final Context mContext;

    /**
     * Constructs a {@link Session} tracker object. Persisted activity counters are loaded on demand.
     *
     * @param context the application context
     * @param usagePrefsName the preferences name
     */
    public SessionTracker(Context context, String usagePrefsName) {
        mContext = context;
        mUsagePrefsName = usagePrefsName;
    }

    /**
     * Sends the number of sessions per day to Google Analytics
     * and resets storage.
     * @param genericGoogleAnalyticsManager the generic ga manager to send the events with
     */
    public synchronized void sendOrPersist(GenericGoogleAnalyticsManager genericGoogleAnalyticsManager) {
        SharedPreferences storage = mContext.getSharedPreferences(mUsagePrefsName, Context.MODE_PRIVATE);
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "sendOrPersist SESSIONS");
        // Defaults to 0 when never synced, so the first call always takes the send branch.
        long lastSynched = storage.getLong(KEY_LAST_SYNCHED, 0);
        long now = System.currentTimeMillis();
        // load counts not yet read in this process before storage is cleared
        for (Motion motion : Motion.values()) {
            if (!mPersistedSessions.containsKey(motion.name())) {
                mPersistedSessions.put(motion.name(), loadPersistedCount(motion));
            }
        }
        // clear storage
        storage.edit().clear().apply();
        // check if it's been more than one day
        long diff = now - lastSynched;
        // Storage was just cleared, so each branch below writes back what should survive. One day
        // is 86,400,000 ms; for example, a diff of 3,600,000 (one hour) goes to the persist
        // branch.
        if( diff >= TimeUnit.DAYS.toMillis(1)) {
            for (Motion motion : Motion.values()) {
                // Send data to Google Analytics
                Integer number = mPersistedSessions.get(motion.name());
                // Zero counts send nothing.
                if(number != null && number > 0){
                    Event event = EventFactory
                            .createEvent(EventCategory.SESSIONS_ACCUMULATED,
                                    motion.name(), EventLabel.DAILY.name(), number);
                    genericGoogleAnalyticsManager.pushEvent(event, AnalyticsAccountType.LOGGER);
                    // Reset activity count
                    mPersistedSessions.put(motion.name(), 0);
                }
                // Clear storage
                storage.edit().putString(motion.name(), String.valueOf(0)).apply();
            }
            // Update last synched
            storage.edit().putLong(KEY_LAST_SYNCHED, now).apply();
        } else if(diff >= 0) { // Should persist
            // store all sessions in-memory
            for (Motion motion : Motion.values()) {
                // Zero counts are not written, because loadPersistedCount reads a missing entry as
                // 0.
                Integer number = mPersistedSessions.get(motion.name());
                if(number != null && number > 0){
                    storage.edit().putString(motion.name(), String.valueOf(number)).apply();
                }
            }
            // keep the last synched time that was cleared above
            storage.edit().putLong(KEY_LAST_SYNCHED, lastSynched).apply();
        } else { // the clock has been set back, so restart from now
            // Only the timestamp is written back. Counts stay in memory, and the day restarts from
            // now.
            Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "Difference from last sync and now is negative");
            storage.edit().putLong(KEY_LAST_SYNCHED, now).apply();
        }
    }

    /**
     * Steps will accumulate until the next daily report.
     *
     * @param steps steps walked since last report
     */
    public synchronized void reportSteps(int steps) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "reportSteps -> " + steps + " to account " + AnalyticsAccountType.LOGGER.toString());
        Integer activityCount = mPersistedSessions.get(Motion.STEPPING.name());
        if (activityCount == null) {
            // The first use in this process picks up the count an earlier sendOrPersist left in
            // prefs.
            activityCount = loadPersistedCount(Motion.STEPPING);
        }
        activityCount += steps;
        mPersistedSessions.put(Motion.STEPPING.name(), activityCount);
    }

    /**
     * Increments the session count for the physical activity of the given session.
     *
     * @param mSession a previous session of physical activity
     */
    public synchronized void reportSession(Session mSession) {
        Motion activityTypeMotion = Motion.fromName(mSession.getPhysicalActivity().name());
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "reportSession -> " + mSession + " to account " + AnalyticsAccountType.LOGGER.toString());

        Integer activityCount = mPersistedSessions.get(activityTypeMotion.name());
        if (activityCount == null) {
            activityCount = loadPersistedCount(activityTypeMotion);
        }
        activityCount++;
        mPersistedSessions.put(activityTypeMotion.name(), activityCount);
    }

    /**
     * Counts are stored as strings. An unparsable value is logged and read as 0.
     */
    private int loadPersistedCount(Motion motion) {
        SharedPreferences storage = mContext.getSharedPreferences(mUsagePrefsName, Context.MODE_PRIVATE);
        String strNumber = storage.getString(motion.name(), String.valueOf(0));
        int number = 0;
        try {
            number = Integer.parseInt(strNumber);
        } catch (Throwable t){
            Logger.d(LogcatCategory.DEFAULT, "loadPersistedCount -> failed to parse : " + strNumber );
        }
        return number;
    }
}
