/*
 * Persists analytics events as JSON rows through a content provider and later gathers them into
 * one report. pushEvent and addHeartbeatEvent tag each event with the screen last given to
 * setScreen and insert it at the user-event or heartbeat URI. upload reads both tables in id
 * order, builds and logs the report, and then deletes only the rows up to the last id it read. The
 * screen field is volatile, so a screen set on one thread is seen by threads reporting events.
 */
package com.velnenor.lifelog.activityengine.analytics.sony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.HeartbeatEvent;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.provider.EventContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports events to the Sony analytics service. Each event and heartbeat is kept in the usage or
 * heartbeat log (EventContract) with the screen shown at the time, and {@link #upload()} turns
 * what was kept into one {@link SonyEventList} report.
 * <p>
 * No address of the Sony analytics service is known to the app, so the report is handed to the
 * log ({@link LogcatCategory#SONY_ANALYTICS}); the reported rows are then removed.
 */
public class SonyAnalyticsManager {

    /**
     * Deleting up to an id, rather than every row, spares rows that were not part of this read,
     * provided new rows get higher ids.
     */
    private static final String SELECTION_UP_TO_ID = EventContract.EventColumns._ID + " <= ?";

    private final Context mContext;

    private final Gson mGson = new Gson();

    private volatile Screen mScreen;

    public SonyAnalyticsManager(Context context) {
        // The application context is kept so the manager does not hold an activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Sets the screen that the events reported after this call are tagged with.
     */
    public void setScreen(Screen screen) {
        mScreen = screen;
    }

    public void pushEvent(Event event) {
        store(EventContract.URI_USER_EVENT,
                SonyEvent.fromEvent(event, mScreen, System.currentTimeMillis()));
    }

    public void addHeartbeatEvent(HeartbeatEvent heartbeatEvent) {
        store(EventContract.URI_HEARTBEAT_EVENT, SonyEvent.fromHeartbeat(heartbeatEvent, mScreen));
    }

    /**
     * Builds one report of every kept event and heartbeat and removes them from the logs.
     *
     * @return the report, or null if nothing was kept
     */
    public synchronized SonyEventList upload() {
        List<SonyEvent> events = new ArrayList<>();
        // Both reads append to the same list, so all user events come before all heartbeats in the
        // report rather than being interleaved by time.
        long lastUserEventId = read(EventContract.URI_USER_EVENT, events);
        long lastHeartbeatId = read(EventContract.URI_HEARTBEAT_EVENT, events);
        // Returns without touching either table.
        if (events.isEmpty()) {
            return null;
        }
        SonyEventList report = SonyEventList.createReport(mContext, events);
        Logger.d(LogcatCategory.SONY_ANALYTICS, "Report: " + mGson.toJson(report));

        ContentResolver resolver = mContext.getContentResolver();
        // A value of -1 from read means the table had no rows to delete. Rows that failed to parse
        // still count toward the last id and are deleted with the rest.
        if (lastUserEventId >= 0) {
            resolver.delete(EventContract.URI_USER_EVENT, SELECTION_UP_TO_ID,
                    new String[] {String.valueOf(lastUserEventId)});
        }
        if (lastHeartbeatId >= 0) {
            resolver.delete(EventContract.URI_HEARTBEAT_EVENT, SELECTION_UP_TO_ID,
                    new String[] {String.valueOf(lastHeartbeatId)});
        }
        return report;
    }

    private void store(Uri uri, SonyEvent sonyEvent) {
        ContentValues values = new ContentValues();
        values.put(EventContract.EventColumns.DATA, mGson.toJson(sonyEvent));
        // A null Uri from insert means the provider did not store the row; the event is only
        // logged, never retried.
        if (mContext.getContentResolver().insert(uri, values) == null) {
            Logger.e("Sony analytics event not stored: " + sonyEvent.getCategory());
        }
    }

    /**
     * Adds the events kept at {@code uri} to {@code events}, oldest first.
     *
     * @return the id of the last row read, or -1 if there was none
     */
    private long read(Uri uri, List<SonyEvent> events) {
        long lastId = -1;
        try (Cursor cursor = mContext.getContentResolver().query(uri, null, null, null,
                EventContract.EventColumns._ID)) {
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(EventContract.EventColumns._ID);
                int dataColumn = cursor.getColumnIndexOrThrow(EventContract.EventColumns.DATA);
                while (cursor.moveToNext()) {
                    // The id is taken before parsing, so an unreadable row still advances lastId.
                    lastId = cursor.getLong(idColumn);
                    try {
                        SonyEvent event = mGson.fromJson(cursor.getString(dataColumn),
                                SonyEvent.class);
                        // Gson returns null for null or empty text, and such rows are skipped.
                        if (event != null) {
                            events.add(event);
                        }
                    } catch (JsonParseException e) {
                        Logger.e("Dropping unreadable analytics event " + lastId);
                    }
                }
            }
        }
        return lastId;
    }
}
