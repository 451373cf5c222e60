/*
 * Static query helpers that read the session table through a ContentResolver. Each query closes
 * its cursor through try-with-resources. A caller-supplied RowHandler turns the current cursor row
 * into zero or more items.
 */
package com.velnenor.lifelog.provider.offline;

import android.content.ContentResolver;
import android.database.Cursor;

import com.velnenor.lifelog.logger.provider.SessionContract;

import java.util.ArrayList;
import java.util.List;

class OfflineContentHelper {

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static methods.
     */
    private OfflineContentHelper(){}

    /**
     * The handler reads the cursor's current row only and must not move the cursor, since the
     * templates move it themselves.
     */
    static abstract class RowHandler<T>{
        public abstract List<T> extractRowData(Cursor cursor);
    }

    /**
     * Collects the items from every row in sort order, skipping rows whose handler returns null.
     * It returns an empty list when the cursor is null or has no rows.
     */
    static <T> ArrayList<T> queryAllTemplate (ContentResolver cr, String selection,
                                              String[] selectionArgs, String sortOrder,
                                              RowHandler<T> handler){

        ArrayList<T> returnList = new ArrayList<>();
        try (Cursor c = cr.query(SessionContract.CONTENT_URI_SESSIONS, null, selection, selectionArgs, sortOrder)){
            if(c != null){
                while(c.moveToNext()){
                    List<T> returnedData = handler.extractRowData(c);
                    if (returnedData != null) {
                        returnList.addAll(returnedData);
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * Converts only the first row and keeps the first item of its list. It returns null when there
     * is no cursor, no row, or an empty or null list.
     */
    static <T> T queryOneTemplate(ContentResolver cr, String selection,
                                  String[] selectionArgs, String sortOrder,
                                  RowHandler<T> handler){
        T returnValue = null;

        try (Cursor c = cr.query(SessionContract.CONTENT_URI_SESSIONS, null, selection, selectionArgs, sortOrder)){
            if(c != null && c.moveToFirst()){
                List<T> returnData = handler.extractRowData(c);
                if(returnData != null && !returnData.isEmpty()){
                    returnValue = returnData.get(0);
                }
            }
        }

        return returnValue;
    }

    static long getTimeForOldestValue(ContentResolver contentResolver){
        // Long.MAX_VALUE is kept when the table is empty or the cursor is null, so any real time
        // compares as older.
        long oldestTime = Long.MAX_VALUE;
        // Appending LIMIT to the sort clause makes the query return just the row with the smallest
        // start_time.
        String sortOrder = "start_time" + " ASC LIMIT 1";
        String[] projection = { "start_time" };

        try (Cursor c = contentResolver.query(SessionContract.CONTENT_URI_SESSIONS, projection, null, null, sortOrder)){
            if(c != null){
                if(c.moveToFirst()){
                    oldestTime = c.getLong(0);
                }
            }
        }

        return oldestTime;
    }
}
