package com.velnenor.lifelog.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.provider.OfflineProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle common contentProvider interaction
 */
class ContentHelper {

    private ContentHelper() {
    }

    /**
     * An object that can handle rows returned from a database
     * query.
     *
     * @param <T> Type of returned object to be created
     */
    static abstract class RowHandler<T> {

        /**
         * Should contain all code required to get a object from a valid cursor.
         *
         * @param cur containing data
         * @return the object
         */
        public abstract T extractRowData(Cursor cur);
    }

    /**
     * Unlike RowHandler, one cursor row may expand into several objects, and they are all appended
     * to the result.
     */
    static abstract class ListRowHandler<T> {

        /**
         * Should contain all code required to get a list of objects from a valid cursor.
         *
         * @param cur containing data
         * @return the objects
         */
        public abstract List<T> extractRowData(Cursor cur);
    }

    /**
     * Applies a batch
     *
     * @param cr   ContentResolver to be used
     * @param cops operation list to be applied
     */
    static void apply(ContentResolver cr, ArrayList<ContentProviderOperation> cops) {
        try {
            // An empty batch is not sent to the provider.
            if (cops.size() > 0) {
                cr.applyBatch("com.velnenor.lifelog", cops);
            }
        } catch (RemoteException | OperationApplicationException e) {
            // Failures are only logged and not rethrown, so callers cannot tell whether the batch
            // was applied.
            Logger.d("Exception in applyBatch : " + e.getMessage());
        }
    }

    /**
     * Generic implementation of querying a database of T-objects. List is
     * composed of as many single objects that matches the query. If no data
     * could be matches, or no data is present in provider a list with 0 element
     * is returned.
     *
     * @param <T>         The Type of object that should be collected
     * @param cr          ContentResolver to be used
     * @param uri         URI to be queried
     * @param whereClause Query for db
     * @param rowHandler  implementation of RowHandler that handles data extraction
     *                    from a cursor
     * @return List<T> all found objects or empty list
     */
    static <T> List<T> queryAllTemplate(ContentResolver cr, Uri uri,
                                        String whereClause, String[] whereArgs, String orderBy, RowHandler<T> rowHandler) {
        List<T> all = new ArrayList<T>();
        try (Cursor cur = cr.query(uri, null, whereClause, whereArgs, orderBy)) {
            // A null cursor, when the provider is unavailable, gives an empty list rather than
            // null.
            if (cur != null) {
                while (cur.moveToNext()) {
                    T data = rowHandler.extractRowData(cur);
                    // A handler can return null to skip a row it cannot or should not convert.
                    if (data != null) {
                        all.add(data);
                    }
                }
            }

        }
        return all;
    }

    /**
     * Generic implementation of querying a database of T-objects. List is
     * composed of all objects extracted from the rows that match the query.
     * If no data could be matches, or no data is present in provider a list
     * with 0 element is returned.
     *
     * @param <T>        The Type of object that should be collected
     * @param cr         ContentResolver to be used
     * @param uri        URI to be queried
     * @param selection  Query for db
     * @param rowHandler implementation of ListRowHandler that handles data extraction
     *                   from a cursor
     * @return List<T> all found objects or empty list
     */
    static <T> List<T> queryAllTemplate(ContentResolver cr, Uri uri,
                                        String selection, String[] whereArgs, String orderBy,
                                        ListRowHandler<T> rowHandler) {
        List<T> all = new ArrayList<T>();
        try (Cursor cur = cr.query(uri, null, selection,
                whereArgs, orderBy)) {
            // A null cursor gives an empty list, and a null list from the handler adds nothing.
            if (cur != null) {
                while (cur.moveToNext()) {
                    List<T> data = rowHandler.extractRowData(cur);
                    if (data != null) {
                        all.addAll(data);
                    }
                }
            }

        }
        return all;
    }

    /**
     * Generic implementation of querying a database for a single T-object,
     * extracted from the first row that matches the query.
     *
     * @param <T>        The Type of object that should be collected
     * @param cr         ContentResolver to be used
     * @param uri        URI to be queried
     * @param selection  Query for db
     * @param rowHandler implementation of RowHandler that handles data extraction
     *                   from a cursor
     * @return T first found object or null
     */
    static <T> T queryOneTemplate(ContentResolver cr, Uri uri,
                                  String selection, String[] whereArgs, String orderBy, RowHandler<T> rowHandler) {
        T result = null;
        // Only the first row is read, so orderBy decides which match is returned. The result is
        // null when there is no cursor, no row, or the handler returns null.
        Cursor cur = cr.query(uri, null, selection,
                whereArgs, orderBy);
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    result = rowHandler.extractRowData(cur);
                }
            } finally {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Returns epoch time in millis for the current oldest value in supplied table
     *
     * @param cr  ContentResolver to be used
     * @param uri URI to be queried
     * @return Long.MAX_VALUE if no matching value is found
     */
    static long getTimeForOldestValue(ContentResolver cr, Uri uri) {
        String timeToUse = "start_time";
        // The URI is compared by reference, so only these exact constants select the timestamp
        // column. An equal URI built elsewhere falls back to start_time.
        if (uri == OfflineProvider.URI_HEARTRATE_DATA ||
                uri == MoveProvider.URI_HEARTRATE_DATA) {
            timeToUse = "timestamp";
        } else if (uri == OfflineProvider.URI_STRESS_DATA ||
                uri == MoveProvider.URI_STRESS_DATA) {
            timeToUse = "timestamp";
        }
        // LIMIT 1 is appended to the sort order, so only the smallest time is fetched.
        try (Cursor cur = cr.query(uri, new String[]{timeToUse}, null, null,
                timeToUse + " ASC LIMIT 1")) {
            if (cur != null && cur.moveToFirst()) {
                return cur.getLong(0);
            } else {
                // MAX_VALUE sorts after every real time, so an empty table never counts as the
                // oldest when results are compared.
                return Long.MAX_VALUE;
            }
        }
    }

}
