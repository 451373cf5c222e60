package com.velnenor.lifelog.logger.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * SerializedTaskManager creates a managed thread (based on
 * {@link java.util.concurrent.ExecutorService}) to process tasks given to it.
 * It is designed to simplify creation, execution, and cancelling of
 * serialized, repetitive execution.
 */
public class SerializedTaskManager implements AbstractTask.TaskListener {

    private static final long SHUTDOWN_TIMEOUT_MILLIS = 1000;

    private Future<?> mCurrentTask;

    private List<String> mIdList = new ArrayList<String>();
    private Map<String, Future<?>> mTaskMap = new HashMap<String, Future<?>>();
    private ExecutorService mExecutor;

    /**
     * A null name falls back to the default thread factory. Either way a single thread runs tasks
     * one at a time, in submission order.
     */
    public SerializedTaskManager(String taskName) {
        if (taskName == null) {
            mExecutor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
        } else {
            mExecutor = Executors.newSingleThreadExecutor(new NamedTaskFactory(taskName));
        }
    }

    /**
     * This method must be called prior to the TaskManager going out of scope. It is
     * not necessary to call this, if execute is not called. It must not be used again
     * once this method is called.
     */
    public void destroy() {
        // shutdown() lets queued tasks keep running. After 1000 ms, or if the wait is interrupted,
        // shutdownNow() interrupts the worker.
        try {
            mExecutor.shutdown();
            if (!mExecutor.awaitTermination(SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            mExecutor.shutdownNow();
        }
    }

    /**
     * True between a task's onStart and onComplete callbacks.
     */
    public synchronized boolean hasRunningTask() {
        return mCurrentTask != null;
    }

    /**
     * Add a task to be executed. The task will be executed immediately if there is no other
     * task running, otherwise it will be queued for execution.
     * @param task task implementing the AbstractTask interface.
     * @return id of the task created.
     */
    public synchronized String execute(AbstractTask task) {
        // The listener and id must be set before submit, because run() uses both on the worker
        // thread.
        task.setListener(this);
        UUID uuid = UUID.randomUUID();
        String taskId = uuid.toString();
        task.setId(taskId);
        mIdList.add(taskId);
        Future<?> futureTask = mExecutor.submit(task);
        // The map entry is added after submit, but onStart is synchronized on this manager. The
        // worker therefore blocks until this method returns and always finds the Future.
        mTaskMap.put(taskId, futureTask);
        return taskId;
    }

    /**
     * Cancel all tasks that are currently queued for execution and interrupt the running one.
     * Note that this method does not wait for any currently executing task.
     */
    public synchronized void cancelAll() {
        int size = mIdList.size();
        if (size > 0) {
            // Iterates over a copy, because entries are removed from mIdList inside the loop.
            String[] ids = new String[size];
            mIdList.toArray(ids);
            for (int i = 0; i < size; i++) {
                String taskId = ids[i];
                Future<?> futureTask = mTaskMap.get(taskId);
                if (futureTask != null) {
                    futureTask.cancel(true);
                    // A task that never started has no run() to call onComplete, so its
                    // bookkeeping is dropped here. The running task stays listed until its own
                    // finally block calls onComplete.
                    if (futureTask != mCurrentTask) {
                        mIdList.remove(taskId);
                        mTaskMap.remove(taskId);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void onStart(String taskId) {
        mCurrentTask = mTaskMap.get(taskId);
    }

    @Override
    public synchronized void onComplete(String taskId) {
        mCurrentTask = null;
        mIdList.remove(taskId);
        mTaskMap.remove(taskId);
    }
}
