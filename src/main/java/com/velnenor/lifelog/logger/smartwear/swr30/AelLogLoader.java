/*
 * Queries the AEL content provider for the rows of one product name, with a fixed column
 * projection and oldest end_time first.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

/**
 * Loads AelLog.
 */
class AelLogLoader {

    /**
     * Columns AelLogFetch turns into ContentValues for each Log; a column left out here never
     * reaches Log.
     */
    private static final String[] AEL_LOG_PROJECTION = {
            "_id",
            "start_time",
            "end_time",
            "identity",
            "product_name",
            "activity_type",
            "activity_data",
    };

    private Context mContext;

    /**
     * Create AelLogLoader.
     *
     * @param context Application context
     */
    public AelLogLoader(final Context context) {
        mContext = context;
    }

    /**
     * Load AelLog.
     *
     * @param productName Product name
     * @return Loaded cursor
     */
    public Cursor load(String productName) {
        String selection = "product_name=?";
        String[] selectionArgs = new String[] {
                productName,
        };
        ContentResolver resolver = mContext.getContentResolver();
        // Returns the open cursor or null; the caller must close it, as AelLogFetch.fetch does.
        Cursor cursor = resolver.query(Smartwear.AelLog.CONTENT_URI, AEL_LOG_PROJECTION, selection,
                selectionArgs, "end_time ASC");
        return cursor;
    }
}
