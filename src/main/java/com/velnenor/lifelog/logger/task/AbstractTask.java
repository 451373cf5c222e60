package com.velnenor.lifelog.logger.task;

/**
 * AbstractTask represents a task that can be executed by a
 * {@link com.velnenor.lifelog.logger.task.SerializedTaskManager}.
 */
public abstract class AbstractTask implements Runnable {

    protected String mTaskId;
    protected TaskListener mListener;

    void setId(String id) {
        mTaskId = id;
    }

    String getId() {
        return mTaskId;
    }

    void setListener(TaskListener l) {
        mListener = l;
    }

    /**
     * Reports the start before execute() and the completion in a finally block, so the manager
     * clears its running task even when execute() throws. The listener must be set first.
     */
    @Override
    public void run() {
        mListener.onStart(mTaskId);
        try {
            execute();
        } catch (InterruptedException e) {
            // A cancelled task stops here; its completion is still reported below.
        } finally {
            onComplete(mTaskId);
        }
    }

    public abstract void execute() throws InterruptedException;

    /**
     * Thread.interrupted() clears the flag, so the exception is the only remaining signal.
     */
    protected void throwInterruptedExceptionIfNeeded() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("thread interrupted : "
                    + Thread.currentThread().getName());
        }
    }

    /**
     * Subclasses that override this must still reach the listener, or the manager keeps the task
     * in its id list and map.
     */
    protected void onComplete(String taskId) {
        mListener.onComplete(taskId);
    }

    public interface TaskListener {
        void onStart(String taskId);
        void onComplete(String taskId);
    }
}
