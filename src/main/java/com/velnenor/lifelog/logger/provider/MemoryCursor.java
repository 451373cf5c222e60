package com.velnenor.lifelog.logger.provider;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * A cursor held in memory, so that the database cursor it was filled from can be closed before
 * a provider returns it.
 */
public class MemoryCursor extends MatrixCursor {

    /**
     * @param name    a name for the cursor, unused here (callers pass null)
     * @param columns the column names
     */
    public MemoryCursor(String name, String[] columns) {
        super(columns);
    }

    /**
     * Copies every row of the cursor from its first row on, keeping each column's type. The
     * cursor is left after its last row; closing it is the caller's task.
     */
    public void fillFromCursor(Cursor cursor) {
        int columnCount = cursor.getColumnCount();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Object[] row = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        row[i] = cursor.getString(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row[i] = cursor.getBlob(i);
                        break;
                    default:
                        row[i] = null;
                        break;
                }
            }
            addRow(row);
        }
    }
}
