package com.velnenor.flix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.PriorityQueue;

/**
 * Worker is a simple thread queue. Tasks can be posted and will be executed on the same worker
 * thread in sequence. A task is in two parts, one that runs on the worker thread and one that
 * runs on the main thread in a phase change.
 * Worker is a simplified mix to HandlerThread and AsyncTask with extra support for
 * cancellation of tasks. Note that cancellation has cooperative and preemptive modes. With
 * cooperative cancellation tasks must check for cancellation. With preemptive mode
 * Worker will try to interrupt ongoing tasks if the task has not yet executed onFinish().
 */
public final class Worker {

    private static final boolean DEBUG_TASK_ORIGINS = false;
    protected static final boolean ERROR_LOG = true;

    /** Queue priority below the default level. */
    public static final int QUEUE_PRIORITY_LOW = -10;
    /** Default queue priority. Use this value instead of zero for clarity. */
    public static final int QUEUE_PRIORITY_NORMAL = 0;
    /** Queue priority above the default level. Use instead of constant if applicable. */
    public static final int QUEUE_PRIORITY_HIGH = 10;

    /**
     * Store the <code>Throwable</code> of a <code>Task</code>s when DEBUG_TASK_ORIGINS is set to
     * <code>true</code>.
     */
    protected static ArrayList<Task> sDebugTaskOrigins = new ArrayList<Task>();

    /**
     * Callback for executing tasks in the worker thread.
     * This is the main part of a task which is executed on a worker thread. Client can do
     * potentially slow or blocking operations in this part. Tasks can optionally cache results
     * which later can be retrieved in the constant part of onFinish().
     */
    public static abstract class Task {
        /** Is the task canceled? */
        boolean mCanceled;

        /** Should the worker interrupt the task if it is canceled? */
        boolean mInterruptOnCancel;

        /** Task id used to distinguish this instance from other tasks. */
        Object mId;

        /**
         * Was the <code>Task</code> originating from a mainthread post.
         * If <code>postOnMainThread</code> was used, this is <code>true</code>.
         */
        boolean mOnMainThread;

        /** Queue policy of this task. */
        int mQueuePriority;

        /** Task sequence id. This is for making a stable sorting. */
        int mSequence;

        /** Throwable of the origin. Set to <code>null</code> when tracing is disabled. */
        protected Throwable mDebugThrowable;

        /** Name of the task. */
        final String mName;

        /** Constructs a task with no identity. */
        public Task() {
            // Using null for names consistently leads to nulls in debugging, so if
            // unnamed, show the standard java obj id.
            this(null);
        }

        /**
         * Constructs a task identified by the supplied name. Note that Worker can identify
         * tasks using the object instances.
         */
        public Task(String name) {
            // The id defaults to the name, so cancel(Object) and hasTask(Object) can match by name
            // until setId() replaces it.
            this.mId = mName = name;
        }

        /** Set an identifying object for this task. This can be used together with the
         * #cancel() method for filtered cancel.
         */
        public void setId(Object id) {
            mId = id;
        }

        /** Return an identifying object for this task or null if it does not have one. */
        public Object getId() {
            return mId;
        }

        /** Is this task canceled? */
        public boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Called before the task is executed. This code is executed in the <em>main thread</em>.
         */
        public void onSetup() {
        }

        /**
         * Called to execute the task in the worker thread.
         * Note that worker does no cooperative cancellation; implemented tasks are
         * responsible for checking if the task is/has changed state.
         */
        public abstract void onExecute() throws java.lang.InterruptedException;

        /**
         * Called to finish the task in the <em>main thread</em>.
         * Not called for canceled tasks; #onCancel() is called instead.
         */
        public void onFinish() {
        }

        /**
         * Called to notify task of cancellation in the <em>main thread</em>.<br/>
         * When a task is cancelled, this notification will be called instead of onFinish().
         * If necessary, a task can be refreshed or something can be released.<br/>
         * Note that this is only called if onExecute() couldn't be called or if cancellation
         * was requested while onExecute() was running.
         */
        public void onCancel() {
        }

        /**
         * Stores the source of the task.
         */
        void debugPrepareOrigin() {
            mDebugThrowable = new Throwable();
        }

        /**
         * Prints the source of the task.
         */
        void debugPrintOrigin() {
            Logx.w("TASK: " + this);
            Logx.w(mDebugThrowable);
        }

        @Override
        public String toString() {
            if (mName != null) {
                return mName + " (" + super.toString() + ")";
            }
            return super.toString();
        }
    }

    /**
     * Bound to the looper of the thread running the constructor, which receives onFinish(),
     * onCancel() and main-thread tasks. Also used as the lock around posts to that handler.
     */
    protected final Handler mMainThreadHandler;
    protected final Handler mBackgroundThreadHandler;
    protected final HandlerThread mBackgroundThread;
    /**
     * Non-null from dispatch until mMainThreadRunnable has called onFinish() or onCancel(). While
     * it is set, no other task starts.
     */
    protected Task mExecutingTask;
    /**
     * Also the lock guarding the queue, mExecutingTask, mClosing and mClosed.
     */
    protected final PriorityQueue<Task> mTaskQueue;

    protected int mSequenceIndex;

    protected int mThreadPriority;
    protected boolean mClosing;
    protected boolean mClosed;
    protected boolean mPaused;
    protected String mWorkerName;

    /**
     * Runnable executed in the worker thread but initiated from main thread. When execution
     * is finished, the mainThreadRunnable will be posted to the main thread.
     */
    protected final Runnable mBackgroundThreadRunnable = new Runnable() {

        // Clears an interrupt left by canceling an earlier task, so that it cannot abort this one.
        public void run() {
            // clear any outstanding interruptions
            Thread.interrupted();

            // execute if supplicant isn't canceled
            if (!mExecutingTask.isCanceled()) {
                // A task canceled after dispatch but before this point never executes, yet it
                // still gets onCancel() on the main thread.
                try {
                    // Runs on the worker thread, or on the main thread for tasks posted with
                    // postOnMainThread(). An InterruptedException ends the task and is treated
                    // like a normal return.
                    mExecutingTask.onExecute();
                } catch (InterruptedException e) {
                    // Task is responsible for checking for cancellation,
                    // interruption is non-cooperative.
                }
            }

            // continue to main thread
            synchronized (mMainThreadHandler) {
                // Synchronize against cancellation.
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    /**
     * Runnable executed in main thread after the background runnable have finished.
     */
    protected final Runnable mMainThreadRunnable = new Runnable() {

        // Cancellation is checked after onExecute(), so a cancel that arrives while it runs still
        // turns onFinish() into onCancel().
        public void run() {
            // continue
            if (mExecutingTask.isCanceled()) {
                mExecutingTask.onCancel();
            } else {
                mExecutingTask.onFinish();
            }

            // schedule next task
            mExecutingTask = null;
            // Reached only if onCancel() or onFinish() returned normally. An exception from either
            // leaves mExecutingTask set, and no further task starts.
            executeNextTask();
        }
    };

    /**
     * Constructor.
     */
    public Worker() {
        this(null);
    }

    /**
     * Constructor.
     * @param priority Thread priority of the worker, see Process.THREAD_PRIORITY_*.
     * @see android.os.Process#THREAD_PRIORITY_FOREGROUND
     * @see android.os.Process#THREAD_PRIORITY_DEFAULT
     */
    public Worker(int priority) {
        this(null, priority);
    }

    /**
     * Constructor.
     * @param name Name of the thread.
     */
    public Worker(String name) {
        this(name, Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Constructor.
     * @param name Name of the thread.
     * @param priority Thread priority of the worker, see Process.THREAD_PRIORITY_*.
     * @see android.os.Process#THREAD_PRIORITY_FOREGROUND
     * @see android.os.Process#THREAD_PRIORITY_DEFAULT
     */
    public Worker(String name, int priority) {
        // set priority first as this is taken into account for the name
        mThreadPriority = priority;
        // Handler() needs a Looper on the calling thread, so a Worker must be constructed on a
        // thread that has one, normally the main thread.
        mMainThreadHandler = new Handler();
        // Populate task queue.
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            public int compare(Task t1, Task t2) {
                // Decreasing priority
                if (t1.mQueuePriority != t2.mQueuePriority) {
                    // Higher mQueuePriority comes first, so QUEUE_PRIORITY_HIGH (10) runs before
                    // QUEUE_PRIORITY_NORMAL (0). Equal priorities run in posting order through
                    // mSequence.
                    return t2.mQueuePriority - t1.mQueuePriority;
                }

                // Increasing order (stable sorting)
                return t1.mSequence - t2.mSequence;
            }
        });

        // set name
        setName(name);

        // prepare worker thread
        mBackgroundThread = new HandlerThread(mWorkerName, priority);
        mBackgroundThread.start();
        // check for null looper
        Looper looper = mBackgroundThread.getLooper();
        // getLooper() waits until the started thread has prepared its looper, and returns null
        // only if that thread is not alive.
        if (looper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }
        mBackgroundThreadHandler = new Handler(looper);
        // zero jobs inside (but prepare for starvation)
        executeNextTask();
    }

    @Override
    protected void finalize() {
        try {
            synchronized (mTaskQueue) {
                // A Worker that was never closed is closed here so its thread can end. The warning
                // flags the missing close() call.
                if (!mClosed) {
                    if (FlixConfiguration.sDebugEnabled) {
                        FlixUsageWarnings.PerformanceWarnings.resourceForciblyClosed(this);
                    }
                    close();
                }
            }
        }
        finally {
            try {
                super.finalize();
            }
            catch (Throwable t) {
                // Whatever exception is thrown is ignored.
            }
        }
    }

    /**
     * Pause delivery of tasks. Any tasks which have been posted but not are not finished
     * will be executed when not paused. Pausing/resuming has no effect on already started
     * tasks.
     */
    public void pause() {
        // Checked only in executeNextTask(), so the task already dispatched still finishes, and
        // its completion starts nothing.
        mPaused = true;
    }

    /**
     * Resume delivery of tasks.
     */
    public void resume() {
        if (mPaused) {
            mPaused = false;
            // Posts made while paused were queued without starting, so the executor is kicked
            // here.
            executeNextTask();
        }
    }

    /**
     * Close worker, preemptive. All pending tasks will be canceled. Note that tasks
     * in progress on the worker thread can continue after the worker is closed.
     */
    public void close() {
        synchronized (mTaskQueue) {
            // quit() sets mClosed, after which executeNextTask() starts nothing. Queued tasks stay
            // in the queue and get neither onCancel() nor onFinish().
            if (!mClosed) {
                // Set flag for blocking new tasks.
                mClosing = true;
                // Tell background thread to quit.
                quit();
            }
        }
    }

    /**
     * Close worker cooperative. All pending tasks will be allowed to finish before the worker
     * is closed.
     */
    public void closeWhenEmpty() {
        synchronized (mTaskQueue) {
            // Set flag for blocking new tasks.
            mClosing = true;
            // Is there any job being executed?
            if (mExecutingTask == null && mTaskQueue.isEmpty()) {
                // Tell background thread to quit.
                quit();
            }
            // Otherwise quitting is delayed until executeNextTask() empties the queue.
        }
    }

    /**
     * Has the worker been closed?
     */
    public boolean isClosed() {
        synchronized (mTaskQueue) {
            // Returns true as soon as closing is requested, even while closeWhenEmpty() still lets
            // queued tasks run.
            return mClosing || mClosed;
        }
    }

    /**
     * Post a new task with default queue priority.
     */
    public void post(Task task) {
        post(task, QUEUE_PRIORITY_NORMAL, false);
    }

    /**
     * Post a new task with queue priority.
     * A higher positive number than zero gives a higher priority in the queue. A negative number
     * lowers the priority.
     */
    public void post(Task task, int queuePriority) {
        post(task, queuePriority, false);
    }

    /**
     * Post a new task with default queue priority and abort policy.
     */
    public void post(Task task, boolean interruptOnCancel) {
        post(task, QUEUE_PRIORITY_NORMAL, interruptOnCancel);
    }

    /**
     * Post a new task with queue priority and abort policy.
     */
    public void post(Task task, int queuePriority, boolean interruptOnCancel) {
        // mClosing is not checked, so a task posted after closeWhenEmpty() but before the queue
        // drains still runs.
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        // Prepare task state
        task.mCanceled = false;
        // Re-posting clears the cancel flag, so a canceled task that is still queued is no longer
        // skipped when dequeued.
        task.mInterruptOnCancel = interruptOnCancel;
        task.mQueuePriority = queuePriority;
        task.mSequence = mSequenceIndex++; // Fifo

        synchronized (mTaskQueue) {
            // Double adding is meaningless since executeNextTask() does not re-execute executed
            // tasks. The methods contains() finds tasks inside PriorityQueues through
            // using Task.equals()
            if (!mTaskQueue.contains(task)) {
                // Task does not override equals(), so contains() matches by reference, and one
                // instance is queued at most once.
                mTaskQueue.add(task);
            }

        }

        // Kick executor.
        executeNextTask();
    }

    /**
     * Post a new task to execute on main thread with default queue priority.
     * A task which posts tasks can be constructed as client requires. The intended usage is to
     * use a thread worker in several phases, where each onExecute() returns
     * within a short period. For instance, this can typically be used by a resource loader
     * which loads data, creates textures, loads textures to driver and sends a message to main
     * thread. Such a resource loader can thus be implemented so main thread never blocks
     * longer than needed, e.g. a few GL operations.
     */
    public void postOnMainThread(Task task) {
        postOnMainThread(task, QUEUE_PRIORITY_NORMAL, false);
    }

    /**
     * Post a new task to execute on main thread with queue priority.
     * A higher positive number than zero gives a higher priority in the queue. A negative number
     * lowers the priority.
     */
    public void postOnMainThread(Task task, int queuePriority) {
        postOnMainThread(task, queuePriority, false);
    }

    /**
     * Post a new task to execute on main thread with default queue priority and abort policy.
     * @see Worker#postOnMainThread(Task)
     */
    public void postOnMainThread(Task task, boolean interruptOnCancel) {
        postOnMainThread(task, QUEUE_PRIORITY_NORMAL, interruptOnCancel);
    }

    /**
     * Post a new task to execute on main thread with queue priority and abort policy.
     * @see Worker#postOnMainThread(Task)
     */
    public void postOnMainThread(Task task, int queuePriority, boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        // Prepare task state
        task.mCanceled = false;
        task.mInterruptOnCancel = interruptOnCancel;
        task.mQueuePriority = queuePriority;
        task.mSequence = mSequenceIndex++; // Fifo

        synchronized (mTaskQueue) {
            task.mOnMainThread = true;
            // Double adding is meaningless since executeNextTask() does not re-execute executed
            // tasks. The methods contains() finds tasks inside PriorityQueues through
            // using Task.equals()
            if (!mTaskQueue.contains(task)) {
                mTaskQueue.add(task);
            }
        }

        // Kick executor.
        executeNextTask();
    }

    /**
     * Cancel a posted task.
     * Tasks which are already finished are not affected. If canceled before task is finished,
     * onCancel() will be called instead of onFinish().
     * This method can be safely called from threads other than main thread.
     */
    public void cancel(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        // Set for both array and executing.
        task.mCanceled = true;

        // Interrupt background thread if instructed to do when canceled.
        synchronized (mTaskQueue) {
            // Only the executing task can be interrupted; a canceled queued task is dropped when
            // dequeued, with onCancel(). Canceling a task that is not posted only sets the flag,
            // and the next post clears it.
            if (task == mExecutingTask) {
                // The interrupt reaches onExecute() only through blocking calls or an explicit
                // interrupt check. Other tasks must poll isCanceled().
                if (task.mInterruptOnCancel) {
                    // Interrupt ongoing task.
                    mBackgroundThread.interrupt();
                }
            }
        }
    }

    /**
     * Cancel tasks with matching identities.
     * @param taskId Task id to cancel.
     * @see Task#setId(Object)
     */
    public void cancel(Object taskId) {
        // The executing task and queued tasks are matched by equals(). A null taskId matches
        // tasks whose id is null.
        synchronized (mTaskQueue) {
            // Is the job that currently executes that task?
            if (mExecutingTask != null && Objects.equals(taskId, mExecutingTask.mId)) {
                cancel(mExecutingTask);
            }
            // Is the job waiting in the list?
            for (Task task : mTaskQueue) {
                if (Objects.equals(taskId, task.mId)) {
                    cancel(task);
                }
            }
        }
    }

    /**
     * Cancel all tasks.
     */
    public void cancelAll() {
        synchronized (mTaskQueue) {
            // Really cancel executing job.
            if (mExecutingTask != null) {
                cancel(mExecutingTask);
            }
            // Tell other jobs to cancel too.
            for (Task task : mTaskQueue) {
                // cancel(Task) takes the same lock again, which is allowed because Java monitors
                // are reentrant.
                cancel(task);
            }
        }
    }

    /**
     * Set worker thread priority.
     * A higher value gives more resource to this worker. A lower value makes it less favourable
     * to the operating system.
     * @param priority Value that conforms to Android Process.THREAD_PRIORITY_ definitions.
     */
    public void setThreadPriority(int priority) {
        mThreadPriority = priority;
        synchronized (mTaskQueue) {
            // Applied by thread id. The name returned by getName() keeps the old priority until
            // setName() is called again.
            Process.setThreadPriority(mBackgroundThread.getThreadId(), priority);
        }
    }

    /**
     * Get worker thread priority.
     */
    public int getThreadPriority() {
        return mThreadPriority;
    }

    /**
     * Set worker name.
     */
    public void setName(String name) {
        // Include thread priority to raise debug information.
        if (name != null) {
            mWorkerName = name + " [" + mThreadPriority + "]";
        } else {
            mWorkerName = "Worker [" + mThreadPriority + "]";
        }
        synchronized (mTaskQueue) {
            // Null while the constructor calls setName(), before the thread is created. The thread
            // then takes mWorkerName when it is created.
            if (mBackgroundThread != null) {
                // If the HandlerThread running, change the name.
                // The name will otherwise be set when the thread starts.
                mBackgroundThread.setName(mWorkerName);
            }
        }
    }

    /**
     * Get worker name.
     */
    public String getName() {
        return mWorkerName;
    }

    /**
     * Number of tasks in the worker queue.
     */
    public int getQueueSize() {
        synchronized (mTaskQueue) {
            // Counts queued tasks only, canceled ones included. The executing task is not counted.
            return mTaskQueue.size();
        }
    }

    /**
     * Is queue empty?
     */
    public boolean isQueueEmpty() {
        synchronized (mTaskQueue) {
            return mTaskQueue.isEmpty();
        }
    }

    /**
     * Does the worker contain task with id?
     */
    public boolean hasTask(Object taskId) {
        synchronized (mTaskQueue) {
            // Looks at queued tasks only, not the executing one. A null taskId throws
            // NullPointerException unless the queue is empty.
            for(Task task : mTaskQueue) {
                if (taskId.equals(task.mId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Does the worker contain the specific task?
     */
    public boolean hasTask(Task task) {
        synchronized (mTaskQueue) {
            return mTaskQueue.contains(task);
        }
    }

    /**
     * Check if first task is complete and execute next in queue.
     */
    protected void executeNextTask() {
        if (mPaused) {
            return; // paused
        }
        synchronized (mTaskQueue) {
            // is background thread done?
            if (mExecutingTask == null) {
                if (!mClosed) {          // closed?
                    if (!mTaskQueue.isEmpty()) {        // non-empty
                        // repeatedly grab tasks from priority queue
                        Task task;
                        // Canceled tasks are discarded here without onSetup() or onFinish(); their
                        // onCancel() is posted to the main thread. If every remaining task is
                        // canceled, the loop ends on a canceled one and nothing starts.
                        do {
                            task = mTaskQueue.remove();
                            if (task.isCanceled()) {
                                final Task canceled = task;
                                synchronized (mMainThreadHandler) {
                                    mMainThreadHandler.post(new Runnable() {
                                        public void run() {
                                            canceled.onCancel();
                                        }
                                    });
                                }
                            }
                        } while (task.isCanceled() && !mTaskQueue.isEmpty());

                        // found executable not-canceled task?
                        if (!task.isCanceled()) {
                            // execute on main thread
                            task.onSetup();

                            // wait for background execution
                            mExecutingTask = task;
                            // Main-thread tasks post the same runnable to the main handler, so
                            // onExecute() and the finishing step both run on the main thread.
                            if (task.mOnMainThread) {
                                synchronized (mMainThreadHandler) {
                                    mMainThreadHandler.post(mBackgroundThreadRunnable);
                                }
                            } else {
                                mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                            }
                        }

                        // wait for next task until allowed
                        if (mClosing && mTaskQueue.isEmpty()) {
                            quit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepare quit of executor. No new tasks will be received. Pending tasks will be terminated.
     */
    protected void quit() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                // Looper.quit() discards messages the worker thread has not yet handled. A
                // runnable that is already running completes.
                mClosed = true;
                // flush pending tasks (no need to empty them)
                Looper looper = mBackgroundThread.getLooper();
                // getLooper() returns null if the thread is no longer alive.
                if (looper != null) {
                    looper.quit();
                }
            }
        }
    }

    /**
     * Print out the origins of all <code>Task</code>s that are in the queue of the worker.
     * Tracing is disabled, so this does nothing.
     */
    public static void debugPrintTaskOrigins() {
    }

    @Override
    public String toString() {
        if (mWorkerName != null) {
            return mWorkerName + " (" + super.toString() + ")";
        }
        return super.toString();
    }
}
