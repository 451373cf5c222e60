/*
 * Shared helpers for the exporters: a comparator that orders rows by timestamp, RowItem, which
 * renders one quoted CSV line, and exportToCSV, which writes a list of lines to a named file in
 * the public Downloads folder. Below API R the file is written directly on disk. From R on it goes
 * through MediaStore, and the content URI created for each file name is saved in shared
 * preferences, so later exports overwrite the same entry instead of adding new ones. getFilePath
 * supports that reuse by looking up the on-disk path behind a saved URI.
 */
package com.velnenor.lifelog.service.export;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;

public class ExportUtils {

    /**
     * Orders rows ascending with Long.compare, which avoids the overflow that subtracting two
     * longs could cause; Collections.sort is stable, so rows with equal times keep their insertion
     * order.
     */
    static final Comparator<RowItem> TIMESTAMP_COMPARATOR = new Comparator<RowItem>() {
        public int compare(RowItem row1, RowItem row2) {
            return Long.compare(row1.getTime(), row2.getTime());
        }
    };

    private ExportUtils() {
        // Hide default constructor
    }

    /**
     * Each string in iData becomes one line ending in a newline, written as given with no added
     * quoting; a missing Downloads folder that cannot be created raises an Exception, and I/O or
     * ContentResolver exceptions pass through to the caller.
     */
    static void exportToCSV(Context context, List<String> iData, String fileName) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            File downloadFolder = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Starts true so an existing folder counts as available; only a failed mkdirs sets it
            // to false.
            boolean fileCreated = true;
            if (!downloadFolder.exists()) {
                fileCreated = downloadFolder.mkdirs();
            }
            if (fileCreated) {
                String filePath = downloadFolder.getAbsolutePath() + File.separator + fileName;
                File newFile = new File(filePath);
                // A new FileWriter replaces any earlier file of the same name, so each export
                // overwrites the previous one rather than appending to it.
                FileWriter writer = new FileWriter(newFile);
                StringBuilder sb = new StringBuilder();
                for (String data : iData) {
                    sb.append(data);
                    sb.append("\n");
                }
                writer.append(sb);
                writer.flush();
                writer.close();
                // Up to API 25 the finished file is also registered with DownloadManager so it
                // shows in the system downloads list, and the final true asks for a notification.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    DownloadManager downloadManager = (DownloadManager) context
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    if (downloadManager != null) {
                        downloadManager.addCompletedDownload(fileName, fileName, true,
                                "text/csv", filePath, newFile.length(), true);
                    }
                }
            } else {
                throw new Exception("Failed to fine downloads folder");
            }
        } else {
            String directoryDownload = Environment.DIRECTORY_DOWNLOADS;
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryDownload);
            contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
            Uri uri;
            // The helper returns the URI string saved for fileName, or null when none is stored;
            // null leads to a new MediaStore insert whose URI is then saved.
            String uriPresent = SharedPreferencesHelper.isExportUriPresent(context, fileName);
            if (uriPresent == null) {
                uri = context.getContentResolver()
                        .insert(MediaStore.Files.getContentUri("external"), contentValues);
                SharedPreferencesHelper.setExportUriPresent(context, fileName, uri.toString());
            } else {
                uri = Uri.parse(uriPresent);
                String filePathString = getFilePath(uri, context);
                // A saved URI is replaced by a fresh insert when its path cannot be read, does not
                // contain Download, or contains trashed; for example, a path inside the Download
                // folder ending in LifelogHeartRateData.csv keeps the saved URI.
                if (filePathString == null || !filePathString.contains("Download") || filePathString.contains("trashed")) {
                    uri = context.getContentResolver()
                            .insert(MediaStore.Files.getContentUri("external"), contentValues);
                    SharedPreferencesHelper.setExportUriPresent(context, fileName, uri.toString());
                }
            }
            OutputStream outputStream =
                    context.getContentResolver().openOutputStream(uri, "rwt");
            StringBuilder stringBuilder = new StringBuilder();
            for (String data : iData) {
                stringBuilder.append(data);
                stringBuilder.append("\n");
            }
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            outputStream.write(stringBuilder.toString().getBytes());
            outputStream.close();
        }
    }

    /**
     * Returns the DATA column of the last row the query matches, or null when the API level is
     * below O, no cursor or no rows come back, or an exception occurs; exceptions are logged and
     * the cursor is closed in every case.
     */
    public static String getFilePath(Uri uri, Context context) {
        String data = null;
        Cursor cursor = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null);
        }

        try {
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (cursor.moveToFirst()) {
                    do {
                        data = cursor.getString(column_index);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    public interface ExportDataCallback {

        void onStarted();
    }

    /**
     * One CSV row: mTime is used only for sorting, and mColumns holds the cell texts in output
     * order.
     */
    static class RowItem {

        private long mTime;
        private String[] mColumns;

        RowItem(long iTime, String... iColumns) {
            mTime = iTime;
            mColumns = iColumns;
        }

        public long getTime() {
            return mTime;
        }

        /**
         * Wraps every column in double quotes and joins them with commas, with no comma after the
         * last; for example, columns Time and Stress Value render as "Time","Stress Value", and a
         * null column appears as "null".
         */
        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mColumns.length; i++) {
                sb.append("\"");
                sb.append(mColumns[i]);
                sb.append("\"");
                if (i < mColumns.length - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

    }

}
