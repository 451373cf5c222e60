package com.velnenor.lifelog.logger.connecteddevices.swr10;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

/** Fetch the handled activity types from the db.*/
public class Swr10DataCursorLoader {

    /** Walk, run, sleep and bookmark activity types.*/
    private final static int[] ACTIVITY_TYPES = {1, 2, 3, 4};
    private final Context mContext;

    /** Creates a Swr10DataCursorLoader object.
     * @param context Context to use for querying the data.*/
    public Swr10DataCursorLoader(Context context) {
        // Keeps the application context so that a shorter-lived context passed in is not held.
        mContext = context.getApplicationContext();
    }

    /** Get the handled activity types from the db, oldest first.*/
    public Cursor load() {
        String selection = createTypeSelection(ACTIVITY_TYPES);
        // Oldest first, because the fetcher merges rows only with the row just before them.
        String sortOrder = "timestamp ASC";

        ContentResolver resolver = mContext.getContentResolver();
        // Null projection returns all columns. The result can be null, and the caller must close
        // it.
        return resolver.query(Smartwear.Data.CONTENT_URI, null, selection, null, sortOrder);
    }

    /** Create the type selection.
     * @param status Activity types.*/
    private String createTypeSelection(int... status) {
        StringBuilder builder = new StringBuilder();

        builder.append("activity_type").append(" IN ").append("(");

        for (int i = 0; i < status.length; i++) {
            builder.append("'").append(status[i]).append("'");

            if (i != status.length - 1) {
                builder.append(",");
            }
        }

        builder.append(")");

        return builder.toString();
    }
}
