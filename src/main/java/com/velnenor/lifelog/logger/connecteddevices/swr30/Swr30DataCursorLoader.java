package com.velnenor.lifelog.logger.connecteddevices.swr30;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

/**
 * Class that loads the swipe records for SWR30 from the provider
 */
public class Swr30DataCursorLoader {

    private final Context mContext;
    private static final String SELECTION_SWR30 = "product_name='swr30'";

    /**
     * Constructor for the swipe record loader
     *
     * @param context Context
     */
    public Swr30DataCursorLoader(Context context) {
        // Holds the application context so that the loader does not keep a shorter-lived context
        // alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Loads cursor containing data from the provider
     *
     * @return Cursor with data
     */
    public Cursor load() {
        ContentResolver resolver = mContext.getContentResolver();
        // Rows come back sorted by end time, oldest first. The fetcher merges consecutive rows
        // into sessions and depends on this order. The query may return null.
        return resolver.query(Smartwear.Lifelog.CONTENT_URI, null, SELECTION_SWR30, null,
                "end_time ASC");
    }
}
