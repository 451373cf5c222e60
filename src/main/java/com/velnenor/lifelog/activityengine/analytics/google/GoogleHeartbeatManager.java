/*
 * Keeps heartbeat events in a map grouped by heartbeat name and pushes each one through
 * GoogleAnalyticsManager.pushEvent once its report interval has passed, then drops it.
 * addHeartbeatEvent stores an event unless an equal one is already in its group, then flushes that
 * group; upload flushes every group. Both methods lock the instance, so they never change the map
 * at the same time.
 */
package com.velnenor.lifelog.activityengine.analytics.google;

import com.velnenor.lifelog.activityengine.analytics.Heartbeat;
import com.velnenor.lifelog.activityengine.analytics.HeartbeatEvent;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible of managing and persisting heartbeat events
 */
class GoogleHeartbeatManager {

    /**
     * Each list holds only the events that were not yet due at the last flush of its group.
     */
    private final HashMap<String, List<HeartbeatEvent>> mPersistedEvents = new HashMap<>();

    /**
     * Only groups named by Heartbeat.values() are visited, and absent or empty lists are skipped.
     */
    public synchronized void upload(GoogleAnalyticsManager googleAnalyticsManager, AccountType accountType) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS,"upload for AccountType : " + accountType);
        for(Heartbeat heartbeat : Heartbeat.values()){
            List<HeartbeatEvent> eventList = mPersistedEvents.get(heartbeat.name());
            if (eventList != null && !eventList.isEmpty()) {
                List<HeartbeatEvent> filteredList = reportAndRemove(eventList, googleAnalyticsManager, accountType);
                mPersistedEvents.put(heartbeat.name(), filteredList);
            }
        }
    }

    synchronized void addHeartbeatEvent(HeartbeatEvent heartbeatEvent, GoogleAnalyticsManager googleAnalyticsManager, AccountType accountType) {
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS, "addHeartbeatEvent -> " + heartbeatEvent + " to account " + accountType.toString());
        List<HeartbeatEvent> persistedEvents = mPersistedEvents.get(heartbeatEvent.getHeartbeat().name());
        if (persistedEvents == null) {
            persistedEvents = new ArrayList<>();
        }
        // An event whose getEvent equals that of a stored one is dropped, so the stored one keeps
        // its reported time.
        boolean isNewEvent = true;
        for(HeartbeatEvent persistedEvent : persistedEvents){
            if (persistedEvent.getEvent().equals(heartbeatEvent.getEvent())){
                isNewEvent = false;
                break;
            }
        }
        if(isNewEvent){
            persistedEvents.add(heartbeatEvent);
        }

        // The group is flushed right away, so an event that is already due is pushed within this
        // call.
        List<HeartbeatEvent> filteredList = reportAndRemove(persistedEvents, googleAnalyticsManager, accountType);
        mPersistedEvents.put(heartbeatEvent.getHeartbeat().name(), filteredList);
    }

    private List<HeartbeatEvent> reportAndRemove(List<HeartbeatEvent> list, GoogleAnalyticsManager googleAnalyticsManager, AccountType accountType){
        List<HeartbeatEvent> temp = new ArrayList<>();
        Logger.d(LogcatCategory.GOOGLE_ANALYTICS,"reportAndRemove for AccountType : " + accountType);
        for (HeartbeatEvent pe : list){
            // For example, a 24 hour interval becomes 86,400,000 ms.
            long interval = TimeUnit.MILLISECONDS.convert(pe.getHeartbeat().getReportInterval(), TimeUnit.HOURS);
            // The test is strict, so an event whose age exactly equals the interval waits for the
            // next flush.
            if(System.currentTimeMillis() - pe.getReported() > interval){
                googleAnalyticsManager.pushEvent(pe.getEvent(), accountType);
            }else{
                temp.add(pe);
            }
        }
        return temp;
    }
}
