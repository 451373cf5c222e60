/*
 * Builds the sorted list of sessions for the location screen from two sources: physical activity
 * records read through the sync data handler, and merged location visits. Each activity record
 * becomes a session carrying steps, calories, distance, pace, the locations it contains and
 * heart-rate stats. Consecutive records of the same type with a gap of at most two minutes are
 * folded into one session. Each location visit becomes a STILL session running from its first to
 * its last timestamp. Sessions without locations are dropped and the rest are sorted.
 */
package com.velnenor.lifelog.ui.location;

import android.content.Context;
import android.util.Pair;

import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.HeartRateStats;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.utils.PaceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionUtil {

    private static final boolean USE_MOCK_SESSIONS = false;

    private static final long TIME_LIMIT_FOR_MERGING_ACTIVITIES_MILLIS =
            TimeUnit.MINUTES.toMillis(2);

    /**
     * Returns 0 only when start and end times both match. Example: starts 100 and 100 with ends
     * 500 and 400 returns 1, so the shorter session sorts first.
     */
    private static final Comparator<Session> sessionComparator = new Comparator<Session>() {
        @Override
        public int compare(Session lhs, Session rhs) {
            // order by start time, then by end time
            int retval = 1;
            if(lhs.getStartTime() <= rhs.getStartTime()) {
                if(lhs.getStartTime() < rhs.getStartTime())
                    retval = -1;
                else if(lhs.getEndTime() <= rhs.getEndTime())
                    retval = lhs.getEndTime() < rhs.getEndTime() ? -1 : 0;
            }
            return retval;
        }
    };

    public static List<Session> getAllLocationSessions(Context context,
            List<MoveLocation> locationList, List<LocationData> mergedLocations,
            long from, long to) {

        List<Session> sessions = new ArrayList<>();
        SyncDataHandler lifelogDataHandler = ContentHandlerFactory.getSyncDataHandler(context);

        List<PhysicalData> activitySession = new ArrayList<>();
        for (ActivityDataHolder<PhysicalData> holder : lifelogDataHandler
                .getPhysicalData(from, to, null)) {
            activitySession.add(holder.getActivityData());
        }
        // previousSession holds the session being built; it is added to the result only when a
        // non-mergeable successor arrives, or after the loop ends.
        Session previousSession = null;
        Session currentSession;

        for (PhysicalData physicalData : activitySession) {
            // Records starting before from are ignored, so a session already running at the window
            // start is not shown.
            if (physicalData.getStartTime() >= from) {
                currentSession = parseSession(physicalData, context, locationList);
                if (currentSession != null
                        // skip sessions without any locations
                        && !currentSession.getLocationList().isEmpty()) {
                    if (previousSession == null) {
                        previousSession = currentSession;
                    } else if (shouldMergeItems(previousSession, currentSession)) {
                        merge(previousSession, currentSession, context, locationList);
                    } else {
                        sessions.add(previousSession);
                        previousSession = currentSession;
                    }
                }
            }
        }
        if (previousSession != null) {
            sessions.add(previousSession);
        }

        for (LocationData locationData : mergedLocations) {

            List<Pair<Long, Long>> timestamps = locationData.getTimestamps();
            int nOfTimestamps = timestamps.size();

            if (nOfTimestamps > 0) {
                // A visit with several timestamp pairs collapses into one span from the first
                // pair's start to the last pair's end, so any gaps between pairs fall inside the
                // session.
                Pair<Long, Long> timestamp =
                        new Pair<>(timestamps.get(0).first,
                                timestamps.get(timestamps.size() - 1).second);
                Session session = parseSession(locationData, timestamp);
                // Duration is in whole minutes, so visits shorter than 30 seconds round to 0 and
                // are dropped.
                if (session.getDuration() > 0) {
                    sessions.add(session);
                }
            }
        }

        List<Session> locationSessionList = new ArrayList<>();
        for (Session session : sessions) {
            if (!session.getLocationList().isEmpty()) {
                locationSessionList.add(session);
            }
        }

        Collections.sort(locationSessionList, sessionComparator);
        return locationSessionList;
    }

    private static Session parseSession(LocationData locationData, Pair<Long, Long> timestamp) {
        Session session = new Session(ActivityType.STILL, timestamp.first, timestamp.second);
        List<MoveLocation> locations = new ArrayList<>();
        // Writes the location type's location into the visit's own MoveLocation object before
        // adding that object to the session.
        locationData.getLocation().setLocation(locationData.getLocationType().getLocation());
        locations.add(locationData.getLocation());

        session.setLocationList(locations);
        session.setLocationType(locationData.getLocationType());
        // Example: 89,000 ms / 60,000 = 1.48, which rounds to 1 minute.
        session.setDuration(Math.round((float) (timestamp.second - timestamp.first) /
                TimeUnit.MINUTES.toMillis(1)));

        return session;
    }

    private static void merge(Session mergedSession, Session session, Context context,
            List<MoveLocation> locationList) {

        // The window widens to cover both sessions, but duration only adds the second session's
        // own minutes, so the gap between them is not counted. Example: 10:00–10:10 merged with
        // 10:11–10:15 spans 10:00–10:15 but has a duration of 14 minutes.
        addValuesToSession(mergedSession, session.getStartTime(),
                session.getEndTime(), session.getSteps(), session.getCalories(),
                session.getDistance(), session.getActivityDataList(),
                session.getDetailedDistance(), context, locationList);
    }

    private static Session parseSession(PhysicalData physicalData,
            Context context, List<MoveLocation> locationList) {

        Session session;

        // A null record yields null, which the caller skips.
        if (physicalData == null) {
            session = null;
        } else {
            long startTime = physicalData.getStartTime();
            long endTime = physicalData.getEndTime();
            session = new Session(ActivityType.getActivityType(physicalData), startTime, endTime);
            List<ActivityData> physicalDatas = new ArrayList<>();
            physicalDatas.add(physicalData);

            addValuesToSession(session, startTime, endTime, physicalData.getTotalStepCount(),
                    physicalData.getTotalAEECalories(), physicalData.getDistanceValueInMeters(),
                    physicalDatas, physicalData.getDetailedDistance(), context, locationList);
        }
        return session;
    }

    private static void addValuesToSession(Session session, long startTime, long endTime,
            int steps, float calories, float distance, List<ActivityData> activityDataList,
            String[] detailedDistance, Context context, List<MoveLocation> locationList) {

        // For a fresh session, start and end already equal the arguments, so min and max change
        // nothing; on a merge they widen the window.
        session.setStartTime(Math.min(session.getStartTime(), startTime));
        session.setEndTime(Math.max(session.getEndTime(), endTime));
        session.addSteps(steps);
        session.addCalories(calories);
        session.addDistance(distance);
        // Each record's duration is rounded on its own, e.g. 90,000 ms gives 2 minutes, so a
        // merged total can differ from rounding the summed time.
        session.addDuration(Math.round((float) (endTime - startTime) / 60000));
        session.addAllActivityData(activityDataList);
        session.addDetailedDistance(detailedDistance);
        // Pace, the location list and the heart-rate stats are recomputed from the accumulated
        // data and the full window on every call, not added incrementally.
        session.setPace(getPace(session.getDetailedDistance()));
        session.setLocationList(getLocations(session, locationList));
        // fetch hr data
        HeartRateStats hr = ContentHandlerFactory.getBodyMetricsHandler(context)
                .getHeartRateAvgMinMax(session.getStartTime(), session.getEndTime());
        session.setAverageHRValue(hr.getAverage());
        session.setHighestHRValue(hr.getMax());
        session.setLowestHRValue(hr.getMin());
    }

    private static float getPace(String[] detailedDistance) {
        float numberOfMinutes = 0;
        float distances = 0;
        try {
            // Skips the first and last entries. Each middle entry is parsed as a number once "m"
            // is removed, and each adds 60 to the time total. Example: {"a","100m","120 m","b"}
            // gives distance 220 and time 120. With two or fewer entries, both totals stay 0.
            for (int i = 1; i < detailedDistance.length - 1; i++) {
                distances += Float.parseFloat(detailedDistance[i].replace("m", "").trim());
                numberOfMinutes += 60;
            }
        } catch (NumberFormatException e) {
            // keep the values summed up so far
        }
        return PaceUtil.calculatePace(numberOfMinutes, distances);
    }

    private static List<MoveLocation> getLocations(Session session, List<MoveLocation> locationList) {
        List<MoveLocation> sessionLocationList = new ArrayList<>();
        for (MoveLocation location : locationList) {
            // Keeps only locations lying wholly inside the session window, bounds inclusive; a
            // location that straddles the start or end is left out.
            if (location.getStartTimeLong() >= session.getStartTime()
                    && location.getEndTimeLong() <= session.getEndTime()) {
                sessionLocationList.add(location);
            }
        }
        return sessionLocationList;
    }

    private static boolean shouldMergeItems(Session prevItem, Session nextItem) {

        if (!prevItem.getActivityType().equals(nextItem.getActivityType())) {
            return false;
        }

        // Overlapping sessions give a negative gap, so they always merge when their types match.
        // Example: an end at 10:00:00 and a next start at 10:02:00 give 120,000 ms, exactly the
        // limit, so they merge.
        long timeDelta = nextItem.getStartTime() - prevItem.getEndTime();
        return timeDelta <= TIME_LIMIT_FOR_MERGING_ACTIVITIES_MILLIS;
    }
}
