/*
 * Decodes an image from a content URI into a Bitmap whose pixel count stays near a budget picked
 * once from the device's memory class. getImage reads the URI twice: first a bounds-only decode to
 * learn the size, then a real decode with an integer sample size, after which
 * adjustImageScaleAndRotation applies EXIF orientation and any remaining down-scale through one
 * matrix. It returns null when a stream cannot be opened, the size is invalid, decoding fails, an
 * IOException occurs, or the calling thread has been interrupted.
 */
package com.velnenor.lifelog.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to load an Image and return the corresponding Bitmap
 * It will handle issues with scale and orientation etc.
 */
public class LoadImageHelper {

    private static final int MEMORY_CLASS_THRESHOLD = 96;
    /**
     * Budgets are pixel counts, not bytes, since they are compared with width times height.
     */
    private static final int IMAGE_SIZE_LARGE = 2073600;
    private static final int IMAGE_SIZE_SMALL = 921600;

    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final int mMaxMemory;

    public LoadImageHelper(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass reports the per-app heap in megabytes; below 96 the smaller pixel budget
        // is used.
        if (activityManager.getMemoryClass() < MEMORY_CLASS_THRESHOLD) {
            mMaxMemory = IMAGE_SIZE_SMALL;
        } else {
            mMaxMemory = IMAGE_SIZE_LARGE;
        }
    }

    /**
     * Method to load an image into a Bitmap.
     * @param uri the uri of the image
     * @return an Bitmap containing the image
     */
    public Bitmap getImage(Uri uri) {
        // Interruption is checked between the slow steps so a cancelled caller stops early with
        // null.
        final Thread thread = Thread.currentThread();
        Bitmap retImg;
        InputStream byteStream = null;
        try {

            byteStream = mContentResolver.openInputStream(uri);
            if (byteStream == null || thread.isInterrupted()) {
                return null;
            }

            // Get bitmap with the correct scale
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(byteStream, null, opts);
            // The bounds decode consumes the stream, so it is closed here and the URI is opened
            // again before the real decode.
            byteStream.close();

            if (opts.outHeight <= 0 || opts.outWidth <= 0) {
                Logger.e("BitmapFactory.Options was invalid size.");
                return null;
            }

            int orgWidth = opts.outWidth;
            int orgHeight = opts.outHeight;

            // Estimate the correct values for the down sampling
            double sampleSize = Math.sqrt((float) mMaxMemory
                    / (orgWidth * orgHeight));

            final int reqWidth = (int) (orgWidth * sampleSize);
            final int reqHeight = (int) (orgHeight * sampleSize);

            int inSampleSize = 1;
            // Images already within budget keep a sample size of 1; in the example 4000 over 1662
            // is about 2.41, floored to 2, decoding about 2000x1500.
            if ((orgWidth * orgHeight) > mMaxMemory) {
                final double orgSize = Math.max(orgWidth, orgHeight);
                double currSize = Math.max(reqWidth, reqHeight);

                double initSampleSize = orgSize / currSize;
                inSampleSize = (int) Math.floor(initSampleSize);
            }

            byteStream = mContentResolver.openInputStream(uri);
            if (byteStream==null || thread.isInterrupted()) {
                return null;
            }

            opts.inSampleSize = inSampleSize;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inJustDecodeBounds = false;
            retImg = BitmapFactory.decodeStream(byteStream, null, opts);

            if (retImg == null || thread.isInterrupted()) {
                return null;
            }

            // Get correct scale and rotation
            Bitmap scaledRetImg = adjustImageScaleAndRotation(mContext, uri, retImg,
                (float) reqWidth / retImg.getWidth());
            // Null means no transform was needed or it failed, so the decoded bitmap is kept;
            // otherwise the decoded one is recycled and the transformed copy returned, with the
            // scale 1662 over 2000, about 0.83, finishing the reduction.
            if (scaledRetImg != null){
                retImg.recycle();
                retImg = scaledRetImg;
            }

        } catch (IOException e) {
            Logger.e("Exception in LoadImageHelper#getImage " + e.getMessage());
            return null;
        } finally {
            // Closes whichever stream is still held, including on early returns and exceptions.
            StreamUtils.closeQuietly(byteStream);
        }

        return retImg;
    }

    /**
     * Scale is applied only when below 1, so images are never enlarged; any exception, or an
     * identity matrix, yields null.
     */
    private Bitmap adjustImageScaleAndRotation(Context context, Uri photoPath,
                                                      Bitmap b, float scale) {
        // It will modify rotation and scale of bitmap if needed.
        Bitmap resBitmap = null;
        try {
            int orientation = ExifUtils.getOrientation(context, photoPath);

            Matrix m = ExifUtils.getTransformationMatrix(orientation);
            if (scale < 1) {
                m.postScale(scale, scale);
            }

            if (!m.isIdentity()) {
                Bitmap rotatedBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                        m, false);
                if (rotatedBmp != null) {
                    resBitmap = rotatedBmp;
                }
            }
        } catch (Exception e) {
            //Intentionally empty
        }
        return resBitmap;
    }

}
