package com.velnenor.lifelog.logger.debug;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The possible debug settings.
 */
public final class DebugSettings implements BaseColumns {

    /**
     * Same value as BaseColumns._ID ("_id").
     */
    public static final String _ID = "_id";

    public static final String KEY = "key";

    public static final String VALUE = "value";

    /**
     * The authority used by the debug provider.
     */
    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.settings.debug";

    /**
     * The content URI used for debug data.
     */
    public static final Uri AUTHORITY_URI =
            Uri.parse("content://" + AUTHORITY);

    /**
     * The content URI to get the map of debug settings.
     */
    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(AUTHORITY_URI, "map");

    /**
     * MIME type for the whole settings map (cursor dir).
     */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.settings.debug.map";

    /**
     * MIME type for a single key/value row (cursor item).
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.settings.debug.map";

    /**
     * Holds only constants and is never instantiated.
     */
    private DebugSettings() {
    }
}
