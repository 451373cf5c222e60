package com.velnenor.lifelog.logger.physical;

import android.content.Context;

/**
 * Cuts activity into slots aligned to multiples of capacityMillis. The last entry in mLogs is
 * always the open log of the latest activity, and mLastEvent is set whenever mLogs is non-empty.
 */
public class NormalizedLogBuffer extends LogBuffer {

    public NormalizedLogBuffer(Context context, long capacityMillis) {
        super(context, capacityMillis);
    }

    @Override
    public synchronized boolean flush() {
        long currentTime = System.currentTimeMillis();
        // Flushes at the slot boundary before one minute ago, not before now.
        return flush(currentTime - ONE_MINUTE_MILLIS);
    }

    /**
     * Runs under the lock taken by flush(). Only the slot boundary at or before flushTime is used.
     * Example: capacity 900000 and flushTime 2000000 give 2000000 % 900000 = 200000, so the
     * boundary is 1800000.
     */
    boolean flush(long flushTime) {
        // flushes (completes) pending log at the flushTime, clears the list and
        // add new uncompleted log, returns true
        // if the log was flushed. otherwise, it returns false.

        if (mLogs.isEmpty()) {
            // nothing to flush
            return false;
        }

        // mLogs always contains pending log
        PhysicalLog pendingLog = mLogs.getLast();
        long latestActivityStartTime = mLastEvent.getStartTime();
        long normalizedTime = flushTime - (flushTime % mCapacityMillis);
        // Nothing is flushed while the latest activity began at or after the boundary, so a slot
        // is emitted only once it has ended.
        if (normalizedTime > latestActivityStartTime) {
            pendingLog.setEndTime(normalizedTime);

            dispatchBufferFlushed();
            mLogs.clear();

            // Holds whenever flushTime is non-negative, because the remainder is then
            // non-negative.
            if (normalizedTime <= flushTime) {
                // continue the last activity from the normalized time
                mLastEvent.setStartTime(normalizedTime);

                PhysicalLog log = createPendingLog(mLastEvent);
                mLogs.add(log);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void append(ActivityEvent activityEvent) {
        int type = activityEvent.getActivity();
        long startTime = activityEvent.getStartTime();
        // Copied, because mLastEvent is later changed with setStartTime and the caller's object
        // must stay as passed.
        ActivityEvent event = new ActivityEvent(type, startTime);
        if (mLogs.isEmpty()) {
            // first log to add
            PhysicalLog pending = createPendingLog(event);
            mLogs.add(pending);
            mLastEvent = event;
        } else {
            PhysicalLog pendingLog = mLogs.getLast(); // pending log
            long latestActivityStartTime = mLastEvent.getStartTime();
            long newStartTime = event.getStartTime();
            // Example with capacity 900000 and the last start at 1700000. A new start of 2000000
            // gives boundary 1800000, so the old log ends at 1800000 and is dispatched. A filler
            // log then runs from 1800000 to 2000000, followed by the new pending log. A new start
            // of 1750000 gives boundary 900000, so the old log just ends at 1750000 and stays
            // buffered.
            long normalizedTime = newStartTime - (newStartTime % mCapacityMillis);
            if (normalizedTime > latestActivityStartTime) {
                pendingLog.setEndTime(normalizedTime);

                dispatchBufferFlushed();
                mLogs.clear();

                // carry the last activity over from the normalized time up to
                // the start of the new event
                if (normalizedTime < newStartTime) {
                    // add pending
                    mLastEvent.setStartTime(normalizedTime);
                    PhysicalLog log = createPendingLog(mLastEvent);
                    // The filler has an end time but stays pending until the next dispatch.
                    log.setEndTime(newStartTime);
                    mLogs.add(log);
                }
            } else {
                // same capacity. but it didn't reach capacity yet.
                pendingLog.setEndTime(newStartTime);
            }

            PhysicalLog log = createPendingLog(event);
            mLogs.add(log);
            mLastEvent = event;
        }
    }

    @Override
    public synchronized void finalizeBuffer() {
        long currentTime = System.currentTimeMillis();
        finalizeBuffer(currentTime - ONE_MINUTE_MILLIS);
    }

    /**
     * Runs under the lock taken by finalizeBuffer(). The pending log ends at finalizingTime even
     * mid-slot, but never before its own start. Everything is dispatched and the last event is
     * dropped, so the next append starts fresh.
     */
    void finalizeBuffer(long finalizingTime) {
        if (mLogs.isEmpty()) {
            // nothing to complete
            mLastEvent = null;
        } else {
            // complete the pending log and then dispatch and clear existing logs
            PhysicalLog pendingLog = mLogs.getLast();
            pendingLog.setEndTime(Math.max(finalizingTime, mLastEvent.getStartTime()));

            dispatchBufferFlushed();
            mLogs.clear();
            mLastEvent = null;
        }
    }
}
