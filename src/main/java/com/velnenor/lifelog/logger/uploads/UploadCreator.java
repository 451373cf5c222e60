/*
 * Copies session rows from a cursor into a Logs object and returns that same object. Each row
 * needs non-null json, source_info and uuid values. A failing row is reported to analytics instead
 * of ending the loop.
 */
package com.velnenor.lifelog.logger.uploads;

import android.database.Cursor;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.service.content.Logs;

/**
 * Class used to create upload content from for example user activities.
 */
public class UploadCreator {
    private static final int DEFAULT_LOG_SIZE_LIMIT = 200;

    public static Logs createUploadContent(Cursor cursor, Logs logContent) {
        // An empty cursor returns the given content unchanged, because the loop below would read a
        // row before checking for one.
        if (cursor.getCount() == 0) {
            return logContent;
        }

        int jsonSessionCol = cursor.getColumnIndex("json");
        int sourceInfoSessionCol = cursor.getColumnIndex("source_info");
        int uuidCol = cursor.getColumnIndex("uuid");

        // The loop reads the current row before moving, so the cursor must already be on its first
        // row. Reading stops when the rows run out or the log size reaches 200. Because the size
        // is checked after each row, at least one row is read even if the content is already at
        // the limit.
        do {
            try {
                String sessionJson = cursor.getString(jsonSessionCol);
                String sessionSourceInfo = cursor.getString(sourceInfoSessionCol);
                String sessionUuId = cursor.getString(uuidCol);

                if (sessionJson != null && sessionSourceInfo != null && sessionUuId != null) {
                    logContent.addSessionAndSourceInfo(sessionJson, sessionSourceInfo, sessionUuId);
                }

            } catch (Throwable throwable) {
                // Any throwable from one row is turned into an exception event and reported, and
                // the loop goes on to the next row.
                Event event = EventFactory.createExceptionEvent(throwable);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
            }

            // Limit the eventSize to be stored inside the logContent.
        } while (cursor.moveToNext() && logContent.getSize() < DEFAULT_LOG_SIZE_LIMIT);

        return logContent;
    }
}
