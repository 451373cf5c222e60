/*
 * Combines consecutive activity logs that share a timestamp into one activity and reports each
 * finished activity to a listener. merge keeps one pending log: a log with an equal timestamp is
 * folded into it, while a log with a different timestamp first flushes the pending one through
 * onActivityFixed and then becomes pending itself. finalizeActivity flushes whatever is still
 * pending, so callers must call it after the last merge or the final activity is never reported.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;

/**
 * Merge motion activities.
 */
public class MotionActivityMerger {

    /**
     * This listener is for notifies activity fixed.
     */
    public interface MergeListener {

        /**
         * Notifies activity fixed.
         *
         * @param deviceInfo Device info
         * @param timestamp  Timestamp
         * @param activity   Activity
         */
        void onActivityFixed(DeviceInfo deviceInfo, Timestamp timestamp, Swr30Activity activity);
    }

    /**
     * The pending log, waiting for a same-timestamp partner or a flush; null when nothing is
     * pending.
     */
    private Log mLastLog;
    private MergeListener mListener;

    /**
     * Create MotionActivityMerger.
     *
     * @param listener Event listener
     */
    public MotionActivityMerger(MergeListener listener) {
        mListener = listener;
    }

    /**
     * Merge if activities possible.
     *
     * @param log Lifelog
     */
    public void merge(Log log) {
        if (mLastLog == null) {
            mLastLog = log;
        } else if (mLastLog.timestampEquals(log)) {
            final Swr30Activity lastActivity = mLastLog.getActivity();
            final Swr30Activity newActivity = log.getActivity();
            Swr30Activity merged = mergeIfNeeded(lastActivity, newActivity);
            mLastLog.setActivity(merged);
        } else {
            // dispatchActivityFixed clears mLastLog, so the new log must be assigned afterwards,
            // not before.
            dispatchActivityFixed(mLastLog);
            mLastLog = log;
        }
    }

    /**
     * The pending log must be type 1, 2, 5, 6, 7 or 8. Any other type, sleep (3) included, throws
     * IllegalArgumentException.
     */
    private Swr30Activity mergeIfNeeded(Swr30Activity lastActivity, Swr30Activity activity) {
        Swr30Activity merged;
        final int type = lastActivity.getType();
        switch (type) {
            case 1:
                // fall through
            case 2:
                // fall through
            case 7:
                // fall through
            case 8:
                merged = mergeWithMotionActivity(lastActivity, activity);
                break;
            case 5:
                // fall through
            case 6:
                merged = mergeWithStairsActivity(lastActivity, activity);
                break;
            default:
                throw new IllegalArgumentException("unsupported type");
        }
        return merged;
    }

    private Swr30Activity mergeWithMotionActivity(final Swr30Activity motionActivity,
            final Swr30Activity activity) {
        final int type = activity.getType();
        switch (type) {
            case 1:
            case 2:
            case 7:
            case 8:
                break;
            case 5:
            case 6:
                // A pending motion-type activity keeps its own type and steps and takes the floor
                // count from a stairs log; e.g. pending (1, 120, -1) plus (5, -1, 3) gives (1,
                // 120, 3).
                final int floors = activity.getSecondaryData();
                motionActivity.setSecondaryData(floors);
                break;
            default:
                throw new IllegalArgumentException("unsupported type");
        }
        return motionActivity;
    }

    private Swr30Activity mergeWithStairsActivity(final Swr30Activity stairsActivity,
            final Swr30Activity activity) {
        final int type = activity.getType();
        switch (type) {
            case 1:
            case 2:
            case 7:
            case 8:
                // A pending stairs activity takes the motion log's type and step count but keeps
                // its own floor count; e.g. pending (5, -1, 3) plus (1, 120, -1) gives (1, 120,
                // 3).
                final int numOfSteps = activity.getPrimaryData();
                stairsActivity.setType(type);
                stairsActivity.setPrimaryData(numOfSteps);
                break;
            case 5:
            case 6:
                break;
            default:
                throw new IllegalArgumentException("unsupported type");
        }
        return stairsActivity;
    }

    /**
     * Finalizes current activity.
     */
    public void finalizeActivity() {
        // Does nothing when no log is pending, so repeated calls report at most once.
        if (mLastLog != null) {
            dispatchActivityFixed(mLastLog);
        }
    }

    private void dispatchActivityFixed(Log log) {
        if (mListener != null) {
            DeviceInfo deviceInfo = log.getDeviceInfo();
            Timestamp timestamp = log.getTimestamp();
            Swr30Activity activity = log.getActivity();
            mListener.onActivityFixed(deviceInfo, timestamp, activity);
        }

        // Cleared even when there is no listener, so a flushed log is never reported twice.
        mLastLog = null;
    }
}
