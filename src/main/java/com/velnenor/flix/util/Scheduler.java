package com.velnenor.flix.util;

import android.os.Handler;
import android.os.SystemClock;

import com.velnenor.flix.debug.FlixConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class can be used to schedule either regular or delayed tasks. There
 * are two different types of tasks to schedule:
 *
 * Tasks: Recurring tasks that are updated each time {@link #update()}
 * is called by the owner of this object.
 *
 * Delayed tasks: Tasks that are posted to the Handler in this class
 * and run after a delay, then repeatedly with a fixed delay as long
 * as they return true.
 *
 * A Handler is used internally.
 */
public class Scheduler {

    private static final boolean DEBUG_TASK_ORIGINS = false;

    /**
     * Uptime is never negative, so -1 can only mean the clock is running.
     */
    private static final long NOT_PAUSED = -1;

    /**
     * Interface that is needed for all tasks that are to be
     * scheduled by this class.
     *
     */
    public interface Task {
        /**
         * Called when the task is updated.
         *
         * @param time The scheduler time of the update, in milliseconds.
         *
         * @return true if the task should be kept and updated again,
         * false if it should be removed.
         */
        boolean onUpdate(long time);
    }

    public interface ExtendedTask extends Task {
        /**
         * Called after the task is registered, and also again after a re-add.
         */
        void onAddedTo(Scheduler scheduler);
        /**
         * Called after the task has left the scheduler's collections. A re-add fires this before
         * onAddedTo.
         */
        void onRemovedFrom(Scheduler scheduler);
    }

    protected final Object mTaskLock = new Object();
    /**
     * The no-argument Handler binds to the Looper of the constructing thread. The scheduler must
     * be created on a Looper thread, and delayed tasks run on that thread.
     */
    protected final Handler mHandler = new Handler();
    protected final List<Task> mRegularTasks = new ArrayList<Task>();
    /**
     * Scratch snapshot reused by update() to avoid an allocation per frame.
     */
    protected final List<Task> mUpdatingTasks = new ArrayList<Task>();
    protected final HashMap<Task, HandlerTask> mDelayedTasks = new HashMap<Task, HandlerTask>();
    protected final ArrayList<HandlerTask> mHandlerTaskPool = new ArrayList<HandlerTask>();
    protected final ArrayList<RunnableContainer> mRunnableContainerPool =
            new ArrayList<RunnableContainer>();
    protected final Map<Task, Object> mTaskToName =
            new HashMap<Scheduler.Task, Object>();
    protected final Map<Object, List<Task>> mNamedTasks =
            new HashMap<Object, List<Task>>();

    protected long mTotalPauseDuration;
    protected long mPauseTime;
    protected long mLastUpdateTime;

    protected boolean mUpdatesPaused;
    protected boolean mBlocked;
    /**
     * True during an update() pass until something is removed outside the task's own false return.
     * It tells update() it can skip the removal check.
     */
    protected boolean mCleanUpdate;

    private Map<Task, Throwable> mDebugTaskOrigins;

    /**
     * Creates a scheduler.
     */
    public Scheduler() {

        if (FlixConfiguration.sDebugEnabled) {
            if (DEBUG_TASK_ORIGINS) {
                // Stays null unless both debug flags are on. Every use is behind the same checks.
                mDebugTaskOrigins = new HashMap<Scheduler.Task, Throwable>();
            }
        }

        mPauseTime = NOT_PAUSED;
    }

    /**
     * Add a task to be scheduled to the Scheduler object.
     * This task will then be pulled on all forced updates (update()).
     *
     * @param task The Task to be run when scheduled.
     *
     * @return true if the task has already been added to this scheduler.
     * If it has been added previously it will be removed as if the
     * {@link #removeTask(Task)} method had been called on the previously
     * added task.
     *
     * Note that it is a good idea to use the {@link #hasTask(Task)} to
     * see if the tasks has been added.
     */
    public boolean addTask(Task task) {

        assertTaskNotNull(task);

        boolean taskHasBeenAdded = false;
        synchronized (mTaskLock) {
            // Blocking only rejects new additions, which return false. Tasks already added keep
            // running.
            if (mBlocked) {
                return false;
            }

            // A re-add first removes the task, firing onRemovedFrom and onTaskRemoved, then
            // appends it at the end. Clearing mCleanUpdate lets a running update() skip the moved
            // entry.
            taskHasBeenAdded = mRegularTasks.contains(task);
            if (taskHasBeenAdded && removeRegularTask(task, true)) {
                mCleanUpdate = false;
            }
        }

        synchronized (mTaskLock) {
            mRegularTasks.add(task);
            if (FlixConfiguration.sDebugEnabled) {
                if (DEBUG_TASK_ORIGINS) {
                    // The Throwable records the stack of the call that added the task, for
                    // debugging task leaks.
                    mDebugTaskOrigins.put(task, new Throwable("Debug task origin task " + task));
                }
            }
        }

        onTaskAdded(task);

        if (task instanceof ExtendedTask) {
            ((ExtendedTask)task).onAddedTo(this);
        }

        return taskHasBeenAdded;
    }

    /**
     * Add a task to be scheduled under a name that can later be
     * used to retrieve and remove the task(s).
     *
     * @param name The name of the task.
     * Tasks can share name.
     *
     * If name is null, {@link #addTask(Task)} will be called.
     *
     * @param task The task to be added.
     */
    public boolean addTask(Object name, Task task) {
        boolean taskHasBeenAdded = addTask(task);
        if (name != null) {
            addNamedTask(name, task);
        }

        return taskHasBeenAdded;
    }

    /**
     * Add a delayed task.
     *
     * @param task The task to be scheduled.
     *
     * @param firstDelay The delay in ms until the first execution, also used
     * as the delay between subsequent executions.
     *
     * @return true if the task has already been added.
     * Note that this method will remove the previous added
     * task too and execute the {@link #removeTask(Task)}
     * method. If this task is running it will be rescheduled
     * after it executes.
     *
     * @see #addDelayedTask(Task, long, long)
     */
    public boolean addDelayedTask(Task task, long firstDelay) {
        return addDelayedTask(task, firstDelay, firstDelay);
    }

    /**
     * Add a delayed task with a name.
     *
     * @param name The name of the task. Tasks can share name.
     *
     * If name is null, {@link #addDelayedTask(Task, long)} will be called.
     *
     * @param task The task to be scheduled.
     *
     * @param firstDelay The delay in ms until the first execution, also used
     * as the delay between subsequent executions.
     *
     * @return true if the task has already been added.
     * Note that this method will remove the previous added
     * task too and execute the {@link #removeTask(Task)}
     * method. If this task is running it will be rescheduled
     * after it executes.
     */
    public boolean addDelayedTask(Object name, Task task, long firstDelay) {
        boolean taskHasBeenAdded = addDelayedTask(task, firstDelay);
        if (name != null) {
            addNamedTask(name, task);
        }
        return taskHasBeenAdded;
    }

    /**
     * Add a delayed task.
     *
     * @param task The task to be scheduled.
     *
     * @param firstDelay The dealy in ms until the first update execution.
     *
     * @param delay Subsequent delay between updates.
     *
     * @return true if the task has already been added.
     * Note that this method will remove the previous added
     * task too.
     */
    public boolean addDelayedTask(Task task, long firstDelay, long delay) {

        assertTaskNotNull(task);

        boolean taskHasBeenAdded = false;
        synchronized (mTaskLock) {
            if (mBlocked) {
                return false;
            }

            // A delayed task already present is cancelled and restarted with the new delays.
            // mDelayedTasks is filled in start(), not here.
            taskHasBeenAdded = mDelayedTasks.containsKey(task);
            if (taskHasBeenAdded) {
                removeDelayedTask(task, true);
            }
        }

        obtainHandlerTask().start(task, firstDelay, delay);
        onDelayedTaskAdded(task);

        if (task instanceof ExtendedTask) {
            ((ExtendedTask)task).onAddedTo(this);
        }

        return taskHasBeenAdded;
    }

    public boolean addDelayedTask(Object name, Task task, long firstDelay, long delay) {
        boolean taskHasBeenAdded = addDelayedTask(task, firstDelay, delay);
        addNamedTask(name, task);
        return taskHasBeenAdded;
    }

    /**
     * Remove an earlier added task. This method works for
     * both regular and delayed tasks.
     *
     * @param task The task to remove.
     *
     * @return true If the task has been removed.
     */
    public boolean removeTask(Task task) {
        return removeTask(task, true);
    }

    protected boolean removeTask(Task task, boolean removeFromNamedTasks) {
        boolean removed = false;
        if (!removeDelayedTask(task, removeFromNamedTasks)) {
            if (removeRegularTask(task, removeFromNamedTasks)) {
                removed = true;
                mCleanUpdate = false;
            }
        } else {
            removed = true;
        }
        return removed;
    }

    protected boolean removeDelayedTask(Task task, boolean removeFromNamedTasks) {
        HandlerTask handlerTask;
        synchronized (mTaskLock) {
            handlerTask = mDelayedTasks.remove(task);
        }
        if (handlerTask != null) {
            handlerTask.remove();
            taskRemoved(task);

            if (removeFromNamedTasks) {
                removeTaskFromNamed(task);
            }
            onDelayedTaskRemoved(task);

            if (task instanceof ExtendedTask) {
                ((ExtendedTask)task).onRemovedFrom(this);
            }

            return true;
        }
        return false;
    }

    protected boolean removeRegularTask(Task task, boolean removeFromNamedTasks) {

        boolean removed;
        synchronized (mTaskLock) {
            removed = mRegularTasks.remove(task);
        }
        if (removed) {
            taskRemoved(task);

            if (removeFromNamedTasks) {
                removeTaskFromNamed(task);
            }
            onTaskRemoved(task);

            if (task instanceof ExtendedTask) {
                ((ExtendedTask)task).onRemovedFrom(this);
            }

            return true;
        }

        return false;
    }

    private void taskRemoved(Task task) {
        // A RunnableContainer goes back to the pool on removal. The Task returned by postTask must
        // not be used once it has run or been removed, because it may already wrap another
        // Runnable.
        if (task instanceof RunnableContainer) {
            ((RunnableContainer)task).reset();
            recycleRunnableContainer((RunnableContainer)task);
        }
        if (FlixConfiguration.sDebugEnabled) {
            if (DEBUG_TASK_ORIGINS) {
                mDebugTaskOrigins.remove(task);
            }
        }
    }

    public boolean removeTasks(Object name) {
        return removeNamedTasks(name);
    }

    /**
     * @see #postTask(Object, Runnable)
     */
    public Task postTask(Runnable runnable) {
        RunnableContainer task = obtainRunnableContainer(runnable);
        addTask(task);
        return task;
    }

    /**
     * Post and add a task to be executed at the next update.
     * @param runnable The Runnable to add.
     * @return The RunnableContainer that was added, use this
     * object for removing the task
     */
    public Task postTask(Object name, Runnable runnable) {
        RunnableContainer task = obtainRunnableContainer(runnable);
        addTask(name, task);
        return task;
    }

    public Task postDelayedTask(Runnable runnable, long delay) {
        RunnableContainer task = obtainRunnableContainer(runnable);
        addDelayedTask(task, delay);
        return task;
    }

    public Task postDelayedTask(Object name, Runnable runnable, long delay) {
        RunnableContainer task = obtainRunnableContainer(runnable);
        addDelayedTask(name, task, delay);
        return task;
    }

    public boolean removeTask(Runnable runnable) {
        synchronized (mTaskLock) {
            final int count = mRegularTasks.size();
            for (int i = 0; i < count; i++) {
                Task t = mRegularTasks.get(i);
                if (t instanceof RunnableContainer) {
                    // Runnables match by identity, and only the first match is removed. Both loops
                    // return right after removing because the removal changes the collection being
                    // iterated.
                    if (((RunnableContainer)t).mRunnable == runnable) {
                        return removeRegularTask(t, true);
                    }
                }
            }

            for (Task task : mDelayedTasks.keySet()) {
                if (task instanceof RunnableContainer) {
                    if (((RunnableContainer)task).mRunnable == runnable) {
                        return removeDelayedTask(task, true);
                    }
                }
            }
        }

        return false;
    }

    public void clearTasks() {
        // Works on a copy because each removal changes the live lists.
        List<Task> allTasks = getAllTasks();

        int count = allTasks.size();

        for (int i = 0; i < count; i++) {
            removeTask(allTasks.get(i));
        }
    }

    public boolean hasTask(Task task) {
        synchronized (mTaskLock) {
            return mDelayedTasks.containsKey(task) || mRegularTasks.contains(task);
        }
    }

    public boolean hasTasks(Object name) {
        List<Task> namedTasks;
        synchronized (mTaskLock) {
            namedTasks = mNamedTasks.get(name);
        }
        return namedTasks != null && !namedTasks.isEmpty();
    }

    public Task getTask(Object name) {
        Task task = null;

        if (name != null) {
            List<Task> tasks;
            synchronized (mTaskLock) {
                tasks = mNamedTasks.get(name);
            }
            if (tasks != null && !tasks.isEmpty()) {
                task = tasks.get(0);
            }
        }

        return task;
    }

    /**
     * Get the name of task.
     * @param task The task to get the name of.
     * @return The name of task.
     */
    public Object getTaskName(Task task) {
        return mTaskToName.get(task);
    }

    /**
     * Checks if any regular tasks are added to the Scheduler.
     * @return True if there is any regular tasks, else false.
     */
    public boolean hasRegularTasks() {
        synchronized (mTaskLock) {
            return !mRegularTasks.isEmpty();
        }
    }

    /**
     * Checks if any delayed tasks are added to the Scheduler.
     * @return True if there is any delayed tasks, else false.
     */
    public boolean hasDelayedTasks() {
        synchronized (mTaskLock) {
            return !mDelayedTasks.isEmpty();
        }
    }

    /**
     * Checks if any tasks are added to the Scheduler.
     * @return True if there is any task, else false.
     */
    public boolean hasTasks() {
        synchronized (mTaskLock) {
            // The lock is reentrant, so the nested calls see one consistent state.
            return hasRegularTasks() || hasDelayedTasks();
        }
    }

    /**
     * Block the scheduler so that newly added tasks are ignored
     * until {@link #unblock()} is called.
     */
    public void block() {
        synchronized (mTaskLock) {
            mBlocked = true;
        }
    }

    /**
     * Unblocks the tasks.
     *
     * @see #block()
     */
    public void unblock() {
        synchronized (mTaskLock) {
            mBlocked = false;
        }
    }

    /**
     * Pause all tasks that are added to this scheduler. Regular tasks
     * are not updated and delayed tasks are not run while paused.
     *
     * {@link #resume()} will unpause all tasks.
     *
     * @see #resume()
     * @see #isPaused()
     */
    public void pause() {
        synchronized (mTaskLock) {
            if (!mUpdatesPaused) {
                mUpdatesPaused = true;

                // Regular tasks are skipped by update() while paused, and delayed tasks have their
                // Handler posts cancelled. The scheduler clock keeps running; pauseTime() freezes
                // it separately.
                for (HandlerTask task : mDelayedTasks.values()) {
                    task.pause();
                }
            }
        }
    }

    /**
     * Resume all tasks paused by {@link #pause()}.
     *
     * @see #pause()
     * @see #isPaused()
     */
    public void resume() {
        synchronized (mTaskLock) {
            if (mUpdatesPaused) {
                mUpdatesPaused = false;

                // Delayed tasks whose due time passed during the pause run on the next Handler
                // turn.
                for (HandlerTask task : mDelayedTasks.values()) {
                    task.resume();
                }
            }
        }
    }

    /**
     * Return true if this scheduler has paused tasks, else it
     * will return false.
     *
     * @see #pause()
     * @see #resume()
     *
     * @return true if tasks are paused, false if not.
     */
    public boolean isPaused() {
        synchronized (mTaskLock) {
            return mUpdatesPaused;
        }
    }

    /**
     * Executes a single task immediately.
     *
     * @param task The task to execute
     *
     * @return The return value of the task. If the task returns false it
     * is removed from the scheduler.
     */
    public boolean updateTask(Task task) {
        return updateTask(task, getTime());
    }

    public boolean updateTask(Task task, long time) {
        boolean taskWasRemoved = false;
        if (!task.onUpdate(time)) {
            removeRegularTask(task, true);
            mCleanUpdate = false;
        } else {
            taskWasRemoved = true;
        }
        return taskWasRemoved;
    }

    /**
     * Execute a update of all tasks. This method does not
     * affect the dealy of the task. Delayed tasks are not
     * concerned with this update.
     *
     * If the task returns false it will be removed.
     * If it returns true it will still be in this scheduler.
     *
     * @see #update(long)
     */
    public void update() {
         update(getTime());
    }

    /**
     * Execute a update of all tasks. This method does not
     * affect the delay of the task. Delayed tasks are not
     * concerned with this update.
     *
     * If the task returns false it will be removed.
     * If it returns true it will still be in this scheduler.
     *
     * @param time The time for the update
     */
    public void update(long time) {
        // The list is a reused field, so update is not reentrant: a nested call from onUpdate
        // would append to, then clear, the list being iterated.
        List<Task> tasks = mUpdatingTasks;
        synchronized (mTaskLock) {
            if (mUpdatesPaused) {
                return;
            }

            // Tasks are copied under the lock and run without it, so tasks can add or remove tasks
            // from onUpdate. Tasks added during this pass are first updated on the next call.
            int count = mRegularTasks.size();
            for (int i = 0; i < count; i++) {
                Task t = mRegularTasks.get(i);
                tasks.add(t);
            }
        }

        mLastUpdateTime = time;

        mCleanUpdate = true;
        int count = mUpdatingTasks.size();
        for (int i = 0; i < count; i++) {
            Task t = mUpdatingTasks.get(i);

            // If tasks was removed while the update was running, don't
            // update the removed task again.
            // This check is omited if nothing has been removed.
            if (mCleanUpdate || !wasTaskRemoved(t, i)) {
                if (!t.onUpdate(time)) {
                    removeRegularTask(t, true);
                }
            }
        }

        mUpdatingTasks.clear();
        mCleanUpdate = false;
    }

    /**
     * Will check if the task is still among the regular tasks.
     * This is done when removing a task while the schedule loop is
     * running to avoid updating removed tasks.
     *
     * This method is only used within the {@link #update(long)} method.
     *
     * @param task The task to check for.
     * @param index The current index in the mUpdatingTasks list.
     *
     * @return true, if the task has been removed. The positions at the
     * index and one before it are checked first, then the whole list.
     */
    private boolean wasTaskRemoved(Task task, int index) {
        synchronized (mTaskLock) {
            int maxIndex = mRegularTasks.size() - 1;

            // No regular tasks left, so the task must have been removed
            if (maxIndex < 0) {
                return true;
            }

            // If one earlier task was removed, the current task has slid one slot left. With [A,
            // B, C] at index 2, removing A puts C at index 1. Both slots are checked before the
            // full contains() scan, and start is clamped because the list may now be shorter than
            // index.
            int start = index <= maxIndex ? index : maxIndex;
            int end = start > 0 ? start - 1 : 0;

            return mRegularTasks.get(start) != task && mRegularTasks.get(end) != task
                    && !mRegularTasks.contains(task);
        }
    }

    /**
     * Get the current time of the scheduler.
     * The setTime method changes this value to that new
     * time.
     *
     * @return The current time of the scheduler.
     * This time does not advance while the time is paused.
     */
    public long getTime() {
        // Scheduler time is uptime minus all time spent with the clock frozen. While frozen it
        // stays at the freeze point.
        if (mPauseTime == NOT_PAUSED) {
            return getRealTime() - mTotalPauseDuration;
        } else {
            return mPauseTime - mTotalPauseDuration;
        }
    }

    public long getRealTime() {
        return SystemClock.uptimeMillis();
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Sets the time of the scheduler. The time stays at the given
     * value until {@link #resumeTime()} is called.
     *
     * @param time The time in ms to set for the current time.
     */
    public void setTime(long time) {
        // The offset is chosen so getTime() returns the given time, and the clock stays frozen
        // there. At uptime 10000, setTime(500) stores offset 9500 and freeze 10000. resumeTime at
        // 12000 makes the offset 11500, so the clock restarts from 500.
        long currentTime = getRealTime();
        mTotalPauseDuration = currentTime - time;
        mPauseTime = currentTime;
    }

    public void pauseTime() {
        // Idempotent: a second call keeps the first freeze point.
        if (mPauseTime == NOT_PAUSED) {
            mPauseTime = getRealTime();
        }
    }

    public void resumeTime() {
        if (mPauseTime != NOT_PAUSED) {
            // Adds the frozen span to the offset so getTime() continues from where it stopped. A
            // second call does nothing.
            mTotalPauseDuration += getRealTime() - mPauseTime;
            mPauseTime = NOT_PAUSED;
        }
    }

    protected void addNamedTask(Object name, Task task) {
        assertTaskNotNull(task);

        synchronized (mTaskLock) {
            List<Task> nameEntries = mNamedTasks.get(name);
            if (nameEntries != null) {
                nameEntries.add(task);
            } else {
                List<Task> tasks = new ArrayList<Task>();
                tasks.add(task);
                mNamedTasks.put(name, tasks);
            }
            mTaskToName.put(task, name);
        }
    }

    protected boolean removeNamedTasks(Object name) {
        boolean removed = false;
        if (name != null) {
            List<Task> tasks;
            synchronized (mTaskLock) {
                // The name entry is dropped up front, so each task is removed with
                // removeFromNamedTasks false.
                tasks = mNamedTasks.remove(name);
            }
            if (tasks != null) {
                int count = tasks.size();
                for (int i = 0; i < count; i++) {
                    Task task = tasks.get(i);
                    mTaskToName.remove(task);

                    removed |= removeTask(task, false);
                }
            }
        } else {
            // A null name removes only tasks that have no name.
            List<Task> tasks = getAllTasks();

            int count = tasks.size();
            for (int i = 0; i < count; i++) {
                Task task = tasks.get(i);
                if (!mTaskToName.containsKey(task)) {
                    removeTask(task, false);
                }
            }
        }

        return removed;
    }

    protected void removeTaskFromNamed(Task task) {
        synchronized (mTaskLock) {
            if (!mTaskToName.isEmpty()) {
                Object name = mTaskToName.remove(task);
                if (name != null) {
                    List<Task> tasks = mNamedTasks.get(name);
                    tasks.remove(task);
                    // Empty name lists are dropped so hasTasks(name) returns false once the last
                    // task under that name is gone.
                    if (tasks.isEmpty()) {
                        mNamedTasks.remove(name);
                    }
                }
            }
        }
    }

    public List<Task> getRegularTasks() {
        int capacity;
        synchronized (mTaskLock) {
            capacity = mRegularTasks.size();
        }

        // The size may change between the two locked sections, and the list then simply grows.
        List<Task> tasks = new ArrayList<Scheduler.Task>(capacity);

        synchronized (mTaskLock) {
            for (Task task : mRegularTasks) {
                tasks.add(task);
            }
        }

        return tasks;
    }

    public List<Task> getDelayedTasks() {
        int capacity;
        synchronized (mTaskLock) {
            capacity = mDelayedTasks.size();
        }

        List<Task> tasks = new ArrayList<Scheduler.Task>(capacity);

        synchronized (mTaskLock) {
            for (Task task : mDelayedTasks.keySet()) {
                tasks.add(task);
            }
        }

        return tasks;
    }

    public List<Task> getTasks(Object name) {
        List<Task> tasks = null;

        if (name != null) {
            List<Task> namedTasks;

            synchronized (mTaskLock) {
                namedTasks = mNamedTasks.get(name);
            }

            if (namedTasks != null) {
                tasks = new ArrayList<Scheduler.Task>(namedTasks);
            }
        }

        return tasks;
    }

    public List<Task> getAllTasks() {
        int capacity;

        synchronized (mTaskLock) {
            capacity = mDelayedTasks.size() + mRegularTasks.size();
        }

        List<Task> tasks = new ArrayList<Scheduler.Task>(capacity);

        synchronized (mTaskLock) {
            for (Task task : mDelayedTasks.keySet()) {
                tasks.add(task);
            }

            for (Task task : mRegularTasks) {
                tasks.add(task);
            }
        }

        return tasks;
    }



    public String tasksToString() {
        StringBuilder sb = new StringBuilder(128);
        synchronized (mTaskLock) {
            if (!mRegularTasks.isEmpty()) {
                sb.append("Scheduler running tasks:").append("\n");
                for (Task task : mRegularTasks) {
                    sb.append("    ").append(task)
                        .append("\n");
                }
                sb.append("\n");
            }
            if (!mDelayedTasks.isEmpty()) {
                sb.append("Scheduler periodic tasks:")
                        .append("\n");
                for (Task task : mDelayedTasks.keySet()) {
                    sb.append("    ").append(task)
                        .append("\n");
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public Throwable debugGetTaskOrigin(Task task) {

        if (FlixConfiguration.sDebugEnabled) {
            if (DEBUG_TASK_ORIGINS) {
                if (mDebugTaskOrigins != null) {
                    return mDebugTaskOrigins.get(task);
                }
            }
        }
        return null;
    }

    protected final HandlerTask obtainHandlerTask() {
        synchronized (mHandlerTaskPool) {
            // Pools are unbounded and are only filled by recycling.
            return !mHandlerTaskPool.isEmpty() ? mHandlerTaskPool.remove(mHandlerTaskPool.size() - 1)
                    : new HandlerTask();
        }
    }

    /**
     * Recycles a HandlerTask to avoid GC pauses.
     *
     * @param handlerTask The object to be recycled.
     */
    protected final void recycleHandlerTask(HandlerTask handlerTask) {
        synchronized (mHandlerTaskPool) {
            // Debug-only double-recycle check. A pooled object in the pool twice would be handed
            // to two owners.
            if (FlixConfiguration.sDebugEnabled && mHandlerTaskPool.contains(handlerTask)) {
                throw new RuntimeException("Tried to recycle a HandlerTask twice.");
            }
            mHandlerTaskPool.add(handlerTask);
        }
    }

    protected final RunnableContainer obtainRunnableContainer(Runnable forRunnable) {
        synchronized (mRunnableContainerPool) {
            return !mRunnableContainerPool.isEmpty() ? mRunnableContainerPool.remove(
                    mRunnableContainerPool.size() - 1).set(forRunnable) :
                new RunnableContainer().set(forRunnable);
        }
    }

    protected final void recycleRunnableContainer(RunnableContainer runContainer) {
        synchronized (mRunnableContainerPool) {
            if (FlixConfiguration.sDebugEnabled && mRunnableContainerPool.contains(runContainer)) {
                throw new RuntimeException("Tried to recycle a RunnableContainer twice.");
            }
            mRunnableContainerPool.add(runContainer);
        }
    }

    protected void onTaskAdded(Task task) {
        // empty on purpose
    }

    protected void onDelayedTaskAdded(Task task) {
        // empty on purpose
    }

    protected void onTaskRemoved(Task task) {
        // empty on purpose
    }

    protected void onDelayedTaskRemoved(Task task) {
        // empty on purpose
    }

    private void assertTaskNotNull(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null.");
        }
    }

    /**
     * Pooled wrapper that drives one delayed task on the Handler. An instance is reused after
     * recycle(), so nothing may keep a reference to it after removal.
     */
    private class HandlerTask implements Runnable {
        private Task mTask;
        private long mHandlerNext;
        private long mSchedulerNext;
        private long mDelay;
        private boolean mExecuting;
        private boolean mPaused;
        private boolean mRemoved;

        public HandlerTask() {

        }

        public HandlerTask start(Task task, long firstDelay, long delay) {
            long realTime = getRealTime();

            synchronized (mTaskLock) {
                mDelayedTasks.put(task, this);
                if (FlixConfiguration.sDebugEnabled) {
                    if (DEBUG_TASK_ORIGINS) {
                        mDebugTaskOrigins
                                .put(task, new Throwable("HandlerTask task " + task));
                    }
                }
            }
            // Two clocks are kept: mHandlerNext is uptime for postAtTime, and mSchedulerNext is
            // scheduler time, which excludes time paused by pauseTime or setTime.
            mSchedulerNext = getTime() + firstDelay;
            mDelay = delay;

            synchronized (this) {
                mTask = task;
                mHandlerNext = realTime + firstDelay;
                // The Handler itself is the token, so removeCallbacks(this, mHandler) cancels only
                // this object's posts.
                mHandler.postAtTime(this, mHandler, mHandlerNext);
            }
            return this;
        }

        protected void recycle() {

            synchronized (this) {
                mExecuting = false;
                mTask = null;
                mPaused = false;
                mRemoved = false;
            }
            recycleHandlerTask(this);

        }

        @Override
        public void run() {
            Task task;
            synchronized (this) {
                mExecuting = true;
                if (mPaused) {
                    if (mRemoved) {
                        recycle();
                    }
                    return;
                }
                task = mTask;
                // mTask is cleared by recycle(), so a post that was already queued for a recycled
                // instance does nothing.
                if (task == null) {
                    return;
                }
            }

            // Runs outside both locks so onUpdate may add or remove tasks. The task gets
            // mSchedulerNext, the time it was due on the scheduler clock, not the time it actually
            // ran.
            if (task.onUpdate(mSchedulerNext)) {
                long delay = mDelay;
                // Both clocks advance by the delay from the previous due time, not from now, so
                // the rate does not drift. With firstDelay 100 and delay 50, added at scheduler
                // time 1000, onUpdate sees 1100, 1150, 1200 and so on.
                mSchedulerNext += delay;
                synchronized (this) {
                    mHandlerNext += delay;
                    if (mPaused) {
                        if (mRemoved) {
                            recycle();
                        }
                    } else {
                        mHandler.postAtTime(this, mHandler, mHandlerNext);
                    }
                }
                // If remove() was called while onUpdate ran, it skipped recycling because
                // mExecuting was set, so recycling happens here.
                synchronized (this) {
                    if (mRemoved) {
                        recycle();
                    } else {
                        mExecuting = false;
                    }
                }
            } else {
                // Lock order is mTaskLock, then this, as in Scheduler.pause and resume. Keep that
                // order everywhere or the two paths can deadlock.
                synchronized (mTaskLock) {
                    synchronized (this) {
                        if (!mRemoved) {
                            // This calls remove() on this object while mExecuting is still true,
                            // so remove() only marks and unposts it, and recycle() is done here
                            // once.
                            removeDelayedTask(task, true);
                            recycle();
                        }
                    }
                }
            }

        }

        public void pause() {
            synchronized (this) {
                if (!mPaused) {
                    mPaused = true;
                    mHandler.removeCallbacks(this, mHandler);
                }
            }
        }

        public void resume() {
            synchronized (this) {
                if (mPaused && !mRemoved) {
                    mPaused = false;
                    long t = getRealTime();
                    // If the due time passed while paused, the next run is posted for now rather
                    // than in the past. Later runs are then spaced from the resume time, and
                    // missed runs are not replayed.
                    if (t > mHandlerNext) {
                        mHandlerNext = t;
                    }
                    mHandler.postAtTime(this, mHandler, mHandlerNext);
                }
            }

        }

        public void remove() {
            synchronized (this) {
                if (!mRemoved) {
                    mRemoved = true;
                    // Stops pending posts. While onUpdate is running the object stays out of the
                    // pool, because a reused instance would be overwritten under the running task.
                    pause();
                    if (!mExecuting) {
                        recycle();
                    }
                }
            }
        }
    }

    private static class RunnableContainer implements Task {
        private Runnable mRunnable;

        public RunnableContainer set(Runnable runnable) {
            mRunnable = runnable;
            return this;
        }

        protected void reset() {
            mRunnable = null;
        }

        @Override
        public boolean onUpdate(long time) {
            if (mRunnable != null) {
                mRunnable.run();
            }
            // Always false, so a posted Runnable runs once: at the next update() for postTask, or
            // after the delay for postDelayedTask.
            return false;
        }

    }

}
