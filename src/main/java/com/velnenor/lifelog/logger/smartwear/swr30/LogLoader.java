/*
 * Queries the smartwear lifelog content provider for the rows of one product name, with a fixed
 * projection and oldest end_time first.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

/**
 * Loads SmartLife logs.
 */
class LogLoader {

    /**
     * Same columns as the AEL query; Swr30Fetch builds a Log from each row.
     */
    private static final String[] LIFELOG_PROJECTION = {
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
     * Create LogLoader.
     *
     * @param context Application context
     */
    public LogLoader(final Context context) {
        mContext = context;
    }

    /**
     * Load SmartLife logs.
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
        // Ordering by end_time keeps rows with equal end times adjacent, which
        // MotionActivityMerger needs since it only compares neighbouring rows. The caller must
        // close the cursor.
        Cursor cursor = resolver.query(Smartwear.Lifelog.CONTENT_URI, LIFELOG_PROJECTION, selection,
                selectionArgs, "end_time ASC");
        return cursor;
    }
}
