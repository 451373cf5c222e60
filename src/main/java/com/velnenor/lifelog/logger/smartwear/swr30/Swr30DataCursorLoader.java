/*
 * Queries the smartwear lifelog provider for every column of the rows whose product_name is swr30,
 * sorted by end_time ascending. It returns the cursor as is, which may be null, and the caller
 * must close it.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

/**
 * Loads all the data synced from the SWR30.
 */
public class Swr30DataCursorLoader {
    private final Context mContext;

    private static final String SELECTION_SWR30 = "product_name='swr30'";

    public Swr30DataCursorLoader(Context context) {
        // Keeping the application context means the loader does not hold on to a shorter-lived
        // context it was given.
        mContext = context.getApplicationContext();
    }

    public Cursor load() {
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.query(
                Smartwear.Lifelog.CONTENT_URI,
                null, // projection
                SELECTION_SWR30,
                null, // selection args
                "end_time ASC"); // sort order
    }
}
