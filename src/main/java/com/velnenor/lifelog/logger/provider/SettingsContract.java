/*
 * Holds the constants that clients use to reach the settings provider: its authority and base URI,
 * the key and value column names along with the BaseColumns id, the MIME types for a row set and a
 * single row, and the content URI formed by adding the "map" path to the authority URI.
 */
package com.velnenor.lifelog.logger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * API contract for the settings provider.
 */
public final class SettingsContract {

    public interface SettingsColumns extends BaseColumns {
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.settings";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.settings.map";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.settings.map";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "map");

    private SettingsContract() {}
}
