/*
 * Keeps at most one partial wake lock per instance: acquire creates it and release drops it.
 * Access to the lock is synchronized on the instance.
 */
package com.velnenor.lifelog.logger.power;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.velnenor.lifelog.logger.util.DebugLog;

public class WakeLockManager {

    /**
     * Sentinel for no timeout, meaning the lock is held until release is called.
     */
    private static final long INVALID_TIMEOUT = -1;

    private PowerManager mPowerManager;
    private WakeLock mWakeLock;
    private String mTag;

    public WakeLockManager(Context context, String tag) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public synchronized boolean isHeld() {
        return (mWakeLock != null && mWakeLock.isHeld());
    }

    public void acquire() {
        acquire(INVALID_TIMEOUT);
    }

    public synchronized void acquire(long timeout) {
        // A timed lock stays referenced after it expires, so acquire does nothing until release
        // clears the reference.
        if (mWakeLock == null) {
            DebugLog.time("");
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
            if (timeout != INVALID_TIMEOUT) {
                mWakeLock.acquire(timeout);
            } else {
                mWakeLock.acquire();
            }
        }
    }

    public synchronized void release() {
        if (mWakeLock != null) {
            DebugLog.time("");
            // A timed lock may have already lapsed, so release is only called on a lock that is
            // still held.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }
}
