/*
 * Lazily builds one shared image cache with fixed thumbnail, pool and HTTP cache sizes and HTTP
 * expiry times. It also defines a value token that pairs an image position with a thumbnail URI.
 * The cache is created on the first getImageCache call, and later calls return that same instance.
 */
package com.velnenor.lifelog.utils;

import android.content.Context;

import com.velnenor.picnic.HttpCacheConfig;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.thumbnailcache.ImageCacheFactory;

public class PicnicUtils {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; passed as both the second and third setDefaultConfig
     * arguments.
     */
    private static final int IMAGE_POOL_SIZE = 2 * 1024 * 1024;

    private static final int THUMBNAIL_CACHE_SIZE = 5 * 1024 * 1024;

    private static final int HTTP_CACHE_SIZE = 20 * 1024 * 1024;

    /**
     * 60 * 60 = 3600, so the default expiry is 15 * 24 * 3600 = 1,296,000 and the minimum is 1800.
     */
    private static final int HOUR = 60 * 60;

    private static final int DEFAULT_HTTP_EXPIRE_TIME = 15 * 24 * HOUR;

    private static final int MIN_HTTP_EXPIRE_TIME = HOUR / 2;

    private static ImageCache sImageCache = null;

    private PicnicUtils() {
    }

    /**
     * Get image cache.
     * @param context the context.
     * @return image cache instance.
     */
    public static ImageCache getImageCache(Context context) {
        // Only the first call's context builds the cache; contexts passed on later calls are
        // ignored.
        if (null == sImageCache) {
            ImageCacheConfig.Builder imagebuilder = new ImageCacheConfig.Builder();
            imagebuilder.setDefaultConfig(THUMBNAIL_CACHE_SIZE, IMAGE_POOL_SIZE, IMAGE_POOL_SIZE);
            ImageCacheConfig imageConfig = imagebuilder.create();
            HttpCacheConfig httpCacheConfig = new HttpCacheConfig(
                    DEFAULT_HTTP_EXPIRE_TIME,
                    MIN_HTTP_EXPIRE_TIME,
                    HTTP_CACHE_SIZE);
            ImageCacheFactory factory = new ImageCacheFactory(imageConfig);
            sImageCache = factory.create(context, httpCacheConfig, null, null);
        }
        return sImageCache;
    }

    /**
     * Token identifying an image by position and thumbnail URI.
     */
    public static class PicnicToken {

        private int mPosition;
        private String mThumbnailUri;

        /**
         * Constructor of PicnicToken.
         * @param position of image.
         * @param thumbnailUri of image.
         */
        public PicnicToken(int position, String thumbnailUri) {
            mPosition = position;
            mThumbnailUri = thumbnailUri;
        }

        @Override
        public int hashCode() {
            // Matches equals field for field, so equal tokens hash alike; for position 2 and a
            // null URI the result is 31 * (31 + 2) + 0 = 1023.
            final int prime = 31;
            int result = 1;
            result = prime * result + mPosition;
            result = prime * result
                    + ((mThumbnailUri == null) ? 0 : mThumbnailUri.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so a subclass instance never equals a PicnicToken.
            if (getClass() != obj.getClass()) {
                return false;
            }
            PicnicToken other = (PicnicToken) obj;
            if (mPosition != other.mPosition) {
                return false;
            }
            // Two tokens whose URIs are both null count as equal when their positions match.
            if (mThumbnailUri == null) {
                if (other.mThumbnailUri != null) {
                    return false;
                }
            } else if (!mThumbnailUri.equals(other.mThumbnailUri)) {
                return false;
            }
            return true;
        }

    }

}
