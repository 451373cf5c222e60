/*
 * Base for buffers that turn activity events into a list of physical logs whose last entry is the
 * open, pending one. Subclasses implement append, flush and finalizeBuffer, create entries through
 * createPendingLog and, when logs are complete, call dispatchBufferFlushed, which clears every
 * pending flag and gives each listener one array snapshot. The log list, the last event and the
 * listener list share the instance monitor, so synchronized subclass methods keep dispatch and the
 * clearing that follows it in one step.
 */
package com.velnenor.lifelog.logger.physical;

import android.content.Context;

import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Accepts normalized activity event
 */
public abstract class LogBuffer {

    /**
     * 60 000 ms; subclasses subtract it from the current time before flushing or finalizing.
     */
    protected static final long ONE_MINUTE_MILLIS = 1 * 60 * 1000L;

    private List<BufferListener> mBufferListeners = new ArrayList<BufferListener>();

    protected Context mContext;

    protected LinkedList<PhysicalLog> mLogs = new LinkedList<PhysicalLog>();

    /**
     * Length of one normalization slot; the constructor keeps it at 1 or more, so taking a time
     * modulo it cannot divide by zero.
     */
    protected long mCapacityMillis;

    /**
     * Event that opened the current pending log; null before the first append and after clear.
     */
    protected ActivityEvent mLastEvent;

    public LogBuffer(Context context, long capacityMillis) {
        if (capacityMillis < 1) {
            throw new IllegalArgumentException("capacity should be over 1 milliseconds");
        }
        mContext = context;
        mCapacityMillis = capacityMillis;
    }

    public void addListener(BufferListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        synchronized (this) {
            // Adding a listener twice is ignored, so it is notified once per dispatch.
            if (!mBufferListeners.contains(listener)) {
                mBufferListeners.add(listener);
            }
        }
    }

    public void removeListener(BufferListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        synchronized (this) {
            if (mBufferListeners.contains(listener)) {
                mBufferListeners.remove(listener);
            }
        }
    }

    /**
     * get buffered logs, including the last pending log
     * 
     * @return buffered normalized logs
     */
    public LinkedList<PhysicalLog> get() {
        // Returns the live list, not a copy, and takes no lock, so callers see later appends and
        // clears.
        return mLogs;
    }

    public int size() {
        synchronized (this) {
            return mLogs.size();
        }
    }

    public boolean isEmpty() {
        synchronized (this) {
            return mLogs.isEmpty();
        }
    }

    public abstract boolean flush();

    public abstract void append(ActivityEvent event);

    public abstract void finalizeBuffer();

    /**
     * clears logs.
     */
    public void clear() {
        synchronized (this) {
            mLogs.clear();
            mLastEvent = null;
        }
    }

    public ActivityEvent getLastEvent() {
        synchronized (this) {
            return mLastEvent;
        }
    }

    /**
     * Listeners run on the calling thread while the lock is held. Callers clear mLogs right after
     * this returns, which is why listeners get an array copy and not the list.
     */
    protected void dispatchBufferFlushed() {
        synchronized (this) {
            synchronized (this) {
                // marks all buffered logs as completed and dispatches them
                for (PhysicalLog physicalLog : mLogs) {
                    physicalLog.setPending(false);
                }
                PhysicalLog[] flushed = new PhysicalLog[mLogs.size()];
                mLogs.toArray(flushed);

                for (BufferListener listener : mBufferListeners) {
                    listener.onBufferFlushed(flushed);
                }
            }
        }
    }

    /**
     * Creates uncompleted {@link PhysicalLog} with a start time.
     * 
     * @param activityEvent {@link ActivityEvent}
     * @return uncompleted {@link PhysicalLog}
     */
    protected PhysicalLog createPendingLog(ActivityEvent activityEvent) {
        // Each call produces a new id and loads the user id again, so logs created after a user
        // change carry the new id.
        String id = LogHandler.generateUuid();
        String userId = AuthenticationStore.loadUserId(mContext);
        return new PhysicalLog(id, userId, activityEvent);
    }

    public interface BufferListener {
        void onBufferFlushed(PhysicalLog[] buffer);
    }
}
