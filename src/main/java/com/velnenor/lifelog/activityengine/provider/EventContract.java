/*
 * Holds the authorities, content URIs and data column name shared by the heartbeat and usage-log
 * providers; each provider matches the event path under its own authority and stores each row's
 * data as text.
 */
package com.velnenor.lifelog.activityengine.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class EventContract {

    static final String AUTHORITY_HEARTBEAT_EVENT = "com.velnenor.lifelog.heartbeatlog";
    static final String AUTHORITY_USER_EVENT = "com.velnenor.lifelog.usagelog";

    public static final Uri URI_USER_EVENT = Uri.parse("content://" +
            AUTHORITY_USER_EVENT + "/event");
    public static final Uri URI_HEARTBEAT_EVENT = Uri.parse("content://" +
        AUTHORITY_HEARTBEAT_EVENT + "/event");

    public static class EventColumns implements BaseColumns {
        public static final String DATA = "data";

        private EventColumns() {

        }
    }
}
