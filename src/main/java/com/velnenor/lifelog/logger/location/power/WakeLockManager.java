/*
 * Holds at most one partial wake lock under a fixed tag: acquire creates and takes it only when
 * this manager has none, and release drops it. The synchronized methods keep isHeld, acquire and
 * release consistent on the single field.
 */
package com.velnenor.lifelog.logger.location.power;

import android.content.Context;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.location.util.DebugLog;

public class WakeLockManager {
    /**
     * Value meaning no timeout; acquire() passes it so the lock is held until release.
     */
    private static final long INVALID_TIMEOUT = -1;

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private String mTag;

    public WakeLockManager(Context context, String tag) {
        mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public synchronized boolean isHeld() {
        return (mWakeLock != null) ? mWakeLock.isHeld() : false;
    }

    public void acquire() {
        acquire(INVALID_TIMEOUT);
    }

    public synchronized void acquire(long timeout) {
        // While a lock object exists further acquires do nothing, so calls do not nest and one
        // release frees it.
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
            // A timed lock may already have expired, and releasing a lock that is not held throws,
            // hence the check.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }
}
