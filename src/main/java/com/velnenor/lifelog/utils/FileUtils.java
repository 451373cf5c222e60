package com.velnenor.lifelog.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * {@link FileUtils} provides helper methods for file operations.
 */
public class FileUtils {
    /**
     * Base URI for downloads; the numeric document id is appended to it.
     */
    private static final String PATH_DOWNLOADS = "content://downloads/public_downloads";

    private static final String TYPE_PRIMARY = "primary";
    private static final String TYPE_FILE = "file";
    private static final String TYPE_CONTENT = "content";

    private static final String MEDIA_TYPE_IMAGE = "image";
    private static final String MEDIA_TYPE_VIDEO = "video";
    private static final String MEDIA_TYPE_AUDIO = "audio";

    private static final String DOCUMENT_MEDIA = "com.android.providers.media.documents";
    private static final String DOCUMENT_DOWNLOADS = "com.android.providers.downloads.documents";

    private static final String DOCUMENT_EXTERNAL_STORAGE =
            "com.android.externalstorage.documents";

    /**
     * Retrieves the actual path from an URI. This is useful for APIs where a path is needed instead
     * of an URI. The URI will be different depending on how the file was selected, however we can
     * use {@link ContentResolver} to query the data column in the media store database to get the
     * path.
     *
     * @param context The {@link Context} to use for the {@link ContentResolver}.
     * @param uri The URI to get the real path for.
     * @return String path of the uri, null if it can't be resolved.
     */
    public static String getPath(final Context context, final Uri uri) {
        // For a document URI the document authority is needed to resolve the actual URI to a
        // file path.
        if (DocumentsContract.isDocumentUri(context, uri)) {

            String docId = DocumentsContract.getDocumentId(uri);
            String path = null;
            // An unknown authority leaves path null.
            switch (uri.getAuthority()) {
                case DOCUMENT_EXTERNAL_STORAGE:
                    // Ids have the form "type:relativePath"; for example, "primary:DCIM/a.jpg"
                    // maps to the external storage root + "/DCIM/a.jpg".
                    String[] split = docId.split(":");
                    if (split.length < 2) {
                        Logger.e("Error in uri format");
                        break;
                    }
                    String type = split[0];
                    // Only the primary volume is resolved; other volumes give null.
                    if (TYPE_PRIMARY.equalsIgnoreCase(type)) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    break;
                case DOCUMENT_DOWNLOADS:
                    // Expects a numeric document id; a non-numeric id gives null.
                    final long downloadId;
                    try {
                        downloadId = Long.parseLong(docId);
                    } catch (NumberFormatException e) {
                        Logger.e("Error in uri format");
                        break;
                    }
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse(PATH_DOWNLOADS),
                            downloadId);

                    path = getDataColumn(context, contentUri, null, null);
                    break;
                case DOCUMENT_MEDIA:
                    // Ids have the form "image:42"; the part after the colon is matched against
                    // the row _id.
                    String[] splitMedia = docId.split(":");
                    if (splitMedia.length < 2) {
                        Logger.e("Error in uri format");
                        break;
                    }
                    String typeMedia = splitMedia[0];
                    Uri newUri = null;
                    switch (typeMedia) {
                        case MEDIA_TYPE_IMAGE:
                            newUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case MEDIA_TYPE_VIDEO:
                            newUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case MEDIA_TYPE_AUDIO:
                            newUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                    }

                    // Media types other than image, video and audio give null.
                    if (newUri == null) {
                        break;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = {splitMedia[1]};
                    path = getDataColumn(context, newUri, selection, selectionArgs);
                    break;
            }
            return path;
        } else if (TYPE_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // Plain content URIs are queried directly, with no selection.
            return getDataColumn(context, uri, null, null);
        } else if (TYPE_FILE.equalsIgnoreCase(uri.getScheme())) {
            // File URIs already carry the path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * Asks a {@link ContentResolver} for a matching path. This is an sub-method to {@link
     * #getPath(Context, Uri)} and will not normally be used directly.
     * @param context The {@link Context} to use for the {@link ContentResolver}.
     * @param uri The URI to get the real path for.
     * @param selection The type of selection, default, null will be used.
     * @param selectionArgs The actual selection.
     * @return String path of the uri, null if it can't be resolved.
     */
    private static String getDataColumn(Context context, Uri uri,
                                        String selection, String[] selectionArgs) {
        // MediaStore column that holds the file path.
        final String dataColumn = "_data";
        final String[] projection = { dataColumn };

        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection,
                selectionArgs, null)) {
            // A null or empty cursor gives null; only the first row is read. A result without the
            // column makes getColumnIndexOrThrow throw IllegalArgumentException.
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(dataColumn);
                return cursor.getString(columnIndex);
            }
        }
        return null;
    }
}
