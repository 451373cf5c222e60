package com.velnenor.flix.util;

import android.os.Debug;
import android.os.SystemClock;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class keeps track of added objects. This is useful for tracking memory leaks, because if
 * there are live objects left that have already called their onDestroy method, it's a good
 * indication that they are leaking memory.
 */
public class MemoryLeakDetector {

  /**
   * Probe steps for reusing a cleared slot in add(). They accumulate on the cursor: from cursor 5
   * with 300 slots, add() checks 5, 6 and 23 and leaves the cursor at 274.
   */
  private static final int[] JUMP_SIZES = new int[]{ 1, 17, 251 }; // Steps used when looking for a free slot

  private final String mTitle;
  private final List<WeakReference<?>> mLiveObjects;
  /**
   * Set on the caller's thread in detectMemoryLeaks(), then read by the background counter.
   */
  private int mNbrLiveObjectsBefore;

  private boolean mVerbose;
  private boolean mAutoCreateHeapDump;
  private long mMemoryLeakSlackTime;

  private AtomicInteger mCleaningIndex;
  private int mAddedObjects;

  /**
   * Creates a new leak detector.
   */
  public MemoryLeakDetector(String title) {
    mTitle = title;
    // Each get/set/add is synchronized on its own, but the index loops below do not hold the list
    // lock across calls.
    mLiveObjects = Collections.synchronizedList(new ArrayList<WeakReference<?>>());
    mCleaningIndex = new AtomicInteger();
    mMemoryLeakSlackTime = 1000;
  }

  /**
   * Set to true if you want to print the live object counts every time a memory leak detection
   * test has finished.
   */
  public void setVerbose(boolean verbose) {
    mVerbose = verbose;
  }

  /**
   * Set to true if you want a heap dump to be automatically created if a memory leak was detected.
   * The heap dump will be saved to "/sdcard/flixmemdump.hprof".
   */
  public void setAutoCreateHeapDump(boolean enable) {
    mAutoCreateHeapDump = enable;
  }

  /**
   * Time (in milliseconds) to wait before looking for memory leaks, after calling
   * Runtime.gc(). By default the value is one second.
   * Value must be > 0 to have an effect.
   * @param millis time to wait in milliseconds before looking for memory leaks.
   **/
  public void setMemoryLeakSlackTime(long millis) {
    mMemoryLeakSlackTime = millis;
  }

  /**
   * Add an object to the memory leak detector.
   */
  public void add(Object object) {
    int size = mLiveObjects.size();

    if (size > 0) {
      mAddedObjects++;
      // Only adds made while the list is non-empty count. Every 10000 such adds, a gc runs so that
      // more weak references are cleared and their slots can be reused.
      if (mAddedObjects >= 10000) {
        Runtime.getRuntime().gc();
        mAddedObjects = 0;
      }

      for (int i = 0; i < JUMP_SIZES.length; i++) {
        int index = mCleaningIndex.getAndAdd(JUMP_SIZES[i]);
        // Wraps the probe into range and moves the cursor back to that wrapped slot.
        if (index >= size) {
          index = index % size;
          mCleaningIndex.set(index);
        }
        WeakReference<?> ref = mLiveObjects.get(index);
        if (ref.get() == null) {
          // Reuses a slot whose referent is gone, so the list does not keep growing with dead
          // references.
          mLiveObjects.set(index, new WeakReference<Object>(object));
          return;
        }
      }
    }

    // No free location has been found. Simply append object.
    mLiveObjects.add(new WeakReference<Object>(object));
  }

  /**
   * Start detecting memory leaks. Needs to be called at point in time where you expect all the
   * objects known by the detector should have been gc:d. This test is done in a background to
   * avoid blocking the calling thread.
   */
  public void detectMemoryLeaks() {
    // No gc runs before this count, so it includes objects that are unreachable but not yet
    // collected.
    mNbrLiveObjectsBefore = 0;

    for (int i = 0; i < mLiveObjects.size(); i++) {
      WeakReference<?> ref = mLiveObjects.get(i);
      Object object = ref.get();
      if (object != null) {
        mNbrLiveObjectsBefore++;
      }
    }

    new Thread(new LiveObjectsCounter()).start();
  }

  /**
   * This task runs in a thread and counts the number of live objects.
   */
  private class LiveObjectsCounter implements Runnable {
    @Override
    public void run() {
      // Collect first, then wait the slack time so reference clearing can finish before counting.
      Runtime.getRuntime().gc();

      // Wait the slack time after calling Runtime.gc() before counting live objects.
      if (mMemoryLeakSlackTime > 0) {
        try {
          Thread.sleep(mMemoryLeakSlackTime);
        } catch (InterruptedException e) {
          // Do nothing.
        }
      }

      int nbrLiveObjects = countLiveObjects();
      String title = "Memory leak detector '" + mTitle + "': ";

      if (mVerbose || nbrLiveObjects > 0) {
        Logx.Short.d();
        Logx.Short.d(title + "Live objects before destroy: " + mNbrLiveObjectsBefore);
        Logx.Short.d(title + "Live objects after destroy: " + nbrLiveObjects);
      }

      if (nbrLiveObjects > 0) {
        FlixUsageWarnings.PerformanceWarnings.potentialMemoryLeak();
        Logx.Short.w(title + "Potential memory leak detected.");
        if (mAutoCreateHeapDump) {
          String dumpFile = "/sdcard/flixmemdump.hprof";
          try {
            Debug.dumpHprofData(dumpFile);
            Logx.Short.w(title + "Created a heap dump at " + dumpFile + "\n");
          } catch (IOException e) {
            // Runs on the background thread, so the failure is only logged.
            Logx.Short.w(title + "Could not create a heap dump at " + dumpFile + ": " + e + "\n");
          }
        } else {
          Logx.Short.w(title + "Waiting 60 seconds, allowing user to create a heap dump\n");
        }

        // Polls up to 60 times, about a second apart, measured from the end of the previous sleep.
        // A sleep time outside 1..1000 ms skips the sleep.
        long nextTimeAllowed = SystemClock.elapsedRealtime() + 1000;

        for (int i = 1; i <= 60; i++) {
          try {
            long sleepTime = nextTimeAllowed - SystemClock.elapsedRealtime();
            if (sleepTime > 0 && sleepTime <= 1000) {
              Thread.sleep(sleepTime);
            }
          } catch (InterruptedException e) {
            // Do nothing.
          }
          nextTimeAllowed = SystemClock.elapsedRealtime() + 1000;
          // Checks the count from the previous pass. If the count drops to zero when measured on
          // pass 3, the loop breaks on pass 4 and reports 4.
          if (nbrLiveObjects == 0) {
            FlixUsageWarnings.PerformanceWarnings.potentialMemoryLeakEnded(i);
            break;
          }
          nbrLiveObjects = countLiveObjects();
          if (i == 1) {
            Logx.Short.w(title + "Live objects after 1 second: " + nbrLiveObjects);
          } else {
            Logx.Short.w(title + "Live objects after " + i + " seconds: " + nbrLiveObjects);
          }
        }

        Logx.Short.d(title + "Finished, allowing process to stop");

        // Listed only if objects are still alive after the last check.
        if (nbrLiveObjects != 0) {
          printLiveObjects(title);
        }
      } else {
        Logx.Short.d(title + "No memory leaks detected");
      }
    }

    /**
     * Count all live objects.
     */
    public int countLiveObjects() {
      // Every count triggers a gc, so each polling pass pays for a collection.
      Runtime.getRuntime().gc();
      int nbrLiveObjects = 0;
      for (int i = 0; i < mLiveObjects.size(); i++) {
        WeakReference<?> ref = mLiveObjects.get(i);
        Object object = ref.get();
        if (object != null) {
          nbrLiveObjects++;
        }
      }
      return nbrLiveObjects;
    }

    /**
     * Print all live objects.
     */
    public void printLiveObjects(String title) {
      Logx.Short.w();
      Logx.Short.w(title + "Leaked objects:");

      int objCount = 0;
      for (int i = 0; i < mLiveObjects.size(); i++) {
        WeakReference<?> ref = mLiveObjects.get(i);
        Object object = ref.get();
        if (object != null) {
          Logx.Short.w(title + objCount + ": " + object);
          objCount++;
        }
      }
    }
  }
}
