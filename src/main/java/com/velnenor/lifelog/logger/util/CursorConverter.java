/*
 * Wraps DatabaseUtils.cursorRowToContentValues so callers copy the cursor's current row through
 * this class; the private constructor keeps it from being instantiated.
 */
package com.velnenor.lifelog.logger.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

/**
 * Copies a cursor row into content values.
 */
public final class CursorConverter {

    private CursorConverter() {
    }

    /**
     * Reads the current row of the cursor into the values, one entry per column; blobs stay
     * byte arrays, every other column is read as a string (as DatabaseUtils does).
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        // The cursor must already be on a row; columns are added to what the values already hold,
        // replacing entries with the same column name.
        DatabaseUtils.cursorRowToContentValues(cursor, values);
    }
}
