package com.velnenor.lifelog.logger.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.util.CursorConverter;

import java.util.Calendar;

/**
 * Helper class containing methods for managing the upload content provider
 */
public class UploadUtils {

    /**
     * Checks if the logger contains any uncached logs.
     *
     * @param context Context for the ContentProviderClient.
     * @return true if it has at least one uncached log, false otherwise.
     */
    public static boolean hasUncachedLogs(Context context) {
        ContentResolver resolver = context.getContentResolver();
        boolean ret = false;
        Cursor cursor = null;
        String[] selectionArgs = new String[] {
                String.valueOf(NOT_CHACHED),
                String.valueOf(NOT_PENDING)
        };

        String selection = Uploads.CacheableColumns.IS_CACHED + "=?" + " AND " + "is_pending" + "=?";
        try {
            // LIMIT is appended through the sort order, so at most one row is fetched, because
            // only existence matters here. The query goes to the log table, not the uploads table,
            // and both arguments are 0.
            cursor = resolver.query(LogContract.Log.CONTENT_URI,
                    LOG_PROJECTION, selection, selectionArgs, "_id" + " DESC LIMIT 1");

            ret = (cursor != null && cursor.getCount() > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Checks if any upload is currently pending and needs to be proceed.
     *
     * @param context Context for the ContentProviderClient.
     * @return true if there is at least one log yet to be uploaded, false otherwise.
     */
    public static boolean hasPendingUploads(Context context) {
        ContentResolver resolver = context.getContentResolver();
        boolean ret = false;
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uploads.CONTENT_URI, PendingUploadQuery.PROJECTION,
                    Uploads.STATUS + "=?", new String[] {
                            String.valueOf(Uploads.STATUS_PENDING)
                    }, null);

            ret = cursor != null && cursor.getCount() != 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Gets the IDs of any pending uploads that needs to be proceed.
     *
     * @param context Context for the ContentProviderClient.
     * @return an array of upload IDs that are pending, or null if there are none.
     */
    public static long[] getPendingUploads(Context context) {
        ContentResolver resolver = context.getContentResolver();
        long[] ret;
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uploads.CONTENT_URI, PendingUploadQuery.PROJECTION,
                    Uploads.STATUS + "=?", new String[] {
                            String.valueOf(Uploads.STATUS_PENDING)
                    }, null);

            // A null cursor and an empty result both give null, never an empty array, so callers
            // must check for null.
            if (cursor == null) {
                return null;
            }
            int numEntries = cursor.getCount();
            if (numEntries == 0) {
                return null;
            }
            ret = new long[numEntries];
            for (int i = 0; i < numEntries; i++) {
                // Rows are read by count, and the result of moveToNext is not checked. ID is 0
                // because _ID is first in PendingUploadQuery.PROJECTION.
                cursor.moveToNext();
                ret[i] = cursor.getLong(PendingUploadQuery.ID);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Updates the status of the upload object. This method sets the status
     * value in the provided {@link android.content.ContentValues} and updates the
     * corresponding entry in the upload table.
     *
     * @param context Context for the ContentProviderClient.
     * @param values The ContentValues for the entry to be updated. It must
     *            contain a mapping to the row's _ID.
     * @param newStatus The new status of the entry.
     */
    public static void updateUploadStatus(Context context, ContentValues values, int newStatus) {
        ContentResolver resolver = context.getContentResolver();
        updateUploadStatus(resolver, values, newStatus);
    }

    /**
     * Updates the status of the upload object. This method sets the status
     * value in the provided {@link android.content.ContentValues} and updates the
     * corresponding entry in the upload table.
     *
     * @param resolver {@link android.content.ContentResolver} for the database.
     * @param values The ContentValues for the entry to be updated. It must
     *            contain a mapping to the column _ID.
     * @param newStatus The new status of the entry.
     */
    public static void updateUploadStatus(ContentResolver resolver, ContentValues values,
            int newStatus) {
        // A missing _ID throws IllegalArgumentException before anything is written.
        Long id = values.getAsLong(Uploads._ID);
        if (id == null) {
            throw new IllegalArgumentException();
        }

        // The caller's ContentValues is changed in place. Every entry in it, including _ID, is
        // written to the matched row.
        values.put(Uploads.STATUS, newStatus);

        resolver.update(Uploads.CONTENT_URI, values, Uploads._ID + "=?",
                new String[] {
                        String.valueOf(id)
                });
    }

    /**
     * Gets the current retry count.
     *
     * @param resolver {@link android.content.ContentResolver} for the database.
     * @param id Id of the upload to get retry count for.
     * @return The current retry count, or -1 if it could not be retrieved.
     */
    public static int getRetryCount(ContentResolver resolver, long id) {
        int retryCount = NO_RETRY_COUNT;

        Cursor cursor = null;
        try {
            cursor = resolver.query(Uploads.CONTENT_URI, RetryUploadQuery.PROJECTION,
                    Uploads._ID + "=?",
                    new String[] {
                            String.valueOf(id)
                    }, null);
            // A null cursor and a missing row both leave the result at -1.
            if (cursor == null) {
                return retryCount;
            }
            int numEntries = cursor.getCount();
            if (numEntries == 0) {
                return retryCount;
            }
            // _ID is unique, so only the first row is read.
            if (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, values);
                retryCount = values.getAsInteger(Uploads.RETRY_COUNT);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retryCount;
    }

    /**
     * Increases the retry value for the provided upload.
     *
     * @param context Context for the ContentProviderClient.
     * @param id The row's ID.
     * @return The resulting retry count.
     */
    public static int incrementRetryCount(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        return incrementRetryCount(resolver, id);
    }

    /**
     * Increases the retry value for the provided upload.
     *
     * @param resolver {@link android.content.ContentResolver} for the database.
     * @param id The row's ID.
     * @return The resulting retry count.
     */
    public static int incrementRetryCount(ContentResolver resolver, long id) {
        // A -1 from the read is returned as is, with no update. Otherwise a stored count of 2 is
        // written back as 3, and 3 is returned.
        int retryCount = getRetryCount(resolver, id);
        if (retryCount == NO_RETRY_COUNT) {
            return retryCount;
        }
        ContentValues values = new ContentValues();
        retryCount++;
        values.put(Uploads.RETRY_COUNT, retryCount);

        int updatedRows = resolver.update(Uploads.CONTENT_URI, values, Uploads._ID + "=?",
                new String[] {
                        String.valueOf(id)
                });
        // When no row is updated, for example because the upload was removed after the read, the
        // result is also -1.
        if (updatedRows <= 0) {
            retryCount = NO_RETRY_COUNT;
        }
        return retryCount;
    }

    /**
     * Clears the retry count value.
     *
     * @param context Context for the ContentProviderClient.
     * @param id The row's ID.
     */
    public static void clearRetryCount(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        clearRetryCount(resolver, id);
    }

    /**
     * Clears the retry count value.
     *
     * @param resolver {@link android.content.ContentResolver} for the database.
     * @param id The row's ID.
     */
    public static void clearRetryCount(ContentResolver resolver, long id) {
        ContentValues values = new ContentValues();
        // For this column, 0 means no errors. An id with no row updates nothing, and no result is
        // returned to show it.
        values.put(Uploads.RETRY_COUNT, 0);

        resolver.update(Uploads.CONTENT_URI, values, Uploads._ID + "=?",
                new String[] {
                        String.valueOf(id)
                });
    }

    private interface RetryUploadQuery {

        /**
         * Projection to use when querying the retry count of an upload.
         */
        String[] PROJECTION = {
                Uploads._ID, Uploads.RETRY_COUNT
        };
    }

    /**
     * ID must stay the position of _ID within PROJECTION.
     */
    private interface PendingUploadQuery {

        /**
         * Projection to use when querying uploads for sending.
         */
        String[] PROJECTION = {
                Uploads._ID, Uploads.STATUS
        };

        /**
         * ID column index for uploads.
         */
        int ID = 0;
    }

    /**
     * Removes an upload and its cache entries from the db.
     *
     * @param context Context for the ContentResolver.
     * @param id The upload ID.
     */
    public static void removeUpload(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        removeUpload(resolver, id);
    }

    /**
     * Removes an upload and its cache entries from the db.
     *
     * @param resolver {@link android.content.ContentResolver} for the database.
     * @param id The upload ID.
     */
    public static void removeUpload(ContentResolver resolver, long id) {
        // Cache rows are removed before the upload row. If the second delete never runs, an upload
        // is left without cache rows, rather than cache rows naming a missing upload id.
        resolver.delete(Uploads.CACHE_URI, Uploads.UploadableColumns.UPLOAD_ID + "=?",
                new String[] {
                        String.valueOf(id)
                });
        resolver.delete(Uploads.CONTENT_URI, Uploads._ID + "=?",
                new String[] {
                        String.valueOf(id)
                });
    }

    /**
     * Clears all logs from database.
     *
     * @param context Context for the ContentResolver.
     */
    public static void clearLogs(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // This is null when no provider is registered for the authority, and then nothing is
        // cleared.
        ContentProviderClient client = resolver.acquireContentProviderClient(Uploads.CONTENT_URI);
        if (client == null) {
            return;
        }
        // getLocalContentProvider gives null when the provider runs in another process, so reset
        // only happens when it is in this process. The cast assumes the authority maps to an
        // UploadProvider.
        UploadProvider provider = (UploadProvider)client.getLocalContentProvider();
        if (provider != null) {
            provider.reset();
        }
        client.release();
    }

    /*
     * Number of days worth of logs to keep in database.
     */
    private static final int LOG_DATA_EXPIRED_DATE = -60;

    /**
     * Removes uploads from database whose modification date is older than
     * the expiry border.
     *
     * @param context {@link Context}.
     */
    public static synchronized void cleanUpLogs(Context context) {
        // The method is synchronized on the class, so overlapping calls run one after another.
        // LOG_DATA_EXPIRED_DATE is negative, so this moves the local calendar back 60 days at the
        // same time of day. Uploads modified before that instant are removed together with their
        // cache rows.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, LOG_DATA_EXPIRED_DATE);
        // This is in milliseconds since the epoch, the same unit as DATE_MODIFIED.
        final long borderTimeMills = calendar.getTimeInMillis();
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = resolver.query(Uploads.CONTENT_URI, DELETE_UPLOAD_PROJECTION,
                    Uploads.DATE_MODIFIED + " < ?", new String[] {
                            String.valueOf(borderTimeMills)
                    }, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(Uploads._ID);
                    long id = cursor.getLong(columnIndex);
                    removeUpload(resolver, id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * getRetryCount and incrementRetryCount return this when the row cannot be read or updated.
     * Stored counts are only set to 0 or incremented from a read value, so they stay distinct from
     * it.
     */
    private static final int NO_RETRY_COUNT = -1;

    /**
     * 0 is the is_cached value that hasUncachedLogs filters on. NOT_PENDING gives the same 0 for
     * is_pending.
     */
    private static final int NOT_CHACHED = 0;

    private static final int NOT_PENDING = 0;

    private static final String[] DELETE_UPLOAD_PROJECTION = new String[] {
            Uploads._ID, Uploads.DATE_MODIFIED
    };

    /**
     * hasUncachedLogs only checks whether a row comes back, so these columns are fetched but never
     * read.
     */
    private static final String[] LOG_PROJECTION = new String[] {
            "_id",
            "uuid",
            Uploads.UploadableColumns.USER,
            "mimetype",
            "time",
            "timezone_offset",
            "is_pending",
            "data_version",
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8",
            "data9",
            "data10",
            "data11",
            "data12",
            "data13",
            "data14",
            "data15",
            "data16",
            "data17",
            "data18",
            "data19",
            "data20",
            Uploads.CacheableColumns.IS_CACHED,
    };

}
