/*
 * Keeps debug settings as key/value rows in the debug settings content provider at
 * DebugSettings.CONTENT_URI. Every reader queries the newest row for a key and returns its VALUE,
 * or null when there is no cursor or no row. Every writer runs the same query, then updates that
 * row by _id or inserts a new row when none exists. The hostname setter also passes the hostname
 * to Build.setDebugUrl. Each call opens and closes its own cursor.
 */
package com.velnenor.lifelog.logger.debug;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.logger.build.Build;
import com.velnenor.lifelog.logger.util.CursorConverter;

/**
 * Helper to read, write or delete debug settings.
 */
public class DebugSettingsHelper {

    /**
     * Strings stored in the KEY column, one per setting; a writer updates the existing row for its
     * key rather than adding another.
     */
    private static final class SettingsKey {

        public static final String HOSTNAME = "hostname";
        public static final String ENGINE = "engine";
        public static final String SESSIONS_TO_FILE = "sessions_to_file";
    }

    /**
     * The writers need _ID to target the row they update, and the readers need VALUE.
     */
    private static final String[] SETTINGS_PROJECTION = new String[]{
            DebugSettings._ID,
            DebugSettings.KEY,
            DebugSettings.VALUE
    };

    private DebugSettingsHelper() {
        //private constructor
    }

    /**
     * Returns null when the provider gives no cursor or no row. The stored text must match an
     * ActivityEngineType constant name exactly: Enum.valueOf throws IllegalArgumentException for
     * any other name and NullPointerException when VALUE is null.
     */
    public static ActivityEngineType getEngineType(final Context context) {
        final ContentResolver cResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = query(cResolver, SettingsKey.ENGINE);
            ActivityEngineType activityEngineType = null;
            if (cursor == null) {
                return activityEngineType;
            }
            final int rowCount = cursor.getCount();
            if (rowCount == 0) {
                return activityEngineType;
            }
            // Moving from the initial before-first position lands on the first row, which is the
            // only row the query asks for.
            if (cursor.moveToNext()) {
                ContentValues rowContentValues = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, rowContentValues);
                String activityEngineName =
                        rowContentValues.getAsString(DebugSettings.VALUE);

                activityEngineType = ActivityEngineType.valueOf(activityEngineName);
            }
            return activityEngineType;
        } finally {
            // The finally block closes the cursor on every exit, including the early returns and
            // an exception from valueOf.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the ActivityEngine type in the debug provider.
     *
     * @param context            the context
     * @param activityEngineType the type of activity engine to set in the
     *                           debugProvider
     */
    public static void setEngineType(final Context context,
            final ActivityEngineType activityEngineType) {
        final ContentResolver cResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = query(cResolver, SettingsKey.ENGINE);
            // A null cursor is handled like an empty result, so the first write of the key inserts
            // a row.
            if (cursor == null || cursor.getCount() == 0) {
                insert(cResolver, SettingsKey.ENGINE, activityEngineType.name());
                return;
            }
            if (cursor.moveToNext()) {
                ContentValues rowContentValues = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, rowContentValues);
                // The _id read from the queried row becomes the selection argument for the update.
                Long id = rowContentValues.getAsLong(DebugSettings._ID);
                if (id == null) {
                    id = 0L;
                }
                // The name() string written here is what getEngineType parses back with valueOf.
                update(cResolver, id, SettingsKey.ENGINE, activityEngineType.name());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the newest stored hostname, or null when nothing is stored.
     */
    public static String getHostname(final Context context) {
        final ContentResolver cResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = query(cResolver, SettingsKey.HOSTNAME);
            String hostname = null;
            if (cursor == null) {
                return hostname;
            }
            final int rowCount = cursor.getCount();
            if (rowCount == 0) {
                return hostname;
            }
            if (cursor.moveToNext()) {
                ContentValues rowContentValues = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, rowContentValues);
                hostname = rowContentValues.getAsString(DebugSettings.VALUE);
            }
            return hostname;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the server hostname to be used.
     *
     * @param context  the context
     * @param hostname the hostname to set in the debugProvider
     */
    public static void setHostname(final Context context, final String hostname) {
        // Uses the same insert-or-update pattern as setValue, but also hands the hostname to
        // Build.
        final ContentResolver cResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = query(cResolver, SettingsKey.HOSTNAME);
            if (cursor == null || cursor.getCount() == 0) {
                // Build.setDebugUrl runs before the provider write in both branches.
                Build.setDebugUrl(hostname);
                insert(cResolver, SettingsKey.HOSTNAME, hostname);
                return;
            }
            if (cursor.moveToNext()) {
                ContentValues rowContentValues = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, rowContentValues);
                Build.setDebugUrl(hostname);
                Long id = rowContentValues.getAsLong(DebugSettings._ID);
                if (id == null) {
                    id = 0L;
                }
                update(cResolver, id, SettingsKey.HOSTNAME, hostname);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes every row whose key is hostname, not only the newest one, and returns the count of
     * deleted rows reported by the resolver.
     */
    public static int clearHostname(final Context context) {
        return delete(context.getContentResolver(), SettingsKey.HOSTNAME);
    }

    /**
     * The key is bound as a selection argument to KEY=? instead of being spliced into the where
     * clause.
     */
    private static Cursor query(final ContentResolver resolver, final String key) {
        String where = DebugSettings.KEY + "=?";
        String[] selectionArgs = {
                key
        };
        // The sort clause orders by descending _id and carries LIMIT 1. With rows _id 3 and 7 for
        // key hostname, the query yields only row 7, the most recently inserted one.
        String sortOrder = DebugSettings._ID + " DESC" + " LIMIT 1";
        return resolver.query(DebugSettings.CONTENT_URI,
                SETTINGS_PROJECTION,
                where,
                selectionArgs,
                sortOrder
        );

    }

    /**
     * Adds a row without checking for an existing one; callers query first and call this only when
     * nothing matched.
     */
    private static void insert(final ContentResolver cResolver, final String key,
            final String value) {
        ContentValues cv = new ContentValues();
        cv.put(DebugSettings.KEY, key);
        cv.put(DebugSettings.VALUE, value);
        cResolver.insert(DebugSettings.CONTENT_URI, cv);
    }

    /**
     * Selects the row by _id alone and rewrites both its KEY and VALUE columns.
     */
    private static void update(final ContentResolver cResolver, final long id, final String key,
            final String value) {
        String where = DebugSettings._ID + "=?";
        String[] selectionArgs = {
                String.valueOf(id)
        };
        ContentValues cv = new ContentValues();
        cv.put(DebugSettings.KEY, key);
        cv.put(DebugSettings.VALUE, value);
        cResolver.update(DebugSettings.CONTENT_URI, cv, where, selectionArgs);
    }

    /**
     * Matches on KEY only, with no limit, so it removes every duplicate row for the key.
     */
    private static int delete(final ContentResolver resolver, final String key) {
        String where = DebugSettings.KEY + "=?";
        String[] selectionArgs = {
                key
        };
        return resolver.delete(DebugSettings.CONTENT_URI, where, selectionArgs);
    }

    /**
     * @param context the context
     * @return true if sessions should be logged to file, false otherwise.
     */
    public static boolean isSessionsToFileEnabled(final Context context) {
        // parseBoolean returns true only for "true" in any letter case. For example, "TRUE" gives
        // true, "yes" gives false, and null from a missing row gives false.
        String value = getValue(context, SettingsKey.SESSIONS_TO_FILE);
        return Boolean.parseBoolean(value);
    }

    /**
     * Enables/Disables logging sessions to file.
     *
     * @param context the context
     * @param enabled true to enable, false to disable
     */
    public static void setSessionsToFileEnabled(final Context context, boolean enabled) {
        // String.valueOf stores "true" or "false", which isSessionsToFileEnabled reads back with
        // parseBoolean.
        setValue(context, SettingsKey.SESSIONS_TO_FILE, String.valueOf(enabled));
    }

    /**
     * General insert-or-update for any key. Only the sessions-to-file setter calls it, because
     * setHostname also has to update Build.
     */
    private static void setValue(final Context context, String key,
            final String value) {
        final ContentResolver cResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = query(cResolver, key);
            if (cursor == null || cursor.getCount() == 0) {
                insert(cResolver, key, value);
                return;
            }
            if (cursor.moveToNext()) {
                ContentValues rowContentValues = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, rowContentValues);
                Long id = rowContentValues.getAsLong(DebugSettings._ID);
                if (id == null) {
                    id = 0L;
                }
                update(cResolver, id, key, value);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * General reader for any key. It returns the VALUE of the newest row, or null when the cursor
     * is null or empty.
     */
    private static String getValue(final Context context, String key) {
        final ContentResolver cResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = query(cResolver, key);
            String value = null;
            if (cursor == null) {
                return value;
            }
            final int rowCount = cursor.getCount();
            if (rowCount == 0) {
                return value;
            }
            if (cursor.moveToNext()) {
                ContentValues rowContentValues = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, rowContentValues);
                value = rowContentValues.getAsString(DebugSettings.VALUE);
            }
            return value;
        } finally {
            // Closing here frees the cursor on both the early null returns and the normal return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
