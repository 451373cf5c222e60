/*
 * Writes and reads the app's log content provider: activity sessions, band, wear and camera logs,
 * and bookmarks. Insert helpers build ContentValues, mostly through a log object's toContentValues
 * with a fresh random uuid and the stored user id, and send them to the log or sessions URI. Band
 * logs can be released for upload later through updatePendingLogs, which clears their pending flag
 * by mimetype. Session reads filter by time overlap and return the stored JSON, which
 * getStepContentFromSessionsInclusive turns into step entries. The static synchronized methods
 * share the class lock, so a bookmark insert and clearLogs never run at the same time.
 */
package com.velnenor.lifelog.logger.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.UsageEvent;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.application.extension.MediaContent;
import com.velnenor.lifelog.logger.application.extension.PhotoLog;
import com.velnenor.lifelog.logger.application.extension.VideoLog;
import com.velnenor.lifelog.logger.application.media.MediaContentFactory;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.smartwear.bodymetrics.BodyMetrics;
import com.velnenor.lifelog.logger.smartwear.bodymetrics.BodyMetricsDataItem;
import com.velnenor.lifelog.logger.smartwear.bodymetrics.BodyMetricsLog;
import com.velnenor.lifelog.logger.smartwear.locations.SwrLocationLog;
import com.velnenor.lifelog.logger.smartwear.bookmark.AttachableBookmark;
import com.velnenor.lifelog.logger.smartwear.bookmark.BookmarkAttachmentLog;
import com.velnenor.lifelog.logger.smartwear.bookmark.BookmarkLog;
import com.velnenor.lifelog.logger.smartwear.bookmark.SmartWearBookmark;
import com.velnenor.lifelog.logger.smartwear.swr10.Swr10Activity;
import com.velnenor.lifelog.logger.smartwear.swr10.Swr10ActivityLog;
import com.velnenor.lifelog.logger.smartwear.swr10.Swr10StepLog;
import com.velnenor.lifelog.logger.smartwear.swr30.AelLog;
import com.velnenor.lifelog.logger.smartwear.swr30.Swr30Activity;
import com.velnenor.lifelog.logger.smartwear.swr30.Swr30ActivityLog;
import com.velnenor.lifelog.logger.smartwear.swr30.Swr30StepLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class with methods for storing and retrieving data to/from the {@link LogContract}.
 */
public class LogHandler {

    /**
     * Every non-session log goes through this helper to the log table URI; the returned row Uri is
     * discarded, so callers cannot tell whether the insert succeeded.
     */
    private static void insert(Context context, ContentValues values) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(LogContract.Log.CONTENT_URI, values);
    }

    /**
     * Same as insert, but targets the sessions URI, whose rows are read back by
     * getSessionInclusive.
     */
    private static void insertInSession(Context context, ContentValues values) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(LogContract.Log.CONTENT_URI_SESSIONS, values);
    }

    /**
     * Stores a finished session as JSON plus its source info and time bounds; sessions of the
     * IGNORED type, or with empty JSON or source info, are only reported to analytics and never
     * written.
     */
    public static void insertSessionInLog(Context context, Session session) {
        if (session.getPhysicalActivity() != ActivityType.IGNORED) {
            Logger.d(LogcatCategory.SESSION, "Inserting session : " + session);
            ContentValues sessionValues = new ContentValues();
            String sessionJson = session.toJSON();
            String sourceInfoString = session.getSourceInfoString();
            if (!TextUtils.isEmpty(sessionJson) && !TextUtils.isEmpty(sourceInfoString)) {
                try {
                    // A source info string that does not parse, or that lacks "type" or "name",
                    // throws here, skipping only the usage event; the catch below lets the insert
                    // go ahead.
                    JSONObject sourceInfoJson = new JSONObject(sourceInfoString);
                    if (sourceInfoJson.getString("type").equals(SourceInfo.Type.SMART_BAND
                            .getName())) {
                        // For a smart band source, the band's name in upper case (US locale, so
                        // results do not depend on the device language) becomes the data source of
                        // the usage event.
                        UsageEvent usageEvent = EventFactory.createDataSourceUsageEvent(
                                sourceInfoJson.getString("name").toUpperCase(Locale.US),
                                EventFactory.DataSourceType.SMARTBAND, EventFactory.Manufacturer.SONY);
                        // The same event is both reported and produced as a shared event through
                        // the logger analytics manager.
                        GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER)
                                .reportUsageEvent(usageEvent);
                        GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER)
                                .produceSharedUsageEvent(usageEvent);
                    }
                } catch (JSONException e) {
                    Logger.e("Failed to parse source info");
                }
                // These steps sit after the try block, so the row is stored even when the source
                // info failed to parse.
                sessionValues.put("json", sessionJson);
                sessionValues.put("source_info"
                        , sourceInfoString);
                sessionValues.put("uuid", session.getUUID().toString());
                // The start and end columns are what the overlap query in getSessionInclusive
                // filters on.
                sessionValues.put("start_time", session.getStartTime());
                sessionValues.put("end_time", session.getEndTime());
                insertInSession(context, sessionValues);
            } else {
                Logger.toAnalytics("Insert session failed : "
                        + sessionJson + " " + sourceInfoString);
            }

        } else {
            Logger.toAnalytics("Session was of type Ignore and should not be inserted "
                    + session.toString());
        }
    }

    /**
     * Stores a session that arrives from a wear device already serialized; unlike
     * insertSessionInLog, it writes no start_time or end_time, so these rows have no time bounds
     * for getSessionInclusive to match on.
     */
    public static void insertWearSessionInLog(Context context, String sessionJson, String userId,
            String sourceInfoString) {
        Logger.d(LogcatCategory.SESSION, "inserting wear session : " + sessionJson);
        ContentValues sessionValues = new ContentValues();

        if (!TextUtils.isEmpty(sessionJson) && !TextUtils.isEmpty(sourceInfoString)) {
            // The wear data source name is fixed rather than taken from the source info, which is
            // never parsed here.
            UsageEvent usageEvent = EventFactory.createDataSourceUsageEvent("smartwatch3".toUpperCase(
                            Locale.US),
                    EventFactory.DataSourceType.WEAR, EventFactory.Manufacturer.SONY);

            GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER)
                    .reportUsageEvent(usageEvent);
            GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.LOGGER)
                    .produceSharedUsageEvent(usageEvent);
            sessionValues.put("json", sessionJson);
            sessionValues.put("source_info"
                    , sourceInfoString);
            // The uuid column receives the userId argument as passed.
            sessionValues.put("uuid", userId);


            insertInSession(context, sessionValues);
        } else {
            Logger.toAnalytics("Insert session failed : " + sessionJson + " + " + sourceInfoString);
        }
    }

    /**
     * Returns the JSON of each session that overlaps the range [startTime, endTime]; each bound is
     * supplied three times because the selection uses each one three times.
     */
    public static List<String> getSessionInclusive(
            Context context,
            long startTime,
            long endTime) {

        ContentResolver contentResolver = context.getContentResolver();
        String startTimeString = String.valueOf(startTime);
        String endTimeString = String.valueOf(endTime);
        String[] args = {
                startTimeString, endTimeString,
                startTimeString, endTimeString,
                startTimeString, endTimeString};
        List<String> sessions = new ArrayList<>();
        // AND binds tighter than OR, so a row matches if it spans the whole range, or starts
        // inside it, or ends inside it. Example: range 100–200 matches a session 50–300 (spans
        // it), 150–400 (starts inside) and 20–120 (ends inside), but not 210–250.
        try (Cursor cursor = contentResolver.query(
                LogContract.Log.CONTENT_URI_SESSIONS,
                null,
                "start_time <=? AND "
                        + "end_time >=? OR "
                        + "start_time BETWEEN ? AND ? OR "
                        + "end_time BETWEEN ? AND ?",
                args,
                null
        )) {
            // A null cursor from the resolver yields an empty list rather than an exception;
            // try-with-resources closes the cursor.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int jsonIndex = cursor.getColumnIndex("json");
                    sessions.add(cursor.getString(jsonIndex));
                }
            }
        }
        return sessions;
    }

    /**
     * Collects every step entry from all sessions that overlap the range, in cursor order.
     */
    public static List<StepContent> getStepContentFromSessionsInclusive(
            Context context, long startTime, long endTime) {
        List<String> sessions = LogHandler.getSessionInclusive(context, startTime, endTime);
        List<StepContent> stepContents = new ArrayList<>();

        for (String sessionJson : sessions) {
            JSONArray stepContentsJsonArray
                    = Session.getStepContentFromSessionJson(sessionJson);
            // Sessions whose JSON gives no step array contribute nothing.
            if (stepContentsJsonArray == null) {
                continue;
            }

            for (int i = 0, len = stepContentsJsonArray.length(); i < len; i++) {
                try {
                    StepContent stepContent = StepContent.fromJSONObject(
                            stepContentsJsonArray.getJSONObject(i));
                    stepContents.add(stepContent);
                } catch (JSONException exception) {
                    // Malformed step entries are skipped.
                }
            }
        }

        return stepContents;
    }

    /**
     * Static synchronized, so it takes the class lock shared with clearLogs; the SmartWearBookmark
     * overload reaches this lock through its call to this method.
     */
    public static synchronized void insertBookmarkLog(Context context, BookmarkLog bookmarkLog) {
        // The bookmark creation event goes to the client analytics account before the row is
        // written, so it is sent even if the insert later fails.
        Event bookmarkEvent = EventFactory.createEvent(EventCategory.BOOKMARK, EventAction.CREATE, EventFactory.DataSourceType.SMARTBAND.name());
        GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.CLIENT).pushEvent(bookmarkEvent);
        ContentValues bookmarkValues = bookmarkLog.toContentValues();
        insert(context, bookmarkValues);
    }

    /**
     * Stores a bookmark set on a band as a bookmark log of the signed-in user.
     */
    public static void insertBookmarkLog(Context context, SmartWearBookmark bookmark) {
        String userId = AuthenticationStore.loadUserId(context);
        insertBookmarkLog(context, new BookmarkLog(generateUuid(), userId, bookmark));
    }

    /**
     * Stores a band's bookmark and, when it has one, the log of its attached file, in one
     * bulk insert.
     */
    public static void bulkInsertBookmarkAndAttachment(Context context,
            AttachableBookmark bookmark) {
        String userId = AuthenticationStore.loadUserId(context);
        List<ContentValues> values = new ArrayList<>();
        // The bookmark and its attachment log each get their own uuid.
        values.add(new BookmarkLog(generateUuid(), userId, bookmark).toContentValues());
        if (bookmark.hasAttachment()) {
            values.add(new BookmarkAttachmentLog(generateUuid(), userId, bookmark)
                    .toContentValues());
        }
        // One bulkInsert call sends both rows to the provider at once instead of two separate
        // inserts.
        context.getContentResolver().bulkInsert(LogContract.Log.CONTENT_URI,
                values.toArray(new ContentValues[values.size()]));
    }

    public static void insertSwr10ActivityLog(Context context, Swr10ActivityLog log) {
        insert(context, log.toContentValues());
    }

    public static void insertSwr10ActivityLog(Context context, DeviceInfo deviceInfo,
            long timestamp, Swr10Activity activity) {
        // The new activity log gets a fresh uuid; callers that need the paired step log pass the
        // same uuid to insertSwr10StepLog.
        String userId = AuthenticationStore.loadUserId(context);
        insertSwr10ActivityLog(context,
                new Swr10ActivityLog(generateUuid(), userId, deviceInfo, timestamp, activity));
    }

    /**
     * Stores the step log paired with an SWR10 activity log (the same uuid).
     */
    public static void insertSwr10StepLog(Context context, DeviceInfo deviceInfo, long timestamp,
            int duration, int numOfSteps, String uuid) {
        // Unlike the other inserts, the uuid is not generated here but comes from the caller, so
        // the step and activity logs can share it.
        String userId = AuthenticationStore.loadUserId(context);
        insert(context, new Swr10StepLog(uuid, userId, deviceInfo, timestamp, duration,
                numOfSteps).toContentValues());
    }

    /**
     * Rewrites the stored SWR10 activity log with the same uuid.
     */
    public static void updateSwr10ActivityLog(Context context, Swr10ActivityLog log) {
        // Because the paired step log shares this uuid, the mimetype condition limits the rewrite
        // to the activity row.
        context.getContentResolver().update(LogContract.Log.CONTENT_URI, log.toContentValues(),
                "uuid=? AND mimetype=?",
                new String[] {log.getUuid(), Swr10ActivityLog.CONTENT_ITEM_TYPE});
    }

    /**
     * Sets the duration and step count of the band's SWR10 step log at this timestamp.
     */
    public static void updateSwr10StepLog(Context context, DeviceInfo deviceInfo, long timestamp,
            int duration, int numOfSteps) {
        // Only the duration (data3) and step count (data4) change; the row is found by band
        // identity in data1 and the exact time, and if no row matches, nothing is written.
        ContentValues values = new ContentValues();
        values.put("data3", duration);
        values.put("data4", numOfSteps);
        context.getContentResolver().update(LogContract.Log.CONTENT_URI, values,
                "mimetype=? AND data1=? AND time=?",
                new String[] {Swr10StepLog.CONTENT_ITEM_TYPE, deviceInfo.getIdentity(),
                        String.valueOf(timestamp)});
    }

    /**
     * Releases the pending SWR10 activity and step logs for upload.
     */
    public static void updatePendingSwr10Logs(Context context) {
        // Null column and value mean no filter beyond the pending flag and the two mimetypes.
        updatePendingLogs(context, null, null,
                Swr10ActivityLog.CONTENT_ITEM_TYPE, Swr10StepLog.CONTENT_ITEM_TYPE);
    }

    /**
     * Stores a band's activity and returns the uuid of its log.
     */
    public static String insertSwr30ActivityLog(Context context, DeviceInfo deviceInfo,
            Timestamp timestamp, Swr30Activity activity) {
        // The uuid is returned so the caller can store the matching step log under it with
        // insertSwr30StepLog.
        String uuid = generateUuid();
        String userId = AuthenticationStore.loadUserId(context);
        insert(context, new Swr30ActivityLog(uuid, userId, deviceInfo, timestamp, activity)
                .toContentValues());
        return uuid;
    }

    /**
     * Stores the step log of a band's activity, under the activity log's uuid.
     */
    public static void insertSwr30StepLog(Context context, DeviceInfo deviceInfo,
            Timestamp timestamp, int numOfSteps, String activityUuid) {
        String userId = AuthenticationStore.loadUserId(context);
        insert(context, new Swr30StepLog(activityUuid, userId, deviceInfo, timestamp, numOfSteps)
                .toContentValues());
    }

    /**
     * Releases the pending activity and step logs of one product for upload.
     */
    public static void updatePendingSwr30Logs(Context context, String productName) {
        // data4 must hold the product name in these rows; only logs of that product are released.
        updatePendingLogs(context, "data4", productName,
                Swr30ActivityLog.CONTENT_ITEM_TYPE, Swr30StepLog.CONTENT_ITEM_TYPE);
    }

    /**
     * Stores an activity the band derived itself: the columns of an SWR30 activity log, under
     * the AEL mimetype.
     */
    public static void insertAelLog(Context context, DeviceInfo deviceInfo, Timestamp timestamp,
            Swr30Activity activity) {
        String userId = AuthenticationStore.loadUserId(context);
        // The activity log object is used only to produce its columns; the mimetype is replaced
        // afterwards so the row is stored as an AEL log.
        ContentValues values = new Swr30ActivityLog(generateUuid(), userId, deviceInfo, timestamp,
                activity).toContentValues();
        values.put("mimetype", AelLog.CONTENT_ITEM_TYPE);
        insert(context, values);
    }

    /**
     * Releases the pending AEL logs for upload.
     */
    public static void updatePendingAelLogs(Context context) {
        updatePendingLogs(context, null, null, AelLog.CONTENT_ITEM_TYPE);
    }

    public static void insertSwrLocationLog(Context context, DeviceInfo deviceInfo,
            Timestamp timestamp, Location location) {
        String userId = AuthenticationStore.loadUserId(context);
        insert(context, new SwrLocationLog(generateUuid(), userId, deviceInfo, timestamp,
                location).toContentValues());
    }

    /**
     * Releases the pending band location logs for upload.
     */
    public static void updatePendingSwrLocationLogs(Context context) {
        updatePendingLogs(context, null, null, SwrLocationLog.CONTENT_ITEM_TYPE);
    }

    public static void insertBodyMetricsLog(Context context, BodyMetricsLog log) {
        insert(context, log.toContentValues());
    }

    /**
     * Stores a band's body metric, read as a raw row, as a body metrics log.
     */
    public static void insertBodyMetricsLog(Context context, BodyMetrics bodyMetrics) {
        ContentValues values = new ContentValues();
        // The raw metric fields are copied into a ContentValues under these keys, which
        // BodyMetricsDataItem reads.
        values.put("time", bodyMetrics.getTime());
        values.put("type", bodyMetrics.getType());
        values.put("value", bodyMetrics.getValue());
        values.put("identity", bodyMetrics.getDeviceInfo().getIdentity());
        values.put("product_name", bodyMetrics.getDeviceInfo().getProductName());
        String userId = AuthenticationStore.loadUserId(context);
        insertBodyMetricsLog(context,
                new BodyMetricsLog(generateUuid(), userId, new BodyMetricsDataItem(values)));
    }

    /**
     * Releases the pending body metrics logs for upload.
     */
    public static void updatePendingBodyMetricsLogs(Context context) {
        updatePendingLogs(context, null, null, BodyMetricsLog.CONTENT_ITEM_TYPE);
    }

    /**
     * Marks the pending logs of these mimetypes (and, when a column is given, with this value in
     * it) as no longer pending, so that the uploader takes them.
     */
    private static void updatePendingLogs(Context context, String column, String value,
            String... mimetypes) {
        // Example: mimetypes A and B with column data4 and value P give "is_pending=? AND mimetype
        // IN (?,?) AND data4=?" with arguments [PENDING, A, B, P].
        StringBuilder selection = new StringBuilder("is_pending=? AND mimetype IN (");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(AbstractLog.PENDING));
        for (int i = 0; i < mimetypes.length; i++) {
            // One placeholder per mimetype keeps the placeholders and the argument list in step,
            // with commas only between entries.
            selection.append(i == 0 ? "?" : ",?");
            args.add(mimetypes[i]);
        }
        selection.append(")");
        if (column != null) {
            // The column name goes into the SQL text itself, not as an argument; the shown callers
            // pass either null or "data4".
            selection.append(" AND ").append(column).append("=?");
            args.add(value);
        }
        ContentValues values = new ContentValues();
        // Only rows that are still pending match the selection, so calling this again changes
        // nothing until new pending logs arrive.
        values.put("is_pending", AbstractLog.NOT_PENDING);
        context.getContentResolver().update(LogContract.Log.CONTENT_URI, values,
                selection.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * Stores a photo the camera took as a photo log of the signed-in user, at the time it was
     * taken (written from its caller, application.extension.CameraLogManager).
     */
    public static void insertPhotoLog(Context context, Uri photoUri, MediaContent content) {
        String userId = AuthenticationStore.loadUserId(context);
        // The photo log keeps the Uri string and a media content built from the camera item's id,
        // date taken and category.
        PhotoLog log = new PhotoLog(generateUuid(), userId, photoUri.toString(),
                MediaContentFactory.createSonyPhotoContent(content.getId(),
                        content.getDateTaken(), content.getSomcCategory(), photoUri));
        // The log time is set to the date the photo was taken rather than left to its default.
        log.setTime(content.getDateTaken());
        insert(context, log.toContentValues());
    }

    /**
     * Stores a video the camera took, with its length, as a video log of the signed-in user, at
     * the time it was taken (written from its caller, application.extension.CameraLogManager).
     */
    public static void insertVideoLog(Context context, Uri videoUri, long duration,
            MediaContent content) {
        String userId = AuthenticationStore.loadUserId(context);
        // Only the Uri and duration are kept for a video; none of the MediaContent fields except
        // the date taken are used.
        VideoLog log = new VideoLog(generateUuid(), userId, videoUri.toString(), duration);
        log.setTime(content.getDateTaken());
        insert(context, log.toContentValues());
    }

    /**
     * Generates a new UUID.
     *
     * @return UUID
     */
    public static String generateUuid() {
        // A random (version 4) UUID as a string, used by most inserts in this class as the log
        // row's uuid.
        return UUID.randomUUID().toString();
    }

    /**
     * Resets the provider's stored data, optionally keeping sessions; the call reaches the
     * provider object directly rather than going through a resolver query.
     */
    public static synchronized void clearLogs(Context context, boolean keepSessions) {
        ContentProviderClient providerClient = context.getContentResolver()
                .acquireContentProviderClient(LogContract.Log.CONTENT_URI);

        if (providerClient != null) {
            // getLocalContentProvider gives an object only when the provider runs in this process;
            // otherwise nothing is reset and the call is silently skipped.
            LogProvider logProvider = (LogProvider) providerClient.getLocalContentProvider();
            if (logProvider != null) {
                logProvider.reset(keepSessions);
            }
            // The client is released only when one was acquired, so a missing provider leaves
            // nothing to release.
            providerClient.release();
        }
    }
}
