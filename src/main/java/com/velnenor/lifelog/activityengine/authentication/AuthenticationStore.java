package com.velnenor.lifelog.activityengine.authentication;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.activityengine.provider.AuthenticationProvider;

/**
 * Utility for stored authentication values
 */
public class AuthenticationStore {

    private static final String KEY_USER_ID = "userId";

    /**
     * Rows are matched on their "key" column, for example "userId".
     */
    private static final String STRING_SELECTION = "key = ?";

    private static final String[] SELECTION_ARGS_USER_ID =
            {KEY_USER_ID};

    private AuthenticationStore() {
    }

    /**
     * Loads the user ID.
     *
     * @param context the application context
     * @return the value or null if not available
     */
    public static String loadUserId(Context context) {
        return getStringValue(context, SELECTION_ARGS_USER_ID);
    }

    private static String getStringValue(Context context, String[] selectionArgs) {
        String resultValue = null;

        ContentResolver resolver = context.getContentResolver();
        // Try-with-resources closes the cursor even if reading throws. A null cursor is allowed
        // because close is skipped for a null resource.
        try (Cursor cursor = resolver.query(AuthenticationProvider.URI_STRINGS,
                null, STRING_SELECTION, selectionArgs, null)) {
            // If cursor has a first row, it should contain a string value
            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException if the provider's cursor has no "value" column.
                int valueColumnIndex = cursor.getColumnIndexOrThrow("value");
                resultValue = cursor.getString(valueColumnIndex);
            }
        }

        return resultValue;
    }
}
