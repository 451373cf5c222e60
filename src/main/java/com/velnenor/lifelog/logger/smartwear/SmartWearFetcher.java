/*
 * Turns a requested fetch type into a matching task object, hands the caller's listener to that
 * task, and queues the task on one task manager created per instance. Every fetch, cancel and
 * destroy call goes through that same manager, so cancel() and destroy() reach the tasks that
 * earlier fetch() calls queued.
 */
package com.velnenor.lifelog.logger.smartwear;

import android.content.Context;

import com.velnenor.lifelog.logger.smartwear.bodymetrics.BodyMetricsDataFetcher;
import com.velnenor.lifelog.logger.smartwear.swr10.Swr10Fetch;
import com.velnenor.lifelog.logger.smartwear.swr30.Swr30Fetch;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.task.SerializedTaskManager;

/**
 * Smart wear fetcher class.
 */
public class SmartWearFetcher {

    /**
     * Name given to the task manager when it is created.
     */
    private static final String TASK_NAME = "fetcher";

    private SerializedTaskManager mTaskManager;

    private Context mContext;

    /**
     * Listener called on completion of a fetch request.
     */
    public interface CompletedListener {
        /**
         * On fetch completed callback method.
         * @param fetchedCount The fetched count.
         */
        void onFetchCompleted(int fetchedCount);
    }

    public enum FetchType {
        SWR10, SWR30, SWR12
    }

    /**
     * Constructs the SmartWearFetcher.
     * @param context Context.
     */
    public SmartWearFetcher(Context context) {
        mContext = context;
        // One manager serves the whole life of this fetcher; destroy() ends it, so no fetch should
        // follow destroy().
        mTaskManager = new SerializedTaskManager(TASK_NAME);
    }

    /**
     * Fetch data from device.
     * @param type The kind of device data to be fetched.
     * @param l Listener notified when the fetch is completed.
     */
    public void fetch(FetchType type, CompletedListener l) {
        AbstractTask task;
        // Switching on a null type throws NullPointerException before any case is tried; an enum
        // value with no case here throws IllegalArgumentException, so no task is queued either
        // way.
        switch (type) {
        case SWR10:
            task = new Swr10Fetch(mContext, l);
            break;
        case SWR30:
            task = new Swr30Fetch(mContext, l);
            break;
        case SWR12:
            // SWR12 is served by the body-metrics fetcher rather than by a class of its own.
            task = new BodyMetricsDataFetcher(mContext, l);
            break;
        default:
            throw new IllegalArgumentException("Unrecognised fetchtype, " + type);
        }
        mTaskManager.execute(task);
    }

    /**
     * Cancel is requested, stop running task.
     */
    public void cancel() {
        mTaskManager.cancelAll();
    }

    public void destroy() {
        mTaskManager.destroy();
    }

}
