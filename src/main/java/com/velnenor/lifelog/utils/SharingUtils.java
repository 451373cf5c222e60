package com.velnenor.lifelog.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility methods for social sharing.
 */
public class SharingUtils {
    /**
     * Must match the authority of the FileProvider declared for the app. The files-dir "sharing"
     * folder must be within its configured paths, or getUriForFile throws
     * IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.velnenor.lifelog.fileprovider";

    private static final String IMAGE_DIRECTORY = "/sharing";

    private static final String IMAGE_FILE_NAME = "lifelog_activity";

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value.
     */
    public static final Format PNG = new Format() {

        @Override
        public String getType() {
            return "image/png";
        }

        @Override
        public String getFileName(String baseFileName) {
            return IMAGE_FILE_NAME + ".png";
        }

        @Override
        public Bitmap.CompressFormat getCompressionFormat() {
            return Bitmap.CompressFormat.PNG;
        }

        @Override
        public int getQuality() {
            return 100;
        }
    };

    private static final Format JPEG = new Format() {

        @Override
        public String getType() {
            return "image/jpeg";
        }

        @Override
        public String getFileName(String baseFileName) {
            return IMAGE_FILE_NAME + ".jpeg";
        }

        @Override
        public Bitmap.CompressFormat getCompressionFormat() {
            return Bitmap.CompressFormat.JPEG;
        }

        @Override
        public int getQuality() {
            return 100;
        }
    };

    /**
     * Shares an image using the Android sharing intent. The image will be saved within the app data
     * directory. Defaults to JPEG with 100% quality.
     *
     * @param context Context used to create the sharing intent and save the image.
     * @param bitmap Bitmap to be shared.
     */
    public static void shareImage(Context context, Bitmap bitmap) {
        shareImage(context, bitmap, JPEG);
    }

    /**
     * Shares a bitmap in a given format using the Android sharing intent. The image will be saved
     * within the app data directory.
     *
     * @param context Context used to create the sharing intent and save the image.
     * @param bitmap Bitmap to be shared.
     * @param format Format to use when storing the bitmap.
     */
    public static void shareImage(Context context, Bitmap bitmap, Format format) {
        // Returns at once without a result. The file is written on a background thread and the
        // chooser opens later on the main thread. The bitmap must stay unrecycled until the task
        // has used it.
        new ShareImageTask(context, bitmap, format).execute();
    }

    // Stores the bitmap in the app's data directory.
    private static File storeBitmapAsPng(Context context, Bitmap bitmap, Format format) {
        // Returns null on any failure. Each format writes one fixed file name, so every share
        // replaces the previous image in that format.
        File imageFile = new File(getFilePath(context));
        if (!imageFile.exists()) {
            if (!imageFile.mkdirs()) {
                Logger.d(LogcatCategory.DEFAULT, "Failed to create directories: "
                             + imageFile.getAbsolutePath());
                return null;
            }
        }
        imageFile = new File(imageFile, format.getFileName(IMAGE_FILE_NAME));
        // If the old image cannot be removed, null is returned and nothing is shared.
        if (imageFile.exists() && !imageFile.delete()) {
            Logger.d(LogcatCategory.DEFAULT, "Failed to delete old activity image: "
                         + imageFile.getAbsolutePath());
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bitmap.setHasAlpha(true);
            bitmap.compress(format.getCompressionFormat(), format.getQuality(), out);
            out.flush();
        } catch (IOException e) {
            imageFile = null; // May be a partial write - flag as unhelpful.
            Logger.d(LogcatCategory.DEFAULT, "Failed to save bitmap to file.", e);
        }
        return imageFile;
    }

    private static String getFilePath(Context context) {
        return context.getFilesDir() + IMAGE_DIRECTORY;
    }

    /**
     * Interface defining properties required by the SharingUtils functionality.
     */
    interface Format {
        String getType();

        String getFileName(String baseFileName);

        Bitmap.CompressFormat getCompressionFormat();

        int getQuality();
    }

    /**
     * Keeps only the application context, so the calling activity is not held while the file is
     * written.
     */
    private static class ShareImageTask extends AsyncTask<Void, Void, File> {
        final Context mAppContext;
        final Bitmap mBitmap;
        final Format mFormat;

        public ShareImageTask(Context context, Bitmap bitmap, Format format) {
            mAppContext = context.getApplicationContext();
            mBitmap = bitmap;
            mFormat = format;
        }

        @Override
        protected File doInBackground(Void... params) {
            return storeBitmapAsPng(mAppContext, mBitmap, mFormat);
        }

        @Override
        protected void onPostExecute(File result) {
            // A null result means storing failed. The user sees no chooser and gets no message
            // beyond the debug log.
            if (result == null || mAppContext == null) {
                return;
            }
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType(mFormat.getType());
            final Uri imageUri = FileProvider.getUriForFile(mAppContext, AUTHORITY, result);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The provider is not exported: the receiving app may read the image only by this grant.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final String description = mAppContext.getResources().getString(
                    R.string.social_sharing_app_chooser_description);
            final Intent chooserIntent = Intent.createChooser(sharingIntent, description);
            // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from the
            // application context, not an activity. FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the
            // chooser out of the recent apps list.
            final int chooserIntentFlags =
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
            chooserIntent.addFlags(chooserIntentFlags);
            mAppContext.startActivity(chooserIntent);
        }
    }

}
