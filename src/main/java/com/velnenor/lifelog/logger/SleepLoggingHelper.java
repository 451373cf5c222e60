/*
 * Stores the sleep-logging on/off flags and the nightly sleep window as text rows in a key/value
 * table reached through a content provider URI, each row having a "key" and a "value" column.
 * Booleans are kept as "true" or "false" text and times as Joda LocalTime text. Every setter first
 * queries whether its key's row already exists, then updates that row or inserts a new one. The
 * getters return false or a 22:00 to 08:00 window when no matching row is found or the query
 * returns a null cursor.
 */
package com.velnenor.lifelog.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;

import org.joda.time.LocalTime;

public class SleepLoggingHelper {

    /**
     * Only the first returned row is examined. The equalsIgnoreCase check repeats the selection
     * test before the value is trusted as the flag.
     */
    public static boolean isSleepLoggingEnabled(Context context) {
        boolean sleepLoggingEnabled = false;
        Cursor cursor = context.getContentResolver().query(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null,
                "key=?", new String[] { "is_sleep_logging_enabled" }, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int keyColumnIndex = cursor.getColumnIndexOrThrow("key");
                    final int valueColumnIndex = cursor.getColumnIndexOrThrow("value");
                    String key = cursor.getString(keyColumnIndex);
                    if ("is_sleep_logging_enabled".equalsIgnoreCase(key)) {
                        String sleepLoggingEnabledValue = cursor.getString(valueColumnIndex);
                        // Boolean.valueOf(String) yields true only for "true" in any letter case,
                        // so null or any other stored text reads as disabled.
                        return Boolean.valueOf(sleepLoggingEnabledValue);
                    }
                }
            }
        } finally {
            // The finally block also runs after the early return above, so the cursor is closed on
            // every path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return sleepLoggingEnabled;
    }

    /**
     * Same lookup as isSleepLoggingEnabled but under the separate forced key. Nothing in this
     * class combines the two flags, so callers must read each one themselves.
     */
    static boolean isForcedSleepLoggingEnabled(Context context) {
        boolean forcedSleepLoggingEnabled = false;
        Cursor cursor = context.getContentResolver().query(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null,
                "key=?", new String[] { "is_sleep_logging_enabled_forced" }, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int keyColumnIndex = cursor.getColumnIndexOrThrow("key");
                    final int valueColumnIndex = cursor.getColumnIndexOrThrow("value");
                    String key = cursor.getString(keyColumnIndex);
                    if ("is_sleep_logging_enabled_forced".equalsIgnoreCase(key)) {
                        String forcedSleepLoggingEnabledValue = cursor.getString(valueColumnIndex);
                        return Boolean.valueOf(forcedSleepLoggingEnabledValue);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return forcedSleepLoggingEnabled;
    }

    public static void setForcedSleepLoggingEnabled(Context context, boolean enabled) {
        boolean sleepLoggingKeyExisting = false;

        Cursor cursor = context.getContentResolver().query(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null,
                "key=?", new String[] { "is_sleep_logging_enabled_forced" }, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the "key" column is needed here, because this query checks whether the
                    // row exists, not what it holds.
                    final int columnIndex = cursor.getColumnIndexOrThrow("key");
                    String key = cursor.getString(columnIndex);
                    sleepLoggingKeyExisting = "is_sleep_logging_enabled_forced".equalsIgnoreCase(key);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", "is_sleep_logging_enabled_forced");
        // Stored as "true" or "false", which isForcedSleepLoggingEnabled turns back into a boolean
        // through Boolean.valueOf.
        contentValues.put("value", Boolean.valueOf(enabled).toString());

        // Updating an existing row keeps a single row for the key. The getter reads only the first
        // returned row, so a second inserted row might never be seen.
        if (sleepLoggingKeyExisting) {
            context.getContentResolver().update(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, contentValues,
                    "key=?", new String[] { "is_sleep_logging_enabled_forced" });
        } else {
            context.getContentResolver().insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, contentValues);
        }
    }

    /**
     * Same exists-then-update-or-insert sequence as setForcedSleepLoggingEnabled, applied to the
     * plain enabled key.
     */
    public static void setSleepLoggingEnabled(Context context, boolean enabled) {
        boolean sleepLoggingEnabledKeyExisting = false;

        Cursor cursor = context.getContentResolver().query(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null,
                "key=?", new String[] { "is_sleep_logging_enabled" }, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndexOrThrow("key");
                    String key = cursor.getString(columnIndex);
                    sleepLoggingEnabledKeyExisting = "is_sleep_logging_enabled".equalsIgnoreCase(key);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", "is_sleep_logging_enabled");
        contentValues.put("value", Boolean.valueOf(enabled).toString());

        if (sleepLoggingEnabledKeyExisting) {
            context.getContentResolver().update(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, contentValues,
                    "key=?", new String[] { "is_sleep_logging_enabled" });
        } else {
            context.getContentResolver().insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, contentValues);
        }
    }

    /**
     * The defaults give an end time earlier than the start time, so the window runs across
     * midnight. A null context returns these defaults without any query. Each stored row then
     * overrides its default, and when one key has several rows, the last row read wins.
     */
    public static Pair<LocalTime, LocalTime> getSleepLoggingInterval(Context context) {
        LocalTime sleepStartTime = new LocalTime(22, 0);
        LocalTime sleepEndTime = new LocalTime(8, 0);

        if (context != null) {
            Cursor cursor = context.getContentResolver().query(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null,
                    "key=? OR key=?",
                    new String[] { "sleep_logging_start_time", "sleep_logging_end_time" }, null);
            try {
                if (cursor != null) {
                    final int keyColumnIndex = cursor.getColumnIndexOrThrow("key");
                    final int valueColumnIndex = cursor.getColumnIndexOrThrow("value");
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(keyColumnIndex);
                        if (key != null) {
                            // This switch compares keys exactly, unlike the equalsIgnoreCase
                            // checks in the flag methods. A key in a different letter case is
                            // skipped, and its default stays in place.
                            switch (key) {
                                case "sleep_logging_start_time":
                                    String sleepLoggingStartTimeValue = cursor.getString(valueColumnIndex);
                                    // The String is parsed as a local time. Text in a form such as
                                    // "23:30:00.000" becomes 23:30. Text that cannot be parsed
                                    // throws IllegalArgumentException out of this method, after
                                    // the finally block has closed the cursor.
                                    sleepStartTime = new LocalTime(sleepLoggingStartTimeValue);
                                    break;
                                case "sleep_logging_end_time":
                                    String sleepLoggingEndTimeValue = cursor.getString(valueColumnIndex);
                                    sleepEndTime = new LocalTime(sleepLoggingEndTimeValue);
                                    break;
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return new Pair<>(sleepStartTime, sleepEndTime);
    }

    /**
     * One query covering both keys records which rows already exist, and each time is then updated
     * or inserted on its own. Unlike the getter, this method does not check context for null, and
     * both times must be non-null because toString is called on them.
     */
    public static void setSleepLoggingInterval(Context context, LocalTime sleepStartTime, LocalTime sleepEndTime) {
        boolean sleepStartTimeKeyExisting = false;
        boolean sleepEndTimeKeyExisting = false;

        Cursor cursor = context.getContentResolver().query(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null,
                "key=? OR key=?",
                new String[] { "sleep_logging_start_time", "sleep_logging_end_time" }, null);

        try {
            if (cursor != null) {
                final int columnIndex = cursor.getColumnIndexOrThrow("key");
                // Each returned row is walked, so either key can be found no matter which order
                // the rows come back in.
                while (cursor.moveToNext()) {
                    String key = cursor.getString(columnIndex);
                    if (key != null) {
                        switch (key) {
                            case "sleep_logging_start_time":
                                sleepStartTimeKeyExisting = true;
                                break;
                            case "sleep_logging_end_time":
                                sleepEndTimeKeyExisting = true;
                                break;
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ContentValues startTimeContentValues = new ContentValues();
        startTimeContentValues.put("key", "sleep_logging_start_time");
        // LocalTime.toString writes the time as HH:mm:ss.SSS, so 22:00 is stored as
        // "22:00:00.000", which getSleepLoggingInterval parses back into the same time.
        startTimeContentValues.put("value", sleepStartTime.toString());
        ContentValues endTimeContentValues = new ContentValues();
        endTimeContentValues.put("key", "sleep_logging_end_time");
        endTimeContentValues.put("value", sleepEndTime.toString());

        // The start and end times are written in two separate calls, start first. If the second
        // call throws, the start time has already been saved.
        if (sleepStartTimeKeyExisting) {
            context.getContentResolver().update(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, startTimeContentValues,
                    "key=?", new String[] { "sleep_logging_start_time" });
        } else {
            context.getContentResolver().insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, startTimeContentValues);
        }

        if (sleepEndTimeKeyExisting) {
            context.getContentResolver().update(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, endTimeContentValues,
                    "key=?", new String[] { "sleep_logging_end_time" });
        } else {
            context.getContentResolver().insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, endTimeContentValues);
        }
    }
}
