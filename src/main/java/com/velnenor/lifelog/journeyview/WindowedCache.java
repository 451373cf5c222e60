/*
 * Tracks which indexed resources are loaded under a size budget, and calls a Loader to estimate,
 * load and unload each one. Loaded entries sit in a deque whose two ends are the low and high
 * edges of a run, so callers add and drop entries at an edge. scrapAll moves every loaded entry
 * into an index-sorted map, where it keeps its resource until load asks for that index again or
 * allocate needs the space. Loaded and scrapped sizes are kept apart, and allocate counts both
 * against mMaxSize. Entry objects are reused through a pool.
 */
package com.velnenor.lifelog.journeyview;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.TreeMap;

public class WindowedCache {
    public static final int FIRST = 0;
    public static final int LAST = 1;
    /**
     * Returned by unload and get when the deque is empty.
     */
    private static final int INVALID_INDEX = Integer.MIN_VALUE;
    private final int mMaxSize;
    private final Loader mLoader;
    private final ArrayList<Reloadable> mReloadablePool;
    /**
     * The head is the FIRST edge and the tail the LAST edge; load and unload only touch the two
     * ends.
     */
    private final ArrayDeque<Reloadable> mLoadedItems;
    /**
     * Keyed by index, so load can find a scrapped index directly and unloadFromScrapped drops the
     * lowest index first.
     */
    private final TreeMap<Integer, Reloadable> mScrappedItems;

    /**
     * Sum of mResourceSize over mLoadedItems; scrapAll moves it into mScrappedSize and load moves
     * a revived entry's share back.
     */
    private int mLoadedSize;
    private int mScrappedSize;

    private static class Reloadable {
        public int mIndex;
        public int mResourceSize;

        public Reloadable set(int index, int resourceSize) {
            mIndex = index;
            mResourceSize = resourceSize;
            return this;
        }

        @Override
        public String toString() {
            return "Reload[" + mIndex + "]";

        }

        /**
         * Equality and hash use only mIndex, so two entries with the same index but different
         * sizes compare equal.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Reloadable && ((Reloadable) o).mIndex == mIndex;
        }

        @Override
        public int hashCode() {
            return mIndex;
        }
    }

    public interface Loader {
        int onEstimateResourceSize(int index);
        void onLoadResource(int index);
        void onUnloadResource(int index);
    }

    public WindowedCache(int maxSize, Loader loader) {
        mMaxSize = maxSize;
        mLoader = loader;
        mReloadablePool = new ArrayList<Reloadable>();
        mLoadedItems = new ArrayDeque<Reloadable>();
        mScrappedItems = new TreeMap<Integer, Reloadable>();
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public int getLoadedSize() {
        return mLoadedSize;
    }

    public int getNbrLoadedItems() {
        return mLoadedItems.size();
    }

    /**
     * Uses a fresh estimate and ignores scrapped space, unlike allocate, which counts that space
     * and may evict it. Example: max 10 and loaded 7 give true for an estimate of 3 and false for
     * 4.
     */
    public boolean isSpaceAvailableFor(int index) {
        int resourceSize = mLoader.onEstimateResourceSize(index);
        return mLoadedSize + resourceSize <= mMaxSize;
    }

    public boolean load(int index, int toEdge) {
        boolean result = true;
        // A scrapped entry is revived without allocate or onLoadResource, because its size is
        // already in the total; the size only moves from mScrappedSize to mLoadedSize.
        Reloadable scrapped = mScrappedItems.remove(Integer.valueOf(index));
        if (scrapped != null) {
            mScrappedSize -= scrapped.mResourceSize;
            mLoadedSize += scrapped.mResourceSize;
            if (toEdge == FIRST) {
                mLoadedItems.addFirst(scrapped);
            } else {
                mLoadedItems.addLast(scrapped);
            }
        } else {
            int resourceSize = mLoader.onEstimateResourceSize(index);
            // Only a failed allocate makes load return false; the entry is pushed before
            // onLoadResource is called.
            if (allocate(resourceSize, toEdge)) {
                if (toEdge == FIRST) {
                    mLoadedItems.addFirst(obtainReloadable(index, resourceSize));
                } else {
                    mLoadedItems.addLast(obtainReloadable(index, resourceSize));
                }
                mLoader.onLoadResource(index);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * onUnloadResource runs before the size is subtracted and the entry goes back to the pool.
     */
    public int unload(int fromEdge) {
        if (!mLoadedItems.isEmpty()) {
            Reloadable item;
            if (fromEdge == FIRST) {
                item = mLoadedItems.removeFirst();
            } else {
                item = mLoadedItems.removeLast();
            }
            if (item != null) {
                int mIndex = item.mIndex;
                mLoader.onUnloadResource(mIndex);
                mLoadedSize -= item.mResourceSize;
                recycleReloadable(item);
                return mIndex;
            }
        }
        return INVALID_INDEX;
    }

    public int get(int fromEdge) {
        int mIndex;
        if (!mLoadedItems.isEmpty()) {
            Reloadable item;
            if (fromEdge == FIRST) {
                item = mLoadedItems.getFirst();
            } else {
                item = mLoadedItems.getLast();
            }
            mIndex = item.mIndex;
        } else {
            mIndex = INVALID_INDEX;
        }
        return mIndex;
    }

    /**
     * Scrapped entries are unloaded first, lowest index first, then loaded ones from the tail, so
     * the Loader sees onUnloadResource for each entry.
     */
    public void clear() {
        clearScrapped();
        while (!mLoadedItems.isEmpty()) {
            unload(LAST);
        }
    }

    /**
     * Fails only when size is not below mMaxSize. Otherwise it frees space in two rounds and then
     * counts size as loaded, even if the loops ran out of entries. Example: max 10, loaded 6,
     * scrapped 3, size 4: scrapped entries go first, and once 6 + 0 + 4 = 10 no loaded entry is
     * touched.
     */
    private boolean allocate(int size, int toEdge) {
        boolean result = false;
        if (size < mMaxSize) {
            // Make sure clearing the scrapped cache is enough
            // before starting to batter the loaded cache
            while ((mLoadedSize + mScrappedSize + size) > mMaxSize) {
                if (!mScrappedItems.isEmpty()) {
                    unloadFromScrapped();
                } else {
                    break;
                }
            }
            while ((mLoadedSize + mScrappedSize + size) > mMaxSize) {
                if (!mLoadedItems.isEmpty()) {
                    // Evicts from the edge opposite the one being filled: a load at FIRST drops
                    // the tail, and a load at LAST drops the head.
                    if (toEdge == 0) {
                        unload(LAST);
                    } else {
                        unload(FIRST);
                    }
                } else {
                    break;
                }
            }
            mLoadedSize += size;
            result = true;
        }
        return result;
    }

    /**
     * Resources stay loaded and only the bookkeeping moves, so a later load of the same index
     * skips the Loader.
     */
    public void scrapAll() {
        while (!mLoadedItems.isEmpty()) {
            Reloadable item = mLoadedItems.removeFirst();
            mScrappedItems.put(item.mIndex, item);
        }

        mScrappedSize += mLoadedSize;
        mLoadedSize = 0;
    }

    public boolean unloadFromScrapped() {
        boolean result;
        if (!mScrappedItems.isEmpty()) {
            // firstKey is the lowest scrapped index.
            Reloadable item = mScrappedItems.remove(mScrappedItems.firstKey());
            mLoader.onUnloadResource(item.mIndex);
            mScrappedSize -= item.mResourceSize;
            recycleReloadable(item);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private void clearScrapped() {
        while (!mScrappedItems.isEmpty()) {
            unloadFromScrapped();
        }
    }

    /**
     * Takes the most recently recycled entry when the pool has one.
     */
    private Reloadable obtainReloadable(int index, int resourceSize) {
        return mReloadablePool.isEmpty() ? new Reloadable().set(index, resourceSize) :
            mReloadablePool.remove(mReloadablePool.size() - 1).set(index, resourceSize);
    }

    private void recycleReloadable(Reloadable reloadable) {
        if (reloadable != null) {
            mReloadablePool.add(reloadable);
        }
    }

}
