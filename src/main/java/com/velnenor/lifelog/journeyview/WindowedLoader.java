/*
 * Fills a WindowedCache on a Worker thread with a run of indices around a current index.
 * setCachingIndex and reset record the target under mTraverseLock and wake the RefreshTask. Each
 * pass of the task copies those fields, applies any pending clear or scrap, then loads one index
 * on the shorter side of the run, evicting from the far edge when the cache is full. mNextLow and
 * mNextHigh are the next indices to load below and above the run, and the task writes them back as
 * the run grows or shrinks.
 */
package com.velnenor.lifelog.journeyview;

import com.velnenor.flix.util.Worker;

public class WindowedLoader {
    protected static final long LOADING_INTERVAL = 20; // milliseconds
    /**
     * Serialises posting, cancelling and closing the task.
     */
    protected final Object mTaskLock = new Object();
    /**
     * Guards the index fields and flags below, and is the monitor the idle task waits on.
     */
    protected final Object mTraverseLock = new Object();
    protected final WindowedCache mCache;
    protected final Worker mWorker;
    protected final RefreshTask mRefreshTask;
    /**
     * Pending requests from reset and setCachingIndex, consumed by the next pass; a clear takes
     * precedence over a scrap.
     */
    protected boolean mClearCache;
    protected boolean mScrapCache;
    protected boolean mClosed;
    protected int mCurrent;
    protected int mNextLow;
    protected int mNextHigh;
    protected int mSafeThreshold;
    /**
     * Set when setCachingIndex restarts the run. While set, updateLow and updateHigh drop edges
     * computed by the pass in progress against the old run. Each pass clears them when it starts.
     */
    protected boolean mLowUpdated;
    protected boolean mHighUpdated;

    protected class RefreshTask extends Worker.Task {

        @Override
        public void onExecute() throws InterruptedException {
            boolean idle = false;
            int passCurrent = 0;
            while (true) {
                synchronized (mTraverseLock) {
                    // After a pass that loaded nothing, waits until setCachingIndex or reset
                    // notifies, unless they moved the index or range during that pass (their notify
                    // came before this wait). The wait is outside the class lock, so an idle loader
                    // does not hold up the others.
                    if (idle && !mLowUpdated && !mHighUpdated && mCurrent == passCurrent) {
                        mTraverseLock.wait();
                    }
                }
                // A static monitor, so the passes of all loaders run one at a time.
                synchronized (RefreshTask.class) {
                    boolean clearOnly = false;
                    boolean scrapOnly = false;
                    int c;
                    int l;
                    int h;
                    synchronized (mTraverseLock) {
                        idle = true;
                        mLowUpdated = false;
                        mHighUpdated = false;
                        c = mCurrent;
                        passCurrent = c;
                        l = mNextLow;
                        h = mNextHigh;
                        if (mClearCache) {
                            clearOnly = true;
                            idle = false;
                        } else if (mScrapCache) {
                            scrapOnly = true;
                        }
                        mScrapCache = false;
                        mClearCache = false;
                    }
                    if (clearOnly) {
                        mCache.clear();
                    } else if (scrapOnly) {
                        mCache.scrapAll();
                    }
                    // Length above the current index minus length below. Example: c 10, l 7, h 12
                    // gives 2 - 3 = -1, so the low side is skipped and 12 loads at the tail,
                    // moving mNextHigh to 13. Right after a scrap, l = c and h = c + 1, so d is 1
                    // and c itself loads first.
                    int d = (h - c) - (c - l);
                    if (d >= 0) {
                        if (mCache.isSpaceAvailableFor(l)) {
                            addToCache(l, WindowedCache.FIRST);
                            idle = false;
                        } else {
                            // Evicts from the high edge only while that side stays longer than the
                            // low one, counting d down with each eviction.
                            while (d > 1 && unloadGarbageItem(WindowedCache.LAST)) {
                                if (mCache.isSpaceAvailableFor(l)) {
                                    break;
                                }
                                d--;
                            }
                            if (mCache.isSpaceAvailableFor(l)) {
                                addToCache(l, WindowedCache.FIRST);
                                idle = false;
                            }
                        }
                    }
                    // The high side is tried only if the low side loaded nothing this pass, so at
                    // most one index loads per pass.
                    if (idle && d <= 0) {
                        if (mCache.isSpaceAvailableFor(h)) {
                            addToCache(h, WindowedCache.LAST);
                            idle = false;
                        } else {
                            while (d < -1 && unloadGarbageItem(WindowedCache.FIRST)) {
                                if (mCache.isSpaceAvailableFor(h)) {
                                    break;
                                }
                                d++;
                            }
                            if (mCache.isSpaceAvailableFor(h)) {
                                addToCache(h, WindowedCache.LAST);
                                idle = false;
                            }
                        }
                    }
                    if (isCanceled()) {
                        break;
                    }
                }
                // Passes repeat at this interval until one loads nothing, after which the next
                // iteration waits for a notify.
                Thread.sleep(LOADING_INTERVAL);
            }
        }

        /**
         * Moves the matching edge one past the index just handled, whatever load returned.
         */
        protected void addToCache(int index, int fromEdge) {
            mCache.load(index, fromEdge);
            if (fromEdge == WindowedCache.FIRST) {
                updateLow(index - 1);
            } else {
                updateHigh(index + 1);
            }
        }

        /**
         * Drops a scrapped entry first if there is one. Only when none is left does it remove a
         * loaded entry at the given edge, pulling that edge back to the removed index so it loads
         * again later. Returns false when nothing is loaded.
         */
        protected boolean unloadGarbageItem(int fromEdge) {
            boolean retVal = true;
            if (mCache.getNbrLoadedItems() != 0) {
                if (fromEdge == WindowedCache.LAST) {
                    if (!mCache.unloadFromScrapped()) {
                        int removedItemIndex = mCache.unload(WindowedCache.LAST);
                        updateHigh(removedItemIndex);
                    }
                } else if (fromEdge == WindowedCache.FIRST) {
                    if (!mCache.unloadFromScrapped()) {
                        int removedItemIndex = mCache.unload(WindowedCache.FIRST);
                        updateLow(removedItemIndex);
                    }
                } else {
                    retVal = false;
                }
            } else {
                retVal = false;
            }
            return retVal;
        }

        protected void updateLow(int low) {
            synchronized (mTraverseLock) {
                if (!mLowUpdated) {
                    mNextLow = low;
                }
            }
        }

        protected void updateHigh(int high) {
            synchronized (mTraverseLock) {
                if (!mHighUpdated) {
                    mNextHigh = high;
                }
            }
        }
    }

    public WindowedLoader(WindowedCache cache) {
        this(cache, 10);
    }

    /**
     * The inverted starting range makes the forced setCachingIndex(0) scrap and set mNextLow 0 and
     * mNextHigh 1: an empty run with index 0 next to load.
     */
    public WindowedLoader(WindowedCache cache, int priority) {
        mCache = cache;
        mWorker = new Worker("WindowedLoader Worker", priority);
        mRefreshTask = new RefreshTask();

        mNextLow = Integer.MAX_VALUE;
        mNextHigh = Integer.MIN_VALUE;
        setCachingIndex(0, true);
    }

    /**
     * Stored plus one because setCachingIndex compares it with counts that include the bounding
     * index.
     */
    public void setCachingSafeThreshold(int nbrItems) {
        mSafeThreshold = nbrItems + 1;
    }

    /**
     * mNextHigh is exclusive; for an empty run this returns less than getLowestCached.
     */
    public int getHighestCached() {
        synchronized (mTraverseLock) {
            return mNextHigh - 1;
        }
    }

    public int getLowestCached() {
        synchronized (mTraverseLock) {
            return mNextLow + 1;
        }
    }

    /**
     * Requests a full clear. The forced setCachingIndex also sets scrap and the run [0, 1), but
     * the pass clears instead of scrapping.
     */
    public void reset() {
        synchronized (mTraverseLock) {
            mCurrent = 0;
            mNextLow = Integer.MAX_VALUE;
            mNextHigh = Integer.MIN_VALUE;
            mClearCache = true;
            setCachingIndex(0, true);
            mTraverseLock.notifyAll();
        }
    }

    public void start() {
        synchronized (mTaskLock) {
            if (!mClosed) {
                mWorker.post(mRefreshTask, true);
            }
        }
    }

    public void stop() {
        synchronized (mTaskLock) {
            mWorker.cancel(mRefreshTask);
        }
    }

    public void close() {
        synchronized (mTaskLock) {
            mClosed = true;
            mWorker.cancel(mRefreshTask);
            mWorker.close();
        }
    }

    public Worker getWorker() {
        return mWorker;
    }

    public void setCachingIndex(int index) {
        setCachingIndex(index, false);
    }

    /**
     * Unless forced, a move to the same index, or one with more than the threshold of margin on
     * both sides, is ignored. Example: threshold 3 stored as 4, mNextLow 10, mNextHigh 30. Index
     * 20 has 10 on each side and is ignored; index 27 has 3 above, not more than 4, and is
     * accepted.
     */
    public void setCachingIndex(int index, boolean force) {
        synchronized (mTraverseLock) {
            if (!force) {
                if (index == mCurrent) {
                    return;
                }
                if (mSafeThreshold > 0) {
                    int nbrLowItems = index - mNextLow;
                    int nbrHighItems = mNextHigh - index;
                    int diff = nbrHighItems - nbrLowItems;
                    if (!((diff >= 0 && nbrLowItems <= mSafeThreshold) ||
                            (diff <= 0 && nbrHighItems <= mSafeThreshold))) {
                        return;
                    }
                }
            }
            mCurrent = index;
            // An index outside the run cannot extend it, so the cache is scrapped and the run
            // restarts empty at mCurrent. The flags stop the pass in progress from writing back
            // the old edges.
            if (mCurrent < mNextLow || mCurrent >= mNextHigh) {
                mScrapCache = true;
                mNextLow = mCurrent;
                mNextHigh = mCurrent + 1;
                mLowUpdated = true;
                mHighUpdated = true;
            }
            mTraverseLock.notifyAll();
        }
    }

}
