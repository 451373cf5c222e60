/*
 * Reads raw smartwear rows for one log category from the Smartwear.Data content provider. load
 * turns a content item type into an SQL IN clause over activity_type. It returns a cursor of the
 * five projected columns, ordered by timestamp ascending, and the caller must close that cursor.
 */
package com.velnenor.lifelog.logger.smartwear.swr10;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

class LogLoader {

    private static final String[] LOG_PROJECTION = new String[] {
        "_id",
        "timestamp",
        "identity",
        "activity_type",
        "activity_data"
    };

    // Walk, run and sleep
    private static final int[] ACTIVITY_TYPES = new int[] {
        1,
        2,
        3,
    };

    private static final int[] LIFE_BOOKMARK_TYPES = new int[] {
        4,
    };

    private Context mContext;

    public LogLoader(Context context) {
        mContext = context;
    }

    /**
     * type must not be null, because equals is called on it. Any type other than the two handled
     * ones gives a null selection, which ContentResolver treats as selecting every row.
     */
    public Cursor load(String type) {
        String selection = createTypeSelection(type);
        String sortOrder = "timestamp" + " ASC";

        ContentResolver resolver = mContext.getContentResolver();
        return resolver.query(Smartwear.Data.CONTENT_URI,
                              LOG_PROJECTION,
                              selection,
                              null,
                              sortOrder);
    }

    private String createTypeSelection(String type) {
        String selection = null;

        if (type.equals(Swr10ActivityLog.CONTENT_ITEM_TYPE)) {
            selection = createTypeSelection(ACTIVITY_TYPES);
        } else if (type.equals(
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark")) {
            selection = createTypeSelection(LIFE_BOOKMARK_TYPES);
        }

        return selection;
    }

    /**
     * Builds a clause such as activity_type IN ('1','2','3') from {1, 2, 3}, leaving out the comma
     * after the last element. A null array gives null, and an empty array gives activity_type IN
     * ().
     */
    private String createTypeSelection(int... types) {
        String result = null;
        if (types != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("activity_type").append(" IN ").append("(");
            for (int i = 0; i < types.length; i++) {
                builder.append("'").append(types[i]).append("'");
                if (i != (types.length - 1)) {
                    builder.append(",");
                }
            }
            builder.append(")");
            result = builder.toString();
        }
        return result;
    }
}
