/*
 * Stores finished activity sessions and bookmarks. persistSession closes a session, runs the
 * session transformer on it and optionally appends its JSON to a compressed debug file. It then
 * reports data-source heartbeat events to analytics and inserts a row through the session
 * provider's table URI. getStepContentFromSessionsInclusive reads those rows back and rebuilds
 * sessions from their JSON to collect step content, while storeBookmark reports a bookmark event
 * and adds the bookmark's JSON to the saved bookmark set. The transformer is one static instance
 * used by every persistSession call.
 */
package com.velnenor.lifelog.logger.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.HeartbeatEvent;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.CharacterSetUtils;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.connecteddevices.ConnectedDevicesUtil;
import com.velnenor.lifelog.logger.connecteddevices.bookmark.Bookmark;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.logger.offline.SessionTransformer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;

/**
 * This is a utility class to store sessions and bookmarks.
 */
public class SessionUtils {


    /**
     * Kept under the app's external files directory and appended to on each debug save.
     */
    private static final String SESSIONS_FILENAME = "sessions.zip";
    /**
     * One instance is reused across all calls, so any state it holds is shared by every persisted
     * session.
     */
    private static final SessionTransformer sSessionTransformer = new SessionTransformer();

    /**
     * Utility to store sessions. This will also handle the transform via the session transformer
     * as well as the storing of the session to file if that function is enabled.
     */
    public static void persistSession(Context context, Session session) {
        // Ignored sessions stop here without being closed, transformed, saved to file or inserted.
        if (session.getPhysicalActivity() == ActivityType.IGNORED) {
            Logger.d(LogcatCategory.DEFAULT,
                    "Session was of type Ignore and should not be inserted " + session.toString());
        } else {
            // Closing happens before the transformer runs, so both the transform and the JSON
            // taken below work on the closed session.
            if (!session.isClosed()) {
                session.close();
            }
            // Run data transformers and deduce activity
            sSessionTransformer.process(context, session);

            // Insert into storage
            Logger.d(LogcatCategory.SESSION, "Inserting session : " + session);

            // The debug file is written before the emptiness check below, so a session whose
            // insert is refused can still appear in the file.
            if (DebugUtils.shouldSaveSessionToFile(context)) {
                storeSessionsAsFile(context, SESSIONS_FILENAME, session);
            }

            ContentValues values = new ContentValues();
            // Taken after the transformer has run, so the stored JSON includes whatever the
            // transformer changed.
            String json = session.toJSON();
            String sourceInfoString = session.getSourceInfoString();
            // Both the JSON and the source info string must be non-empty; otherwise nothing is
            // inserted and the failure is sent to analytics instead.
            if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(sourceInfoString)) {
                SourceInfo sourceInfo = SourceInfo.fromString(sourceInfoString);
                // The first heartbeat carries the device name upper-cased with the US locale,
                // avoiding locale-dependent case mapping; the second carries the source type name
                // and the device name unchanged.
                HeartbeatEvent deviceNameEvent = EventFactory.createDataSourceHeartbeatEvent(sourceInfo
                        .getConnectedDeviceType(),
                        sourceInfo.getDeviceName().toUpperCase(Locale.US),
                        sourceInfo.getManufacturerName());
                HeartbeatEvent heartbeatEventExtra = EventFactory.createDataSourceHeartbeatEventExtra(
                        sourceInfo.getConnectedDeviceType(), sourceInfo.getSourceType().getName(),
                        sourceInfo.getDeviceName());

                Analytics.createBuilder(AnalyticService.ALL)
                        .setAccountType(AccountType.CLIENT)
                        .addHeartbeatEvent(deviceNameEvent)
                        .addHeartbeatEvent(heartbeatEventExtra)
                        .reportEvents();

                // Only smart band sources update the connected device record, using the session's
                // end time.
                if (SourceInfo.Type.SMART_BAND.equals(sourceInfo.getSourceType())) {
                    ConnectedDevicesUtil.updateSourceInfo(context, sourceInfo, session.getEndTime());
                }

                // start_time and end_time are the columns that the period query below filters on.
                values.put("json", json);
                values.put("source_info", sourceInfoString);
                values.put("uuid", session.getUUID().toString());
                values.put("start_time", session.getStartTime());
                values.put("end_time", session.getEndTime());
                ContentResolver cr = context.getContentResolver();
                // Sent to the table URI, the only URI the provider's insert accepts.
                cr.insert(SessionContract.CONTENT_URI_SESSIONS, values);
            } else {
                Logger.toAnalytics("Insert session failed : " + json + " " + sourceInfoString);
            }
        }
    }

    /**
     * The step content of the stored sessions that cover, start in or end in the given period
     * (bounds included). Sessions whose JSON can't be read are skipped.
     */
    public static List<StepContent> getStepContentFromSessionsInclusive(
            Context context, long startTime, long endTime) {
        String start = String.valueOf(startTime);
        String end = String.valueOf(endTime);
        List<StepContent> stepContents = new ArrayList<>();
        // AND binds tighter than OR, so this is three alternatives; e.g. for the period 100 to
        // 200, sessions spanning 50-250, 150-300 and 50-150 all match, while 10-90 does not. The
        // try-with-resources closes the cursor even if parsing throws.
        try (Cursor cursor = context.getContentResolver().query(
                SessionContract.CONTENT_URI_SESSIONS,
                new String[] {SessionContract.SessionsColumns.JSON},
                "start_time <=? AND end_time >=? OR start_time BETWEEN ? AND ? OR "
                        + "end_time BETWEEN ? AND ?",
                new String[] {start, end, start, end, start, end},
                null)) {
            // The query can return null, and in that case the list comes back empty.
            while (cursor != null && cursor.moveToNext()) {
                Session session = Session.fromJson(cursor.getString(0));
                if (session != null) {
                    stepContents.addAll(session.getStepContentList());
                }
            }
        }
        return stepContents;
    }

    /**
     * Synchronized because it reads the saved set, adds to it and writes it back; without this,
     * two concurrent calls could each save a set that lacks the other's bookmark. The analytics
     * event is sent before the JSON step, so it is reported even when the bookmark is not stored.
     */
    public static synchronized void storeBookmark(Context context, Bookmark bookmark) {
        Event event = EventFactory.createEvent(EventCategory.BOOKMARK, EventAction.CREATE,
                EventFactory.DataSourceType.SMARTBAND.name());
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();

        // Copying into a new HashSet leaves the set returned by getBookmarks untouched, and a
        // bookmark whose JSON equals an already saved one is kept only once.
        Set<String> bookmarks = new HashSet<>(Bookmark.getBookmarks(context));
        try {
            String bookmarkString = bookmark.toJSONString();
            bookmarks.add(bookmarkString);
            Bookmark.saveBookmarks(context, bookmarks);
        } catch (JSONException e1) {
            Logger.d(LogcatCategory.DEFAULT, "Error bookmark :  " + e1.getMessage() + "  > "
                    + bookmark);
        }
    }

    /**
     * Each call opens the file in append mode and writes a separate gzip stream, so the file grows
     * as a chain of gzip members. Every entry after the first is preceded by a comma, so the
     * decompressed content is comma-separated JSON objects.
     */
    private static void storeSessionsAsFile(Context context, String outputFileName, Session s) {
        // For debugging, write the JSON blob representation of the session to a file
        File file = new File(context.getExternalFilesDir(null), outputFileName);
        // Check if the file already exists, if it does then append.
        boolean isAppend = file.exists();
        try (OutputStream os = new FileOutputStream(file, true)) {
            try (GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(os))) {
                if (isAppend) {
                    // Written inside the compressed stream, so the separator belongs to this
                    // entry's gzip member.
                    out.write(',');
                }
                String value = s.toJSON();
                out.write(value.getBytes(CharacterSetUtils.getUTF8CharSet()));
            }
        } catch (IOException e) {
            // IO failures are logged and swallowed, and persistSession goes on to the database
            // insert.
            Logger.e("Failed to save session to file : " + e.getMessage());
        }
    }
}
