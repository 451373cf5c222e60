/*
 * Holds the session provider's authority, content URI and the table and column names for session
 * rows; it contains no logic.
 */
package com.velnenor.lifelog.logger.provider;

import android.net.Uri;

public class SessionContract {
    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.session";
    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * The URI path segment is session, while the table named in Tables is sessions.
     */
    public static final Uri CONTENT_URI_SESSIONS = Uri.withAppendedPath(AUTHORITY_URI, "session");

    interface Tables {
        String SESSIONS = "sessions";
    }

    public interface SessionsColumns {
        String _ID = "_id";
        String JSON = "json";
        String UUID = "uuid";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String SOURCE_INFO = "source_info";
        String UPLOAD_TIME = "upload_time";
        String RETRY_COUNT = "retry_count";
        String UPLOAD_ID = "upload_id";
    }
}
