package com.velnenor.flix.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

import java.util.Map;

/**
 * A cache for {@link Bitmap}s. See {@link LruCache} for more information.
 */
public class BitmapCache {

    /**
     * An entry stored in the cache. Its byte size is what the LRU limit counts.
     */
    public interface BitmapData {
        public Bitmap getBitmap();

        /**
         * Override to return the Bitmap allocation size in bytes, used to calculate the entry's total
         * size.
         */
        public int onCalculateByteSize();
    }

    /**
     * Keys are Objects. int keys are boxed to Integer, so an int key and the equal Integer key
     * share one entry.
     */
    protected LruCache<Object, BitmapData> mCache;
    /**
     * Set only during clear(), so an intended flush logs no eviction warnings.
     */
    private boolean mClearing;

    /**
     * Constructor.
     *
     * @param percentageOfAllowedMemory
     *            fraction of the maximum memory the application will use for bitmap caching.
     */
    public BitmapCache(float percentageOfAllowedMemory) {
        // The size is passed in kilobytes, so the byte limit is rounded down to a whole KB. A
        // fraction of 0.25 with a 256 MiB heap gives 65536 KB, that is 67108864 bytes.
        this(calculateMaxSize(percentageOfAllowedMemory) / 1024);
    }

    /**
     * Constructor.
     *
     * @param size
     *            max memory size in kilobytes.
     */
    public BitmapCache(int size) {
        // The LruCache limit is in bytes, matching sizeOf().
        mCache = new LruCache<Object, BitmapData>(size * 1024) {
            @Override
            protected int sizeOf(Object key, BitmapData value) {
                // The value must stay the same while the entry is cached, since LruCache subtracts
                // the same amount on removal.
                return value.onCalculateByteSize();
            }

            @Override
            protected void entryRemoved(boolean evicted, Object key, BitmapData oldValue,
                    BitmapData newValue) {
                // Warns only for space evictions, not for replacement, explicit removal or
                // clear(). trim() evictions do warn.
                if(FlixConfiguration.sDebugEnabled && evicted && !mClearing) {
                    FlixUsageWarnings.PerformanceWarnings.evictedFromBitmapCache(BitmapCache.this,
                            oldValue.getBitmap());
                }
            }
        };
    }

    /**
     * Loads a Bitmap from a resource. If it is already loaded, the cached bitmap is returned.
     *
     * @param res
     *            resources
     * @param resId
     *            resource id of the bitmap
     * @return the loaded (or cached) bitmap
     */
    public final Bitmap load(Resources res, int resId) {
        return load(res, resId, null);
    }

    /**
     * Loads a Bitmap from a resource. If it is already loaded, the cached bitmap is returned.
     *
     * @param res
     *            resources
     * @param resId
     *            resource id of the bitmap
     * @param opts
     *            options given to the BitmapFactory
     * @return the loaded (or cached) bitmap
     */
    public final Bitmap load(Resources res, int resId, BitmapFactory.Options opts) {
        // Cached under the resource id as a boxed Integer, so get(resId) finds it.
        Bitmap b = get(resId);
        if(b == null) {
            b = decodeResource(res, resId, opts);
            if(b != null) {
                put(resId, b);
            }
        }
        return b;
    }

    /**
     * Gets the Bitmap associated with the given key, or null.
     *
     * @param key
     *            of bitmap
     * @return Bitmap or null if no bitmap exists for the key.
     */
    public final Bitmap get(int key) {
        return get(Integer.valueOf(key));
    }

    /**
     * Gets the Bitmap associated with the given key, or null.
     *
     * @param key
     *            key of bitmap
     * @return Bitmap or null if no bitmap exists for the key.
     */
    public final Bitmap get(Object key) {
        BitmapData cached = getData(key);
        // A missing key and a stored entry whose getBitmap() is null both yield null.
        return cached != null ? cached.getBitmap() : null;
    }

    /**
     * Gets the BitmapData associated with the given key, or null.
     *
     * @param key
     *            of bitmap
     * @return BitmapData or null if no bitmap exists for the key.
     */
    public final BitmapData getData(int key) {
        return getData(Integer.valueOf(key));
    }

    /**
     * Gets the BitmapData associated with the given key, or null.
     *
     * @param key
     *            key of bitmap
     * @return BitmapData or null if no bitmap exists for the key.
     */
    public final BitmapData getData(Object key) {
        return mCache.get(key);
    }

    /**
     * Adds a Bitmap to the cache.
     *
     * @param key
     *            key of bitmap
     * @param bitmap
     *            the bitmap.
     */
    public final void put(int key, Bitmap bitmap) {
        put(Integer.valueOf(key), bitmap);
    }

    /**
     * Adds a Bitmap to the cache.
     *
     * @param key
     *            key of bitmap
     * @param bitmap
     *            the bitmap.
     */
    public final void put(Object key, Bitmap bitmap) {
        putData(key, new DefaultBitmapData(bitmap));
    }

    /**
     * Adds a BitmapData to the cache.
     *
     * @param key
     *            key of bitmap
     * @param bitmapData
     *            the bitmap data to add.
     */
    public final void putData(int key, BitmapData bitmapData) {
        putData(Integer.valueOf(key), bitmapData);
    }

    /**
     * Adds a BitmapData to the cache.
     *
     * @param key
     *            key of bitmap
     * @param bitmapData
     *            the bitmap data to add.
     */
    public final void putData(Object key, BitmapData bitmapData) {
        mCache.put(key, bitmapData);
    }

    /**
     * Adds a Bitmap to the cache, if the key didn't previously exist.
     *
     * @param key
     *            key of bitmap
     * @param bitmap
     *            the bitmap.
     * @return true if the Bitmap was added to the cache, else false.
     */
    public final boolean putIfAbsent(int key, Bitmap bitmap) {
        return putIfAbsent(Integer.valueOf(key), bitmap);
    }

    /**
     * Adds a Bitmap to the cache, if the key didn't previously exist.
     *
     * @param key
     *            key of bitmap
     * @param bitmap
     *            the bitmap.
     * @return true if the Bitmap was added to the cache, else false.
     */
    public final boolean putIfAbsent(Object key, Bitmap bitmap) {
        return putDataIfAbsent(key, new DefaultBitmapData(bitmap));
    }

    /**
     * Adds a BitmapData to the cache, if the key didn't previously exist.
     *
     * @param key
     *            key of bitmap
     * @param bitmapData
     *            the bitmap data to add.
     * @return true if the BitmapData was added to the cache, else false.
     */
    public final boolean putDataIfAbsent(int key, BitmapData bitmapData) {
        return putDataIfAbsent(Integer.valueOf(key), bitmapData);
    }

    /**
     * Adds a BitmapData to the cache, if the key didn't previously exist.
     *
     * @param key
     *            key of bitmap
     * @param bitmapData
     *            the bitmap data to add.
     * @return true if the BitmapData was added to the cache, else false.
     */
    public final boolean putDataIfAbsent(Object key, BitmapData bitmapData) {
        // contains() performs a get, which counts as a hit or a miss and marks the entry most
        // recently used.
        boolean isAbsent = !contains(key);
        if(isAbsent) {
            putData(key, bitmapData);
        }
        return isAbsent;
    }

    /**
     * Replaces an existing Bitmap in the cache.
     *
     * @param key
     *            key of bitmap
     * @param bitmap
     *            the bitmap.
     * @return the replaced bitmap, or null if the key didn't previously exist.
     */
    public final Bitmap replace(int key, Bitmap bitmap) {
        return replace(Integer.valueOf(key), bitmap);
    }

    /**
     * Replaces an existing Bitmap in the cache.
     *
     * @param key
     *            key of bitmap
     * @param bitmap
     *            the bitmap.
     * @return the replaced bitmap, or null if the key didn't previously exist.
     */
    public final Bitmap replace(Object key, Bitmap bitmap) {
        BitmapData replaced = replaceData(key, new DefaultBitmapData(bitmap));
        return replaced != null ? replaced.getBitmap() : null;
    }

    /**
     * Replaces an existing BitmapData in the cache.
     *
     * @param key
     *            key of bitmap
     * @param bitmapData
     *            the bitmap data to add.
     * @return the replaced bitmap, or null if the key didn't previously exist.
     */
    public final BitmapData replaceData(int key, BitmapData bitmapData) {
        return replaceData(Integer.valueOf(key), bitmapData);
    }

    /**
     * Replaces an existing BitmapData in the cache.
     *
     * @param key
     *            key of bitmap
     * @param bitmapData
     *            the bitmap data to add.
     * @return the replaced bitmap, or null if the key didn't previously exist.
     */
    public final BitmapData replaceData(Object key, BitmapData bitmapData) {
        // Stores the entry whether or not the key existed, and returns the previous entry or null.
        return mCache.put(key, bitmapData);
    }

    /**
     * Removes a bitmap and returns it.
     *
     * @param key
     *            key of bitmap
     * @return the removed bitmap, or null if no bitmap exists for the given key.
     */
    public final Bitmap remove(int key) {
        return remove(Integer.valueOf(key));
    }

    /**
     * Removes a bitmap and returns it.
     *
     * @param key
     *            key of bitmap
     * @return the removed bitmap, or null if no bitmap exists for the given key.
     */
    public final Bitmap remove(Object key) {
        BitmapData removed = removeData(key);
        return removed != null ? removed.getBitmap() : null;
    }

    /**
     * Removes a bitmap and returns it.
     *
     * @param key
     *            key of bitmap
     * @return the removed bitmap, or null if no bitmap exists for the given key.
     */
    public final BitmapData removeData(int key) {
        return removeData(Integer.valueOf(key));
    }

    /**
     * Removes a bitmap and returns it.
     *
     * @param key
     *            key of bitmap
     * @return the removed bitmap, or null if no bitmap exists for the given key.
     */
    public final BitmapData removeData(Object key) {
        // A removal is not an eviction, so no warning is logged.
        return mCache.remove(key);
    }

    /**
     * Checks if a bitmap exists in the cache for the given key.
     *
     * @param key
     *            key of bitmap
     * @return true if a bitmap exists for the given key, else false.
     */
    public final boolean contains(int key) {
        return contains(Integer.valueOf(key));
    }

    /**
     * Checks if a bitmap exists in the cache for the given key.
     *
     * @param key
     *            key of bitmap
     * @return true if a bitmap exists for the given key, else false.
     */
    public final boolean contains(Object key) {
        // Uses get(), so a check affects the hit and miss counts and the LRU order.
        return mCache.get(key) != null;
    }

    /**
     * Trims the cache to a given size.
     *
     * @param size
     *            the size to trim to.
     */
    public void trim(int size) {
        // size is in bytes. Least recently used entries are evicted until the total fits, and each
        // eviction may log a warning.
        mCache.trimToSize(size);
    }

    /** Flushes the cache. */
    public final void clear() {
        mClearing = true;
        // evictAll() reports every entry as evicted. mClearing keeps those evictions from being
        // logged.
        mCache.evictAll();
        mClearing = false;
    }

    /**
     * Gets the current size of the cache.
     *
     * @return the total size of the cached bitmaps, in bytes.
     */
    public final int size() {
        // Sum of sizeOf() over all entries, in bytes.
        return mCache.size();
    }

    /**
     * Gets the maximum size of the cache.
     *
     * @return the maximum size of the cache, in bytes.
     */
    public final int maxSize() {
        return mCache.maxSize();
    }

    /** @return the hit count. */
    public int hitCount() {
        return mCache.hitCount();
    }

    /** @return the miss count. */
    public int missCount() {
        return mCache.missCount();
    }

    /** @return the eviction count. */
    public int evictionCount() {
        return mCache.evictionCount();
    }

    /**
     * Returns a copy of the current contents of the cache, ordered from least recently accessed to
     * most recently accessed.
     *
     * @return a copy of the current contents of the cache, ordered from least recently accessed to
     *         most recently accessed.
     * @see LruCache#snapshot()
     */
    public Map<Object, BitmapData> snapshot() {
        // The returned map is a copy, so changing it does not change the cache.
        return mCache.snapshot();
    }

    /**
     * @return the max size in bytes for the LRU cache based on the maximum amount of memory
     *         available to the application.
     */
    protected static int calculateMaxSize(float percentageOfAllowedMemory) {
        long max = Runtime.getRuntime().maxMemory();
        // The product is truncated to an int. A fraction of 0.125 with a 512 MiB heap gives
        // 67108864 bytes.
        return (int)((max * percentageOfAllowedMemory));
    }

    /**
     * Override to load other kinds of bitmaps.
     *
     * @see BitmapFactory#decodeResource(Resources, int, android.graphics.BitmapFactory.Options)
     */
    protected Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        // Hook for subclasses. load() caches whatever non-null bitmap this returns.
        return BitmapFactory.decodeResource(res, id, opts);
    }

    /** Default bitmap data implementation. */
    public static class DefaultBitmapData implements BitmapData {

        private Bitmap mBitmap;

        public DefaultBitmapData(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override
        public Bitmap getBitmap() {
            return mBitmap;
        }

        @Override
        public int onCalculateByteSize() {
            Bitmap bitmap = getBitmap();
            // From KitKat on, the allocation size counts the whole buffer, which can exceed the
            // visible pixels of a reused bitmap.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return bitmap.getAllocationByteCount();
            }
            // Before KitKat, bytes per row times rows is used. A 100 by 50 ARGB_8888 bitmap gives
            // 400 × 50 = 20000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
