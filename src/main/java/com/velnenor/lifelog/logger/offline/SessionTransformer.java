package com.velnenor.lifelog.logger.offline;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.velnenor.lifelog.activityengine.engine.location.LocationContent;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.engine.model.SessionLocationResult;
import com.velnenor.lifelog.activityengine.engine.model.content.BodyMetricsContent;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.provider.OfflineProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Transforms sleep and physical activity sessions into content values and updates the provider.
 */
public class SessionTransformer {

    private static final String DISTANCE_UNIT_METER = " m";

    /** A list of sleep and physical activity sessions captured with the phone*/
    public static final List<SessionHolder> sPhoneSessionList = new CopyOnWriteArrayList<>();

    /** A list of sleep and physical activity sessions captured with the band*/
    public static final List<SessionHolder> sBandSessionList = new CopyOnWriteArrayList<>();

    /** A list of -all- sleep and physical activity session updates captured with either the
    phone or band*/
    private final List<SessionHolder> mSessionList = new CopyOnWriteArrayList<>();

    private final Processor[] mProcessors;
    private List<SessionHolder> mRemoveList = new ArrayList<>();
    private boolean mIsband = false;

    private SessionTransformer(Processor... processors) {
        mProcessors = processors;
    }

    public SessionTransformer() {
        this(new MergeProcessor());
    }

    /**
     * Records the session in the shared static list for its source, phone or band. mIsband
     * remembers which source the latest session came from, and the merge step below depends on
     * that. The lists are static, so every instance adds to and reads from the same history.
     */
    public void process(Context context, Session session) {
        SessionHolder sessionWrapper = new SessionHolder(session);
        if (!session.isSmartBandSession()) {
            sPhoneSessionList.add(sessionWrapper);
            mIsband = false;
        } else {
            sBandSessionList.add(sessionWrapper);
            mIsband = true;
        }
        Processor[] processors = this.mProcessors;
        int length = processors.length;
        // The phone list always goes through the processors, even when the new session came from
        // the band.
        for (int i = 0; i < length; ++i) {
            Processor p = processors[i];
            p.process(sPhoneSessionList);
        }

        // The band list is processed and merged only once it holds at least one session.
        if (sBandSessionList.size() > 0) {

            processors = this.mProcessors;
            length = processors.length;
            for (int i = 0; i < length; ++i) {
                Processor p = processors[i];
                p.process(sBandSessionList);
            }

            /**merging band and phone sessions*/
            if (mIsband) {
                // The newest band session wins. A phone session is marked removed when its start
                // falls inside [startBand, endBand] or its end falls inside (startBand, endBand].
                // Only the start or end position is checked, so a phone session that starts before
                // and ends after the band session does not match.
                int last = sBandSessionList.size() - 1;
                SessionHolder lastHolder = sBandSessionList.get(last);
                Session lastSession = lastHolder.getSession();
                long startBand = lastSession.getStartTime();
                long endBand = lastSession.getEndTime();

                for (SessionHolder holder: sPhoneSessionList) {
                    Session s = holder.getSession();
                    long phoneStart = s.getStartTime();
                    long phoneEnd = s.getEndTime();
                    if ((phoneStart >= startBand && phoneStart <= endBand) ||
                            (phoneEnd > startBand && phoneEnd <= endBand)) {
                        holder.setIsRemoved();
                        this.mRemoveList.add(holder);
                    }
                }

            } else {

                // The newest phone session gives way to the band. It is marked removed when its
                // start or end falls inside any band session. If it overlaps several band
                // sessions, it is added to mRemoveList once for each overlap.
                int last = sPhoneSessionList.size() - 1;
                SessionHolder lastHolder = sPhoneSessionList.get(last);
                Session lastSession = lastHolder.getSession();
                long startPhone = lastSession.getStartTime();
                long endPhone = lastSession.getEndTime();

                for (SessionHolder holder: sBandSessionList) {
                    Session s = holder.getSession();
                    long bandStart = s.getStartTime();
                    long bandEnd = s.getEndTime();
                    if ((startPhone >= bandStart && startPhone <= bandEnd) ||
                            (endPhone > bandStart && endPhone <= bandEnd)) {
                        lastHolder.setIsRemoved();
                        this.mRemoveList.add(lastHolder);
                    }
                }
            }
        }

        // Band sessions come before phone sessions, so band rows are written first. The list only
        // exists for the duration of this call and is cleared afterwards.
        this.mSessionList.addAll(sBandSessionList);
        this.mSessionList.addAll(sPhoneSessionList);
        updateProvider(context);
        mSessionList.clear();
    }

    /**
     * Communicates with the provider and performs changes to the data according to
     * specific actions specified for the {@link SessionHolder}
     * objects in mSessionList.
     *
     * @param ctx the context
     */
    private void updateProvider(Context ctx) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        List<SessionHolder> removeList = new ArrayList<SessionHolder>();

        // A session that carries body metrics is written only to the heart rate or stress table,
        // never to the sleep or physical activity tables.
        for (SessionHolder sessionHolder: mSessionList) {
            if (sessionHolder.getSession().getBodyMetricContentList().size() > 0) {
                List<BodyMetricsContent> bodyMetricsContentList =
                        sessionHolder.getSession().getBodyMetricContentList();
                if (sessionHolder.isNew() || sessionHolder.isUpdated()) {
                    for (BodyMetricsContent bodyMetricsContent: bodyMetricsContentList) {
                        // Any metric type other than HEART_RATE is stored as stress data.
                        if (bodyMetricsContent.getType() == BodyMetricsContent
                                .BodyMetricDataType.HEART_RATE) {
                            this.performBodyMetricsInsert(
                                    operations, sessionHolder.getSession(),
                                    OfflineProvider.URI_HEARTRATE_DATA, ctx, bodyMetricsContent);
                        } else {
                            this.performBodyMetricsInsert(
                                    operations, sessionHolder.getSession(),
                                    OfflineProvider.URI_STRESS_DATA, ctx, bodyMetricsContent);
                        }
                    }
                }
            } else {
                /** checks if the session is a Sleep activity*/
                if (ActivityType.SLEEP == sessionHolder.getSession().getPhysicalActivity()) {
                    this.updateActivityValues(operations, removeList, sessionHolder,
                            OfflineProvider.URI_SLEEP_DATA, ctx);
                } else {
                    this.updateActivityValues(operations, removeList, sessionHolder,
                            OfflineProvider.URI_PHYSICAL_DATA, ctx);
                }
            }
            // Flags are cleared after each session is handled, so a later call does not repeat the
            // same delete, update or insert.
            sessionHolder.clearFlags();
        }
        Logger.d(LogcatCategory.OFFLINE, "Running " + operations.size()  + " operations on " +
                "the offline provider");

        for (SessionHolder sessionHolder : removeList) {
            this.mSessionList.remove(sessionHolder);
        }
        // Only the phone list is pruned, because only phone sessions are ever marked removed by
        // the merge in process().
        for (SessionHolder sessionHolder: mRemoveList) {
            sPhoneSessionList.remove(sessionHolder);
        }
    }

    /**
     * Performs an action to update activity data to provider depending on state of the activity
     * which involves removing, updating, adding activity.
     *
     * @param operations a list of database operations
     * @param removeList a list of all activities that should be removed
     * @param sessionHolder the activity sessionHolder
     * @param uri the offline provider uri
     * @param ctx the context
     */
    private void updateActivityValues(ArrayList<ContentProviderOperation> operations,
                                      List<SessionHolder> removeList,
                                      SessionHolder sessionHolder, Uri uri, Context ctx) {
        /** activity already exists and its state changed to removed*/
        if (sessionHolder.isRemoved()) {
            // Rows are matched by server_id, which holds the session UUID string written by
            // addSleepValues or addPhysicalActivityValues.
            operations.add(ContentProviderOperation.newDelete(uri).withSelection(
                    "server_id=?",
                    new String[] {sessionHolder.getSession().getUUID().toString()}).build());
            this.performBatchOperation(operations, ctx);
            removeList.add(sessionHolder);
            Logger.d(LogcatCategory.OFFLINE, "Removing " +
                    sessionHolder.getSession().getUUID().toString());
            /** existing activity has new activity data, update existing
             activity with new data in provider*/
        } else if (sessionHolder.isUpdated()) {
            ContentValues values = this.getActivityValuesFromSession(
                    sessionHolder.getSession());
            operations.add(ContentProviderOperation.newUpdate(uri)
                    .withSelection(
                            "server_id=?",
                            new String[] {sessionHolder.getSession().getUUID().toString()})
                    .withValues(values)
                    .build());
            this.performBatchOperation(operations, ctx);
            Logger.d(LogcatCategory.OFFLINE, "Updating "
                    + sessionHolder.getSession().getUUID().toString());
            /** activity is new*/
        } else if (sessionHolder.isNew()) {
            ContentValues values = this.getActivityValuesFromSession(
                    sessionHolder.getSession());
            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValues(values).build());
            this.performBatchOperation(operations, ctx);
            Logger.d(LogcatCategory.OFFLINE, "Adding " + sessionHolder.getSession()
                    .getUUID().toString());
        }
    }

    private void performBodyMetricsInsert(ArrayList<ContentProviderOperation> operations,
                                          Session session, Uri uri, Context ctx,
                                          BodyMetricsContent bodyMetricsContent) {
        ContentValues values = this.getBodyMetricsValuesFromSession(session, bodyMetricsContent);
        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        this.performBatchOperation(operations, ctx);
        Logger.d(LogcatCategory.OFFLINE, "Adding " + session.getUUID().toString());
    }

    private ContentValues getActivityValuesFromSession(Session session) {
        ContentValues values = new ContentValues();

        if (ActivityType.SLEEP == session.getPhysicalActivity()) {
            this.addSleepValues(session, values);
        } else {
            this.addPhysicalActivityValues(session, values);
        }
        return values;
    }

    private ContentValues getBodyMetricsValuesFromSession(
            Session session, BodyMetricsContent bodyMetricsContent) {
        ContentValues values = new ContentValues();

        if (bodyMetricsContent.getType() == BodyMetricsContent.BodyMetricDataType.HEART_RATE) {
            this.addHeartRateValues(session, values, bodyMetricsContent);
        } else {
            this.addStressValues(session, values, bodyMetricsContent);
        }
        return values;
    }

    /**
     * Extracts information from session into ContentValues to insert into provider.
     *
     * @param session with sleep data
     * @param values sleep data to put into provider
     */
    private void addSleepValues(Session session, ContentValues values) {
        values.put("server_id", session.getUUID().toString());
        values.put("start_time", session.getStartTime());
        values.put("end_time", session.getEndTime());
        values.put("sleep_state", this.getMinuteBasedSleep(session));
    }

    /**
     * Extracts information from session into ContentValues to insert into provider.
     *
     * @param session with physical activity data
     * @param values physical activity data to put into provider
     */
    private void addPhysicalActivityValues(Session session, ContentValues values) {
        values.put("server_id", session.getUUID().toString());
        values.put("start_time", session.getStartTime());
        values.put("end_time", session.getEndTime());
        values.put("activity_type",
                session.getPhysicalActivity().getActivityType());

        // Bicycle and transportation sessions get no step_count column.
        if (session.getPhysicalActivity() != ActivityType.BICYCLE
                && session.getPhysicalActivity() != ActivityType.TRANSPORTATION) {
            values.put("step_count", this.getMinuteBasedSteps(session));
        }
        values.put("aee", this.getMinuteBasedAee(session));

        SessionLocationResult sessionLocationResult =  session.getSessionLocationResult();
        float distance = sessionLocationResult.getDistance();

        // Distance columns are written only when the distance is positive. The total is stored as
        // text; for example, 120.0 becomes "120.0 m".
        if (distance > 0.0f) {
            values.put("distance", distance + DISTANCE_UNIT_METER);
            values.put("detailed_distance", this.getMinuteBasedDistance(
                    sessionLocationResult));
        }
        // The locations column is always written. It holds an empty string when the session has no
        // locations.
        values.put("locations", createLocationJson(session));
    }

    private void addHeartRateValues(Session session, ContentValues values,
                                    BodyMetricsContent bodyMetricsContent) {
        // Every metric of a session uses the session start time, so several metrics from one
        // session share the same timestamp.
        values.put("timestamp", session.getStartTime());
        values.put("bpm", bodyMetricsContent.getValue());
    }

    private void addStressValues(Session session, ContentValues values,
                                 BodyMetricsContent bodyMetricsContent) {
        values.put("timestamp", session.getStartTime());
        values.put("value", bodyMetricsContent.getValue());
    }

    private void performBatchOperation(ArrayList<ContentProviderOperation> operations,
                                       Context ctx) {
        // An empty batch is not sent. A failed batch is only logged and not rethrown, so the
        // remaining sessions are still processed.
        if (!operations.isEmpty()) {
            try {
                // This authority string must match the one the offline provider is registered
                // under.
                ctx.getContentResolver().applyBatch(
                        "com.velnenor.lifelog.logger.provider.offline", operations);
            } catch (OperationApplicationException | RemoteException e) {
                Logger.d(LogcatCategory.OFFLINE, "Batch problems: " + e);
            }
            // The list is shared by the whole update, so what was sent is dropped here; otherwise
            // the next batch would apply these operations again.
            operations.clear();
        }
    }

    /**
     * Retrieve this sessions states, generated per minute.
     *
     * @param session the session to fetch data from.
     * @return The states which are per minute.
     */
    private String getMinuteBasedSleep(Session session) {
        // The same sleep state is repeated once per started minute. For example, a duration of 150
        // gives ceil(2.5) = 3 entries.
        String state = String.valueOf(session.getSleepState());
        int minutes = (int) Math.ceil(session.getDuration() / 60f);

        String sleepStates = getMinuteBasedString(minutes, state, "");
        Logger.d(LogcatCategory.OFFLINE, "Sleep states: " + sleepStates);
        return sleepStates;
    }

    /**
     * Retrieve this sessions steps, generated per minute.
     *
     * @param session the session to fetch data from.
     * @return The steps which are per minute.
     */
    private String getMinuteBasedSteps(Session session) {
        int steps = session.getTotalNumberOfSteps();
        String minuteSteps = "";
        // A session with zero steps yields an empty string rather than a list.
        if (steps > 0) {
            int minutes = (int) Math.ceil(session.getDuration() / 60f);
            // This uses integer division, so any remainder is dropped. For example, 100 steps over
            // 3 minutes gives "33" per minute, which adds up to 99.
            String stepPerMinute = String.valueOf((steps / minutes));
            minuteSteps = getMinuteBasedString(minutes, stepPerMinute, "");
        }
        Logger.d(LogcatCategory.OFFLINE, "Steps: " + minuteSteps);
        return minuteSteps;
    }

    /**
     * Retrieve this sessions energy expenditure (AEE), generated per minute.
     *
     * @param session the session to fetch data from.
     * @return The AEE which are per minute.
     */
    private String getMinuteBasedAee(Session session) {
        float totalAee = CalorieCalculator.calculateAverageCaloriesPerMinute(session, 70);
        String minuteAee = "";
        // A non-positive AEE total yields an empty string. Otherwise the total is split evenly as
        // a float across the started minutes.
        if (totalAee > 0.0f) {
            int minutes = (int) Math.ceil(session.getDuration() / 60f);
            String aeePerMinute = String.valueOf(totalAee / minutes);
            minuteAee = getMinuteBasedString(minutes, aeePerMinute, "");
        }
        Logger.d(LogcatCategory.OFFLINE, "Aee: " + minuteAee);
        return minuteAee;
    }

    /**
     * Retrieve this sessions traveled distance, generated per minute.
     *
     * @param sessionLocationResult with location gps data
     * @return The distance which are per minute.
     */
    private String getMinuteBasedDistance(SessionLocationResult sessionLocationResult) {
        float totalDistance = sessionLocationResult.getDistance();

        String minuteDistance = "";
        if (totalDistance > 0.0f) {
            // The minute count comes from the location result's own duration, not the session's
            // duration.
            int minutes = (int) Math.ceil(sessionLocationResult.getDuration() / 60f);

            String distancePerMinute = String.valueOf((totalDistance / minutes));

            // For example, 120.0 over 3 minutes gives "[40.0 m,40.0 m,40.0 m]".
            minuteDistance = getMinuteBasedString(minutes, distancePerMinute, "m");
        }
        Logger.d(LogcatCategory.OFFLINE, "Detailed distance: " + minuteDistance);
        return minuteDistance;
    }

    /**
     * Repeats value once per minute in the form "[value unit,value unit]". A space always follows
     * the value, even when unit is empty. For example, 3 minutes of "12" with no unit gives "[12
     * ,12 ,12 ]".
     */
    private String getMinuteBasedString(int minutes, String value, String unit) {
        StringBuilder b = new StringBuilder();
        b.append("[");
        for (int i = 0; i < minutes; i++) {
            b.append(value).append(" ").append(unit).append(",");
        }
        String result = b.toString();
        // Drops the trailing comma left by the loop.
        result = result.substring(0, result.length() - 1);
        result += "]";
        return result;
    }

    private static String createLocationJson(Session session) {
        String result;
        List<LocationContent> locationList = session.getLocationContentList();

        if (!locationList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (LocationContent locationContent : locationList) {
                // A location that fails to convert is logged and skipped, and the remaining
                // locations are still written.
                try {
                    jsonArray.put(locationContent.toJSONObject());
                } catch (JSONException e) {
                    Logger.d(LogcatCategory.OFFLINE,
                            "Exception when parsing locations", e);
                }
            }
            result = jsonArray.toString();
        } else {
            result = "";
        }
        return result;
    }

}
