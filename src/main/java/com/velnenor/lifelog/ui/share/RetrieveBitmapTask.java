/*
 * Loads an image file as a Bitmap sized to a pixel budget chosen from the device memory class. The
 * background step opens the file and decodes only its bounds. onPostExecute on the UI thread
 * derives a target size from those bounds and hands an ImageRequest, with the caller's rotation,
 * to the ImageCache. Results reach the caller only through Callback.
 */
package com.velnenor.lifelog.ui.share;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.utils.PicnicUtils;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RetrieveBitmapTask extends AsyncTask<Void, Void, BitmapFactory.Options> {

    /**
     * Compared with getMemoryClass(), which is in megabytes; classes below this use the smaller
     * pixel budget.
     */
    private static final int MEMORY_CLASS_THRESHOLD = 96;
    /**
     * Budgets count pixels, not bytes: 921,600 pixels here against 2,073,600 for the large one.
     */
    private static final int IMAGE_SIZE_SMALL = 640 * 480 * 3;
    private static final int IMAGE_SIZE_LARGE = 1920 * 1080 * 1;
    private Context mContext;
    private String mPath;
    private Callback mCallback;
    /**
     * Set once in the constructor and compared with outWidth * outHeight in onPostExecute.
     */
    private final int mMaxMemory;
    private int mRotation;

    public interface Callback {
        void onImageRetrieveSuccess(Bitmap output);

        void onImageRetrieveFail(String msg);
    }

    public RetrieveBitmapTask(Context context, String path, int rotation, Callback callback) {
        mContext = context;
        mPath = path;
        mCallback = callback;
        mRotation = rotation;
        ActivityManager actManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        int maxMem = actManager.getMemoryClass();
        if (maxMem < MEMORY_CLASS_THRESHOLD) {
            mMaxMemory = IMAGE_SIZE_SMALL;
        } else {
            mMaxMemory = IMAGE_SIZE_LARGE;
        }
    }

    //Decode only the image bounds in the background
    @Override
    protected BitmapFactory.Options doInBackground(Void... params) {
        BitmapFactory.Options options = null;
        ContentResolver resolver = mContext.getContentResolver();
        // try-with-resources closes the stream on every path, including the exception paths.
        try (InputStream input = resolver.openInputStream(Uri.fromFile(new File(mPath)))) {
            if (input != null) {
                options = new BitmapFactory.Options();
                // With bounds-only decoding, decodeStream allocates no bitmap and only fills
                // outWidth and outHeight.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);
            }
        } catch (FileNotFoundException e) {
            Logger.e("selected image not found");
        } catch (IOException e) {
            Logger.e("io exception when selecting image");
        }
        // Stays null when the stream is null or an exception was caught, and onPostExecute reports
        // that as a failure.
        return options;
    }

    @Override
    protected void onPostExecute(BitmapFactory.Options options) {
        String message;
        // BitmapFactory leaves the sizes at -1 when the bounds could not be decoded, so
        // non-positive sizes are failures too.
        if (options != null && options.outHeight > 0 && options.outWidth > 0) {
            double scale = 1;
            int pixels = options.outWidth * options.outHeight;
            if (pixels > mMaxMemory) {
                // The square root shrinks both sides equally so the area meets the budget:
                // 4000x3000 is 12,000,000 pixels, scale ≈ 0.4157 gives 1662x1247 = 2,072,514
                // pixels.
                scale = Math.sqrt(mMaxMemory / (double) pixels);
            }
            int width = (int) (options.outWidth * scale);
            int height = (int) (options.outHeight * scale);
            // Both request bounds get the longer scaled side.
            int maxDimension = Math.max(width, height);

            ImageCache cache = PicnicUtils.getImageCache(mContext);
            ImageRequestConfig irc = new ImageRequestConfig.Builder(maxDimension, maxDimension)
                    .setConfig(Bitmap.Config.ARGB_8888)
                    .create();

            ImageCache.ImageListener uploadListener = new ImageCache.ImageListener() {
                @Override
                public void onImageRetrieveSuccess(DecodedImage image, Object newToken) {
                    // A canceled task drops the decoded image without calling either callback, but
                    // failures below are still reported.
                    boolean canceled = isCancelled();
                    if (image != null && !canceled) {
                        Bitmap output = image.getData();

                        mCallback.onImageRetrieveSuccess(output);
                    }
                }

                @Override
                public void onImageRetrieveFail(ErrorInfo info, Object token) {
                    String message = "Error retrieving image: " + info.getMessage();
                    mCallback.onImageRetrieveFail(message);
                }
            };
            ImageRequest request = new ImageRequest(mPath, irc, uploadListener);
            request.setRotation(mRotation);
            cache.retrieveImage(request);
        } else {
            // The message tells a null Options apart from one with non-positive sizes.
            message = "BitmapFactory.Options was " + (options == null ? "null" : "incorrect size.");
            mCallback.onImageRetrieveFail(message);
        }
    }
}
