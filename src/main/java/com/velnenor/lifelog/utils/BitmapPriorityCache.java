package com.velnenor.lifelog.utils;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * A cache to store bitmaps in theirs raw formats, evicting the lowest priority bitmaps first.
 * </p>
 * Uses java.util.concurrent.ConcurrentHashMap to store the bitmaps.
 */
public class BitmapPriorityCache {

  /**
   * The highest priority value a bitmap can have
   */
  private static final int MAX_PRIO = 100;

  /**
   * The hashmap used to store the bitmap references
   */
  private final ConcurrentHashMap<Object, BitmapHolder> mBitmapMap = new ConcurrentHashMap<Object, BitmapHolder>();

  /**
   * The maximum size of the cache in bytes
   */
  private final int mMaxSize;

  /**
   * The preferred size of the cache in bytes
   */
  private final int mPreferredSize;

  /**
   * Used for storing the size of all bitmaps stored in the cache
   */
  private int mSize;

  /**
   * Creates a priority cache with max and preferred size.
   *
   * @param maxSize The maximum size of the cache in bytes
   * @param preferredSize The preferred size of the cache is bytes
   */
  public BitmapPriorityCache(int maxSize, int preferredSize) {
    mMaxSize = maxSize;
    mPreferredSize = preferredSize;
  }

  /**
   * Stores a bitmap to the cache with the given key.
   *
   * @param key The key to store the bitmap as
   * @param bitmap The bitmap to store in the map
   */
  public void put(Object key, Bitmap bitmap) {
    BitmapHolder previous = mBitmapMap.remove(key);
    if (previous != null && previous.bitmap != null) {
      mSize -= previous.bitmap.getByteCount();
    }

    if (bitmap != null) {
      // The size is counted before trimming so that eviction accounts for the bitmap being added.
      // A null bitmap adds nothing.
      mSize += bitmap.getByteCount();
    }

    // Trimming starts only above the maximum and then goes down to the preferred size, so
    // evictions come in batches. For example, with a max of 10 MB and a preferred size of 8 MB, a
    // put that reaches 11 MB evicts until the size is 8 MB or less.
    if (mSize > mMaxSize) {
      trimToPreferredSize(mPreferredSize);
    }
    // The entry is stored after trimming, so it cannot be evicted by its own insert. Every new
    // entry starts at priority 0.
    mBitmapMap.put(key, new BitmapHolder(bitmap, key, 0));
  }

  /**
   * Removes all bitmaps with as low priority as possible until the current size of the cache is
   * below the given preferred size.
   *
   * @param pSize The preferred size of the cache in bytes
   */
  private void trimToPreferredSize(int pSize) {
    // The isEmpty check ends the loop when nothing is left, even if mSize is still above pSize.
    while (mSize > pSize && !mBitmapMap.isEmpty()) {
      BitmapHolder lowestPrio = null;
      for (BitmapHolder currentItem : mBitmapMap.values()) {
        // Each eviction is a full scan of the map. With "<=", the last of several equal-priority
        // entries met in iteration is the one removed, and ConcurrentHashMap gives no fixed
        // iteration order.
        if (lowestPrio == null || currentItem.priority <= lowestPrio.priority) {
          lowestPrio = currentItem;
        }
      }

      if (lowestPrio != null) {
        mBitmapMap.remove(lowestPrio.key);
        if (lowestPrio.bitmap != null) {
          mSize -= lowestPrio.bitmap.getByteCount();
        }
      }
    }
  }

  /**
   * Check if the requested key exists in the cache.
   *
   * @param key The key to check for
   * @return Returns true if there's a bitmap associated with the given key
   */
  public boolean containsKey(Object key) {
    return mBitmapMap.containsKey(key);
  }

  /**
   * Pulls the requested bitmap with the given key out of the cache.
   *
   * @param key The key of the bitmap
   * @return Returns the bitmap associated with the key. Null will be returned if no bitmap were
   * found.
   */
  public Bitmap get(Object key) {
    Bitmap bitmap;
    BitmapHolder bh = mBitmapMap.get(key);
    if (bh != null && bh.bitmap != null) {
      // Each hit raises the priority by one, capped at MAX_PRIO. Priorities therefore stay in
      // 0..100, and often-read bitmaps outlive the rest on trim.
      if (bh.priority < MAX_PRIO) {
        bh.priority++;
      }

      bitmap = bh.bitmap;
    } else {
      bitmap = null;
    }

    return bitmap;
  }

  /**
   * Removes all entries from the cache
   */
  public void clear() {
    mBitmapMap.clear();
    // The byte count is reset along with the map so the next put starts counting from zero.
    mSize = 0;
  }

  /**
   * Enclose the bitmaps in this holder class to store some metadata about the bitmap regarding
   * priority.
   */
  private static class BitmapHolder {

    /**
     * The wrapped bitmap
     */
    private final Bitmap bitmap;

    /**
     * The key this bitmap is stored with
     */
    private final Object key;

    /**
     * The current priority of the bitmap
     */
    private int priority;

    /**
     * <p>
     * Creates a holder for a bitmap.
     * </p>
     *
     * @param bitmap The bitmap to encapsulate
     * @param key The key of the bitmap
     * @param priority The priority of the bitmap
     */
    public BitmapHolder(Bitmap bitmap, Object key, int priority) {
      this.bitmap = bitmap;
      this.key = key;
      this.priority = priority;
    }
  }
}
