/*
 * Runs WindowedLoader threads over a WindowedCache of size 3 whose items all report size 1, and
 * watches which indexes the Items loader loads and unloads. One test checks that an idle loader
 * does not stop a second loader from loading. The other checks that moving the caching index far
 * away loads the window around the new index and drops the old one. The tests poll, because
 * loading happens on the loaders' threads.
 */
package com.velnenor.lifelog.journeyview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** The journey view's days load on worker threads, a window of them around the current day. */
@RunWith(RobolectricTestRunner.class)
public class WindowedLoaderTest {

    /** Records which indexes are loaded; every item has size 1. */
    private static class Items implements WindowedCache.Loader {
        /**
         * A synchronized set, because loader threads add and remove indexes while the test thread
         * reads them.
         */
        final Set<Integer> mLoaded = Collections.synchronizedSet(new HashSet<Integer>());

        @Override
        public int onEstimateResourceSize(int index) {
            return 1;
        }

        @Override
        public void onLoadResource(int index) {
            mLoaded.add(index);
        }

        @Override
        public void onUnloadResource(int index) {
            mLoaded.remove(index);
        }
    }

    /**
     * Polls every 20 ms, at most 250 times (about 5 s), until count indexes are loaded, and then
     * returns a copy. The copy is taken under the set's lock because copying iterates the set. If
     * the count is never reached it returns what is loaded, so the assertion shows the difference.
     */
    private static Set<Integer> waitForLoaded(Items items, int count) throws InterruptedException {
        for (int i = 0; i < 250 && items.mLoaded.size() < count; i++) {
            Thread.sleep(20);
        }
        synchronized (items.mLoaded) {
            return new HashSet<>(items.mLoaded);
        }
    }

    @Test
    public void anIdleLoaderDoesNotHoldUpAnother() throws Exception {
        Items first = new Items();
        // A size of 3 with items of size 1 gives the three indexes -1, 0 and 1 around the start
        // index 0.
        WindowedLoader firstLoader = new WindowedLoader(new WindowedCache(3, first));
        firstLoader.start();
        // Three items around index 0, then the loader has nothing more to do and waits.
        assertEquals(new HashSet<>(java.util.Arrays.asList(-1, 0, 1)), waitForLoaded(first, 3));
        // Gives the first loader time to settle into waiting before the second starts.
        Thread.sleep(100);

        Items second = new Items();
        WindowedLoader secondLoader = new WindowedLoader(new WindowedCache(3, second));
        secondLoader.start();
        try {
            assertEquals(3, waitForLoaded(second, 3).size());
        } finally {
            // Closed in finally so the loader threads end even when the assertion fails.
            firstLoader.close();
            secondLoader.close();
        }
    }

    @Test
    public void aFarMoveLoadsTheWindowAroundTheNewIndex() throws Exception {
        Items items = new Items();
        WindowedLoader loader = new WindowedLoader(new WindowedCache(3, items));
        loader.start();
        try {
            waitForLoaded(items, 3);
            // A move of 10 from 0 leaves no overlap with the old window.
            loader.setCachingIndex(10);
            for (int i = 0; i < 250 && !items.mLoaded.contains(11); i++) {
                Thread.sleep(20);
            }
            // After index 11 appears, this wait lets the old indexes be unloaded before the check.
            Thread.sleep(100);
            synchronized (items.mLoaded) {
                // Exactly 9, 10 and 11 are loaded, so -1, 0 and 1 were unloaded.
                assertEquals(new HashSet<>(java.util.Arrays.asList(9, 10, 11)), items.mLoaded);
            }
        } finally {
            loader.close();
        }
    }
}
