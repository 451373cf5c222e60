/*
 * Queries the smartwear data provider for rows whose activity_type is one of the listed codes,
 * sorted by timestamp ascending, and returns the raw cursor. For the four codes the selection
 * reads activity_type IN ('1','2','3','4'). The ascending order is what lets the fetcher merge
 * neighbouring rows into sessions.
 */
package com.velnenor.lifelog.logger.smartwear.swr10;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

public class Swr10DataCursorLoader {

    // Walk, run, sleep and bookmark activity types
    private static final int[] ACTIVITY_TYPES = {
            1,
            2,
            3,
            4
    };
    private final Context mContext;

    public Swr10DataCursorLoader(final Context context) {
        // Only the application context is kept, so the loader does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
    }

    public Cursor load() {
        final String selection = createTypeSelection(ACTIVITY_TYPES);
        final String sortOrder = "timestamp ASC";
        final ContentResolver resolver = mContext.getContentResolver();
        // The caller owns the returned cursor and must close it. ContentResolver.query may return
        // null, so callers have to check for that.
        return resolver.query(Smartwear.Data.CONTENT_URI, null, selection, null, sortOrder);
    }

    /**
     * Each code is quoted and separated by a comma, with no comma after the last one. With no
     * codes the result is the empty list "activity_type IN ()".
     */
    private String createTypeSelection(final int... status) {
        final StringBuilder builder = new StringBuilder();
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
