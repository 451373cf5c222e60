/*
 * Deletes files that bookmark log rows point to. It queries the log provider for rows of one fixed
 * mimetype, reads each row's data5 column as a Uri, and deletes the file at that Uri's path. The
 * class-level lock serializes calls, and missing files or failed deletions are only logged.
 */
package com.velnenor.lifelog.logger.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.logging.Logger;

import java.io.File;

public class AttachmentFileHandler {
    public static synchronized void deleteAttachmentFiles(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }


        Cursor cursor = null;

        try {
            cursor = queryBookmarkLogs(context);
            // A null cursor is treated as nothing to delete.
            if (cursor == null) {
                return;
            }

            while (cursor.moveToNext()) {
                Uri url = Uri.parse(cursor.getString(cursor.getColumnIndex("data5")));
                String fileName = url.getPath();
                deleteFile(fileName);
            }
        } finally {
            // Closing the cursor in finally releases it even if parsing or deletion throws.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private static Cursor queryBookmarkLogs(Context context) {
        final String[] PROJECTION = {"_id", "data5"};
        final String[] SELECT_ARG = {"vnd.android.cursor.item/vnd.sonymobile.lifelog.logger" +
                ".provider.log.smartwear.life-bookmark_file"};

        return context.getContentResolver().query(
                LogContract.Log.CONTENT_URI, PROJECTION, "mimetype=?", SELECT_ARG, null);
    }

    private static void deleteFile(String fileName) {
        File fileStorage = new File(fileName);
        if (fileStorage.exists()) {
            if (!fileStorage.delete()) {
                Logger.d("Bookmark file delete failed");
            }
        } else {
            Logger.d("Bookmark file does not exist");
        }
    }

}
