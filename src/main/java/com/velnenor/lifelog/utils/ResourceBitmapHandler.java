/*
 * Serves bitmaps decoded from resources, keyed by resource id in a BitmapPriorityCache. A lookup
 * returns a cached bitmap at once. Otherwise it returns null, decodes the bitmap in the
 * background, caches it, and passes it to the caller's ResultRunnable on the main thread. Each
 * cache access is synchronized on the cache.
 */
package com.velnenor.lifelog.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceBitmapHandler {
    private final BitmapPriorityCache mPrioCache;
    /**
     * Because the executor is static, all handlers share one thread and decodes run one at a time
     * in request order.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public ResourceBitmapHandler(int maxSize, int preferredSize) {
        mPrioCache = new BitmapPriorityCache(maxSize, preferredSize);
    }

    /**
     * Returns the cached bitmap, or null while it is decoded in the background;
     * postExecutor then receives the decoded bitmap.
     */
    public Bitmap get(final Resources res, final int resId,
            final ResultRunnable postExecutor) {
        synchronized (this.mPrioCache) {
            if (this.mPrioCache.containsKey(Integer.valueOf(resId))) {
                return this.mPrioCache.get(Integer.valueOf(resId));
            }
        }
        new AsyncTask<Void, Void, Bitmap>() {
            protected Bitmap doInBackground(Void... params) {
                // The cache is checked again because an earlier queued request for the same id may
                // already have filled it, which saves a second decode.
                synchronized (ResourceBitmapHandler.this.mPrioCache) {
                    if (ResourceBitmapHandler.this.mPrioCache.containsKey(Integer.valueOf(resId))) {
                        return ResourceBitmapHandler.this.mPrioCache
                                .get(Integer.valueOf(resId));
                    }
                }
                // Decoding runs outside the lock so lookups are not blocked meanwhile.
                final Bitmap bmp = BitmapFactory.decodeResource(res, resId);

                synchronized (ResourceBitmapHandler.this.mPrioCache) {
                    BitmapPriorityCache cache = ResourceBitmapHandler.this.
                            mPrioCache;
                    cache.put(Integer.valueOf(resId), bmp);
                }
                return bmp;
            }

            protected void onPostExecute(Bitmap bmp) {
                if (postExecutor != null) {
                    // onPostExecute runs on the main thread, and the bitmap is set on the runnable
                    // before run is called.
                    postExecutor.bmp = bmp;
                    postExecutor.run();
                }
            }
        }.executeOnExecutor(sExecutor, new Void[0]);
        return null;
    }

    public void trim() {
        synchronized (mPrioCache) {
            mPrioCache.clear();
        }
    }

    public abstract static class ResultRunnable
            implements Runnable {
        public Bitmap bmp;

        public abstract void run();
    }
}
