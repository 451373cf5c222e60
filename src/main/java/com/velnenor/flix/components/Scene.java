package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.backend.FlixBackend;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.Scheduler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Scene represents a full flix 2D graphics scene in one specific context (View, SurfaceView etc).
 * It handles the update loop, animations and invalidations.
 */
@SuppressLint("WrongCall")
public class Scene extends TouchComponent {
    protected FlixBackend mBackend;

    /**
     * True from posting the update runnable until that run starts.
     */
    protected boolean mNewUpdateScheduled;
    /**
     * True from an invalidate request until the next draw() begins.
     */
    protected boolean mNewFrameScheduled;
    protected boolean mDrawingScene;
    protected boolean mQualityChanged;

    protected Handler mHandler;
    protected UpdateRunnable mUpdateRunnable;
    protected Scheduler mScheduler;
    /**
     * Created on first use. Drained into mScheduler at the end of each draw.
     */
    protected Deque<Scheduler.Task> mTasksAfterDraw;

    protected boolean mViewLocationDirty;
    protected int mViewLocation[];
    protected Matrix mRootMatrix;

    protected Context mContext;
    protected Activity mActivity;
    /**
     * One of the INVALIDATE_ constants. Checked after each update and each draw.
     */
    protected int mAutoInvalidate;
    /**
     * The first component that consumed the current touch event, or null.
     */
    protected Component mTouchEventConsumer;
    protected Accessibility mAccessibility;

    protected android.graphics.Paint mLoadIntoTextureMemoryPaint;
    protected ArrayList<Bitmap> mBitmapsToLoadIntoTextureMemory;
    protected ArrayList<View> mViewsToBuildDisplayList;

    protected ArrayList<LifeCycleListener> mLifeCycleListeners;
    protected ArrayList<DrawListener> mDrawListeners;

    protected ArrayList<Overlay> mOverlays;

    /**
     * Wall-clock milliseconds, taken in the constructor.
     */
    protected long mCreationTime;

    protected BitmapCache mBitmapCache;
    /**
     * In bytes. Set to 0 by setBitmapCache(BitmapCache).
     */
    protected long mBitmapAutoCacheSize;

    protected RectF mTempBoundingRect;

    /** Constant for disabled auto invalidation. */
    public static final int INVALIDATE_NEVER = 0;

    /** Constant for always invalidating after update. */
    public static final int INVALIDATE_ALWAYS = 1;

    /** Constant for invalidating after an update if there are regular task in the Scheduler. */
    public static final int INVALIDATE_IF_RUNNING_TASKS = 2;

    /**
     * Runs an update and schedules the next one while the scheduler has regular tasks.
     */
    protected class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            // Cleared before update() runs, so a scheduleUpdate() triggered during the update (for
            // example by SceneScheduler.onTaskAdded) posts a fresh run instead of being ignored as
            // already pending.
            mNewUpdateScheduled = false;
            update();
            // While regular tasks remain, each run posts the next one, giving one update per
            // posted turn. When none remain the loop stops until a task is added or the scene is
            // resumed.
            if (mScheduler.hasRegularTasks()) {
                scheduleUpdate();
            }
            autoInvalidate();
        }
    }

    /**
     * SceneScheduler is a Scheduler that will request a new update when tasks are added.
     */
    public static class SceneScheduler extends Scheduler implements Scheduler.Task {

        private final Scene mScene;

        /**
         * Constructor.
         *
         * @param scene The Scene that will be used by this SceneScheduler.
         */
        public SceneScheduler(Scene scene) {
            mScene = scene;
        }

        @Override
        protected void onTaskAdded(Scheduler.Task task) {
            // Every added task requests an update. The pending flag in scheduleUpdate() collapses
            // many additions into one posted run.
            mScene.scheduleUpdate();
        }

        /**
         * Updates the scheduler.
         * This method is only exposed in order to allow Schedulers to be used in other Schedulers.
         */
        @Override
        public boolean onUpdate(long timeMillis) {
            update(timeMillis);
            // Always returns true, whatever the nested tasks do.
            return true;
        }

    }

    /**
     * Each thread gets its own DrawingState, created lazily on that thread's first get().
     */
    protected static class DrawingStateStack extends ThreadLocal<DrawingState> {
        @Override
        protected DrawingState initialValue() {
            return new DrawingState();
        }
    }

    /**
     * Overlays are components drawn on top of the Scene.
     * The Scene takes ownership of the Overlay and is responsible for drawing and forwarding
     * incoming {@link MotionEvent}s to it.
     */
    public interface Overlay {
        /**
         * Called by Scene when it draws a new frame.
         *
         * @param canvas The Canvas to draw on.
         */
        void onDraw(Canvas canvas);

        /**
         * Called by Scene when a touch event occurs.
         *
         * @param event The event that occured.
         * @return <code>true</code> if the event was consumed.
         */
        boolean onTouchEvent(MotionEvent event);

        /**
         * Adapter class containing a dummy implementation of the Overlay interface.
         */
        public abstract class Adapter implements Overlay {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }

            @Override
            public void onDraw(Canvas canvas) {}
        }
    }

    /**
     * Component wrapper that can be utilized as an Overlay.
     */
    public static class ComponentOverlay extends Overlay.Adapter {

        /**
         * Origin point at the top.
         */
        public static final float TOP = 0f;
        /**
         * Origin point at the center.
         */
        public static final float CENTER = 0.5f;
        /**
         * Origin point at the bottom.
         */
        public static final float BOTTOM = 1f;
        /**
         * Origin point at the left.
         */
        public static final float LEFT = 0f;
        /**
         * Origin point at the right.
         */
        public static final float RIGHT = 1f;

        private Component mComponent;
        private boolean mOffsetByScenePosition;
        /**
         * Creates a ComponentOverlay that draws the provided component.
         *
         * @param component The component to draw.
         * @param offsetByScenePosition If <code>true</code> the Component position will be offset by
         * the position of the scene.
         */
        public ComponentOverlay(Component component, boolean offsetByScenePosition) {
            mComponent = component;
            mOffsetByScenePosition = offsetByScenePosition;
        }

        /**
         * Creates a ComponentOverlay that draws the provided Component.
         * The Component will be offset by the Scene position when drawn.
         *
         * @param component The Component to draw.
         */
        public ComponentOverlay(Component component) {
            this(component, true);
        }

        /**
         * Creates a ComponentOverlay without a Component.
         *
         * @param offsetByScenePosition If <code>true</code> the Component position will be offset
         *      by the position of the scene.
         */
        public ComponentOverlay(boolean offsetByScenePosition) {
            // The component must be set with setComponent before the overlay is drawn or touched,
            // because onDraw and onTouchEvent dereference it.
            this(null, offsetByScenePosition);
        }

        /**
         * Creates a ComponentOverlay without a Component.
         */
        public ComponentOverlay() {
            this(null, true);
        }

        /**
         * Sets the Component to draw.
         *
         * @param component The Component to draw.
         */
        public void setComponent(Component component) {
            mComponent = component;
        }

        /**
         * Gets the Component that is drawn.
         *
         * @return The Component drawn.
         */
        public Component getComponent() {
            return mComponent;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Routed through the scene so the consumer gets recorded. If the component is not in a
            // scene, the event is reported as not consumed.
            Scene scene = mComponent.getScene();
            if (scene != null) {
                return scene.dispatchTouchEventTo(mComponent, event);
            }
            return false;
        }

        @Override
        public void onDraw(Canvas canvas) {
            Scene scene = mComponent.getScene();
            // The scene offset is applied only when the component is attached to a scene.
            // Otherwise it draws at its own position.
            if (mOffsetByScenePosition && scene != null) {
                mComponent.drawAt(canvas, scene.getX() + mComponent.getX(),
                        scene.getY() + mComponent.getY());
            } else {
                mComponent.draw(canvas);
            }
        }
    }

    /**
     * Constructor.
     */
    public Scene() {
        super(null);
        // The scene is its own scene, so components added directly to it resolve getScene() to
        // this.
        mScene = this;
        // Handler() binds to the constructing thread's Looper, so the Scene must be created on a
        // thread that has one.
        mHandler = new Handler();
        mCreationTime = System.currentTimeMillis();
        // createScheduler() is overridable and runs inside this constructor, before any subclass
        // field initializers have run.
        mScheduler = createScheduler();
        mUpdateRunnable = new UpdateRunnable();
        mOverlays = new ArrayList<Scene.Overlay>(6);
        mTempBoundingRect = new RectF();
        // High quality is on by default only from Honeycomb on. Older versions keep the default
        // filtering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setHighQuality(true);
        }
        setAutoInvalidation(INVALIDATE_IF_RUNNING_TASKS);
        setCullDescendants(true);
        setConsumeTouchEvents(true);

        // Use a recursive listener to set scene for all children.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                component.addedToScene(Scene.this);
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                component.removedFromScene(Scene.this);
            }
        });
    }

    /**
     * Returns the time the scene was created.
     *
     * @return time the scene was created.
     */
    public long getCreationTime() {
        return mCreationTime;
    }

    /**
     * Sets the Context of the Scene.
     *
     * @param context The Context.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns the Context of the Scene.
     *
     * @return the Context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Sets the backend implementation to use.
     *
     * @param backend The backend to set.
     */
    public void setBackend(FlixBackend backend) {
        mBackend = backend;
    }

    /**
     * Returns the backend implementation used.
     *
     * @return the backend.
     */
    public FlixBackend getBackend() {
        return mBackend;
    }

    /**
     * Sets the Activity of the Scene.
     *
     * @param activity The Activity.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns the Activity of the Scene.
     *
     * @return the Activity.
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Returns the view used if the backend is a View.
     *
     * @return the View, or <code>null</code>.
     */
    public View getView() {
        return mBackend instanceof View ? (View) mBackend : null;
    }

    /**
     * Creates a SceneScheduler that will used to schedule the update cycles.
     *
     * @return scheduler to use for this scene.
     */
    public SceneScheduler createScheduler() {
        return new SceneScheduler(this);
    }

    /**
     * Sets the scheduler to use for this scene.
     *
     * @param scheduler scheduler to use.
     */
    public void setScheduler(Scheduler scheduler) {
        mScheduler = scheduler;
    }

    /**
     * Gets the scheduler used.
     *
     * @return the scheduler.
     */
    public Scheduler getScheduler() {
        return mScheduler;
    }

    /**
     * Pauses the Scene. No updates will be done.
     */
    public void pause() {
        mScheduler.pause();
    }

    /**
     * Resumes the Scene in case it is paused.
     */
    public void resume() {
        // Needed because scheduleUpdate() is ignored while paused, so no update would otherwise be
        // pending after resuming.
        if (mScheduler.isPaused()) {
            mScheduler.resume();
            scheduleUpdate();
        }
    }

    /**
     * Requests an update at next opportunity.
     */
    public void scheduleUpdate() {
        // At most one update runnable is pending at a time, and a paused scheduler never posts. A
        // backend must be set before the first call.
        if (!mNewUpdateScheduled && !mScheduler.isPaused()) {
            mNewUpdateScheduled = true;
            mBackend.postRunnable(this, mUpdateRunnable);
        }
    }

    /**
     * Set the Accessibility implementation of the scene.
     *
     * @param accessibility The Accessibility implementation.
     */
    public void setAccessibility(Accessibility accessibility) {
        mAccessibility = accessibility;
    }

    /**
     * Returns the Accessibility implementation of the scene.
     *
     * @return the Accessibility implementation, or <code>null</code> if none has been set.
     */
    public Accessibility getAccessibility() {
        return mAccessibility;
    }

    /**
     * Sets the BitmapCache used for bitmaps within this Scene/Components.
     * Components might choose to override the default cache by setting their own.
     */
    public void setBitmapCache(BitmapCache cache) {
        // An auto cache size of 0 is stored.
        setBitmapCache(cache, 0);
    }

    /**
     * Sets the BitmapCache used for bitmaps within this Scene/Components.
     * Components might choose to override the default cache by setting their own.
     *
     * @param autoCacheSizeBytes the desired cache size in bytes.
     */
    public void setBitmapCache(BitmapCache cache, long autoCacheSizeBytes) {
        mBitmapCache = cache;
        mBitmapAutoCacheSize = autoCacheSizeBytes;
    }

    /**
     * Returns the BitmapCache used for this Component.
     *
     * @return the BitmapCache, or <code>null</code> if no BitmapCache is set.
     */
    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * Returns the auto cache size in bytes.
     */
    public long getBitmapAutoCacheSize() {
        return mBitmapAutoCacheSize;
    }

    /**
     * Creates an invalidate request to update the given rectangle in the next frame.
     *
     * @param rect the area to update.
     */
    public void invalidate(Rect rect) {
        invalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Creates an invalidate request to update the given rectangle in the next frame.
     *
     * @param rect the area to update.
     */
    public void invalidate(RectF rect) {
        // Left and top are truncated, while right and bottom are pushed up to cover partial
        // pixels. Example: 10.2..20.3 becomes 10..21, but an exact 20.0 stays 20. Java casts
        // truncate toward zero, so negative edges move toward zero.
        invalidate((int) rect.left, (int) rect.top, (int) (rect.right + 0.9999999),
                (int) (rect.bottom + 0.9999999));
    }

    /**
     * Creates an invalidate request to update the given rectangle in the next frame.
     *
     * @param left the area to update.
     * @param top the area to update.
     * @param right the area to update.
     * @param bottom the area to update.
     */
    public void invalidate(float left, float top, float right, float bottom) {
        // Same rounding as invalidate(RectF): a fractional right or bottom edge grows to the next
        // whole pixel.
        invalidate((int) left, (int) top, (int) (right + 0.9999999), (int) (bottom + 0.9999999));
    }

    /**
     * Invalidates the on-screen bounding area of the component.
     *
     * @param component the Component area to invalidate.
     */
    public void invalidateComponent(Component component) {
        // The shared temp rect is locked so concurrent callers cannot overwrite each other's
        // bounds between the calculation and the invalidate.
        synchronized (mTempBoundingRect) {
            ComponentTransform.calculateComponentBoundingRectOnScreen(component, mTempBoundingRect);
            invalidate((int) mTempBoundingRect.left, (int) mTempBoundingRect.top,
                    (int) (mTempBoundingRect.right + 0.9999999),
                    (int) (mTempBoundingRect.bottom + 0.9999999));
        }
    }

    /**
     * Invalidates the on-screen bounding area of the component and stores it in the given rect.
     *
     * @param component the Component area to invalidate.
     */
    public void invalidateComponent(Component component, RectF rect) {
        // No lock is taken. The caller owns rect, and after the call it holds the component's
        // on-screen bounds.
        ComponentTransform.calculateComponentBoundingRectOnScreen(component, rect);
        invalidate((int) rect.left, (int) rect.top, (int) (rect.right + 0.9999999),
                (int) (rect.bottom + 0.9999999));
    }

    /**
     * Creates an invalidate request to update the given rectangle in the next frame.
     *
     * @param left the area to update.
     * @param top the area to update.
     * @param right the area to update.
     * @param bottom the area to update.
     */
    public void invalidate(int left, int top, int right, int bottom) {
        // Rectangle invalidation is never deduplicated: every call reaches the backend, and each
        // marks a frame as pending.
        mNewFrameScheduled = true;
        mBackend.invalidate(this, left, top, right, bottom);
    }

    /**
     * Creates an invalidate request to update the whole frame in the next frame.
     */
    public void invalidate() {
        // A full invalidate is skipped while a frame is already pending, unless the backend
        // reports it still needs one. draw() clears the pending flag.
        if (!mNewFrameScheduled || mBackend.needsInvalidate(this)) {
            mNewFrameScheduled = true;
            mBackend.invalidate(this);
        }
    }

    /**
     * If a new frame is scheduled at the next possible opportunity.
     *
     * @return <code>true</code> if a frame is scheduled to be drawn.
     */
    public boolean isNewFrameScheduled() {
        return mNewFrameScheduled;
    }

    /**
     * Returns if the scene is in the middle of drawing.
     *
     * @return if the scene is drawing.
     */
    public boolean isDrawingScene() {
        return mDrawingScene;
    }

    /**
     * Checks if the component specified is at least partly inside the bounds of the scene.
     *
     * @param c {@link Component} to check for within bounds.
     * @return true if the component is in area visible by this scene.
     */
    public boolean isComponentInsideBounds(Component c) {
        float minX = c.getWorldX() + c.getPointX(0f);
        float minY = c.getWorldY() + c.getPointY(0f);
        float maxX = minX + c.getWidth();
        float maxY = minY + c.getHeight();

        float sceneMinX = getWorldX() + getPointX(0f);
        float sceneMinY = getWorldY() + getPointY(0f);
        float sceneMaxX = sceneMinX + getWidth();
        float sceneMaxY = sceneMinY + getHeight();

        return minY <= sceneMaxY && maxY >= sceneMinY && minX <= sceneMaxX && maxX >= sceneMinX;
    }

    /**
     * Added tasks will be added to the main scheduler in the order
     * added after the current draw is done.
     *
     * @param task the task to be run.
     */
    public void addTaskAfterDraw(Scheduler.Task task) {
        if (mTasksAfterDraw == null) {
            mTasksAfterDraw = new ArrayDeque<Scheduler.Task>();
        }
        // Queued tasks reach the scheduler only at the end of the next draw(), not immediately.
        mTasksAfterDraw.add(task);
    }

    /**
     * Adds the task to the scheduling queue.
     *
     * @param task Task to be added
     * @return <code>true</code> if the task was added successfully, <code>false</code> if the
     * scheduler was blocked or if the same task was already added
     */
    public boolean addTask(Scheduler.Task task) {
        return mScheduler.addTask(task);
    }

    /**
     * Adds the task to the scheduling queue.
     *
     * @param task Task to be added
     * @param tag The tag to be attached to the Task. Used to identify the Tasks with the same
     *            tag, that maybe want to be removed.
     * @return
     * <code>true</code> if the task was added successfully, <code>false</code> if the scheduler
     * was blocked or if the same task was already added
     */
    public boolean addTask(Object tag, Scheduler.Task task) {
        return mScheduler.addTask(tag, task);
    }

    /**
     * Adds a task to be run later, after the given delay.
     * After that time, the task gets removed form the Scheduler.
     *
     * @param delay milliseconds
     * @param task The task to be added to be scheduled
     *
     * @return
     * <code>true</code> if the task was added successfully, <code>false</code> if the scheduler
     * was blocked
     */
    public boolean addDelayedTask(Scheduler.Task task, long delay) {
        return mScheduler.addDelayedTask(task, delay);
    }

    /**
     * Adds a task to be run later, after the given delay.
     * After that time, the task gets removed form the Scheduler.
     *
     * @param delay milliseconds
     * @param tag The tag to be attached to the Task. Used to identify the Tasks with the same
     *            tag, that maybe want to be removed.
     * @param task The task to be added to be scheduled
     *
     * @return
     * <code>true</code> if the task was added successfully, <code>false</code> if the scheduler
     * was blocked.
     */
    public boolean addDelayedTask(Object tag, Scheduler.Task task, long delay) {
        return mScheduler.addDelayedTask(tag, task, delay);
    }

    /**
     * Adds a task to run when the scheduler is updated for the first time on or
     * after the given time. After that time, the task is added to the scheduler as a common Task.
     *
     * @param task The created delay task.
     * @param firstTime The time from now when the Delay Task should be created as a regular Task,
     * and get updated by for first time.
     * @param delay Time to keep running the Task, from the moment it gets
     * the first time start.
     *
     * @return
     * <code>true</code> if the task was added successfully, <code>false</code> if the scheduler
     * was blocked.
     */
    public boolean addDelayedTask(Scheduler.Task task, long firstTime, long delay) {
        return mScheduler.addDelayedTask(task, firstTime, delay);
    }

    /**
     * Adds a task to run when the scheduler is updated for the first time on or
     * after the given time. After that time, the task is added to the scheduler as a common Task.
     *
     * @param firstTime The time from now when the Delay Task should be created as a regular Task.
     * @param tag The tag to be attached to the Task. Used to identify the Tasks with the same
     *            tag, that maybe want to be removed.
     * @param task The created delay task.
     * @param delay Time to keep running the Task, from the moment it gets
     * the first time start.
     *
     * @return
     * <code>true</code> if the task was added successfully, <code>false</code> if the scheduler
     * was blocked.
     */
    public boolean addDelayedTask(Object tag, Scheduler.Task task, long firstTime, long delay) {
        return mScheduler.addDelayedTask(tag, task, firstTime, delay);
    }

    /**
     * Removes a scheduled Task.
     *
     * @param task The Task to remove
     *
     * @return <code>true</code> if the task was removed, <code>false</code> if it wasn't there in
     * the first place.
     */
    public boolean removeTask(Scheduler.Task task) {
        return mScheduler.removeTask(task);
    }

    /**
     * Removes scheduled tasks with the matching label.
     *
     * @param tag The Tag of the Task(s) to be removed.
     *
     * @return <code>true</code> if there were tasks to be removed and they were removed,
     * <code>false</code> otherwise.
     */
    public boolean removeTasks(Object tag) {
        return mScheduler.removeTasks(tag);
    }

    /**
     * Posts a task to the scheduler.
     *
     * @param runnable Runnable to be posted
     */
    public void postTask(Runnable runnable) {
        mScheduler.postTask(runnable);
    }

    /**
     * Posts a task to the scheduler.
     *
     * @param label The tag to be attached to the Task. Used to identify the Tasks with the same
     *            tag, that maybe want to be removed.
     * @param runnable Runnable to be posted
     */
    public void postTask(Object label, Runnable runnable) {
        mScheduler.postTask(label, runnable);
    }

    /**
     * Posts a task with a set future delay after which its Runnable will be executed. The task
     * after execution will be removed from the schedule.
     *
     * @param runnable Runnable to be posted
     * @param delay Milliseconds to wait before execution
     *
     * @return a Task-wrapped instance of the Runnable that can be used to remove the scheduled task
     * before it is executed.
     */
    public Scheduler.Task postDelayedTask(Runnable runnable, long delay) {
        return mScheduler.postDelayedTask(runnable, delay);
    }

    /**
     * Posts a task with a set future delay after which its Runnable will be executed. The task
     * after execution will be removed from the schedule.
     *
     * @param label The tag to be attached to the Task. Used to identify the Tasks with the same
     *            tag, that maybe want to be removed.
     * @param runnable Runnable to be posted
     * @param delay Milliseconds to wait before execution
     *
     * @return a Task-wrapped instance of the Runnable that can be used to remove the scheduled task
     * before it is executed.
     */
    public Scheduler.Task postDelayedTask(Object label, Runnable runnable, long delay) {
        return mScheduler.postDelayedTask(label, runnable, delay);
    }

    /**
     * Removes a task that was posted with {@link #postTask(Runnable)} or
     * {@link #postTask(Object, Runnable)} from the schedule.
     *
     * @param runnable task to be removed
     *
     * @return <code>true</code> if the task was removed, <code>false</code> if it wasn't there in
     * the first place
     */
    public boolean removeTask(Runnable runnable) {
        return mScheduler.removeTask(runnable);
    }

    /**
     * Removes all scheduled tasks from the schedule.
     */
    public void clearTasks() {
        mScheduler.clearTasks();
    }

    /**
     * Returns true if a task is scheduled.
     *
     * @param task Task to check for
     * @return true if task is scheduled
     */
    public boolean hasTask(Scheduler.Task task) {
        return mScheduler.hasTask(task);
    }

    /**
     * Returns true if any task is scheduled with the given label.
     *
     * @param label Label to check for
     * @return true if tasks with the given label are scheduled
     */
    public boolean hasTasks(Object label) {
        return mScheduler.hasTasks(label);
    }

    /**
     * Returns true if any tasks are scheduled.
     *
     * @return true if there are tasks scheduled
     */
    public boolean hasTasks() {
        return mScheduler.hasTasks();
    }

    /**
     * Adds an overlay and takes ownership of it. The overlay is drawn on top of the scene.
     *
     * @param overlay The overlay to add.
     * @throws IllegalArgumentException Thrown if the overlay is <code>null</code>.
     */
    public void addOverlay(Overlay overlay) {
        // Rejecting null here lets the draw and touch loops call overlays without checks.
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null.");
        }
        synchronized (mOverlays) {
            mOverlays.add(overlay);
        }
    }

    /**
     * Removes an overlay from the scene.
     *
     * @param overlay The overlay to remove.
     */
    public void removeOverlay(Overlay overlay) {
        synchronized (mOverlays) {
            mOverlays.remove(overlay);
        }
    }

    /**
     * Checks if an overlay is attached to the scene.
     *
     * @param overlay the overlay to look for.
     * @return <code>true</code> if the scene has the overlay.
     */
    public boolean hasOverlay(Overlay overlay) {
        synchronized (mOverlays) {
            return mOverlays.contains(overlay);
        }
    }

    /**
     * Checks if an overlay of the specified type is attached to the scene, and returns it if true.
     *
     * @param overlayClass the class of the overlay to look for.
     * @return the overlay if found, or <code>null</code> if not found.
     */
    @SuppressWarnings("unchecked")
    public <T extends Overlay> T getOverlay(Class<T> overlayClass) {
        synchronized (mOverlays) {
            for (int i = 0, s = mOverlays.size(); i < s; i++) {
                // The class must match exactly, so subclasses of overlayClass are not returned.
                // The first match in insertion order wins.
                if (mOverlays.get(i).getClass() == overlayClass) {
                    return (T) mOverlays.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Request the bitmap to be loaded into texture memory next time the scene is drawn.
     *
     * @param bitmap Bitmap to load into texture memory
     */
    public void requestLoadBitmapIntoTextureMemory(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("null bitmap not allowed");
        }

        // The list and its paint are created together, so the paint exists whenever the list does.
        if (mBitmapsToLoadIntoTextureMemory == null) {
            mBitmapsToLoadIntoTextureMemory = new ArrayList<Bitmap>(6);
            mLoadIntoTextureMemoryPaint = new android.graphics.Paint();
        }

        mBitmapsToLoadIntoTextureMemory.add(bitmap);
        // The bitmaps are only drawn during a draw pass, so a frame is requested.
        invalidate();
    }

    /**
     * Requests a View to be converted into a displayList next time the scene is drawn.
     *
     * @param view to build display list for.
     */
    public void requestBuildViewDisplayList(View view) {
        if (view == null) {
            throw new IllegalArgumentException("null view not allowed");
        }

        if (mViewsToBuildDisplayList == null) {
            mViewsToBuildDisplayList = new ArrayList<View>(6);
        }
        mViewsToBuildDisplayList.add(view);
        invalidate();
    }

    /**
     * Returns a Matrix that can convert Scene coordinates to screen location.
     * The Matrix is only allocated the first time this method is called.
     * Scene coordinates start at the top left of the scene with x pointing right and y down.
     *
     * @return Matrix for converting scene to screen coordinates
     */
    public Matrix getRootMatrix() {
        if (mRootMatrix == null) {
            mRootMatrix = new Matrix();
            mViewLocation = new int[2];
        }
        // The location is re-read only after a draw has marked it dirty. With a non-View backend
        // the matrix keeps its last translation, which is identity if it was never set.
        if (mViewLocationDirty && mBackend instanceof View) {
            ((View) mBackend).getLocationOnScreen(mViewLocation);
            mRootMatrix.setTranslate(mViewLocation[0], mViewLocation[1]);
            mViewLocationDirty = false;
        }
        return mRootMatrix;
    }

    /**
     * Gets the average size of this scene in pixels.
     *
     * @return average size of scene.
     */
    public float getAverageSize() {
        // Geometric mean of the sides. Example: 400 x 900 gives 600.
        return (float) Math.sqrt(mWidth * mHeight);
    }

    /**
     * Sets high quality rendering for this scene.
     *
     * @param highQuality high quality if <code>true</code>
     */
    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        // Picked up on the next draw, where the canvas draw filter is replaced.
        mQualityChanged = true;
    }

    /**
     * Sets the mode for auto invalidation after each update.
     *
     * @param invalidate is one of
     *      {@link #INVALIDATE_ALWAYS}, {@link #INVALIDATE_IF_RUNNING_TASKS} or
     *      {@link #INVALIDATE_NEVER}.
     */
    public void setAutoInvalidation(int invalidate) {
        mAutoInvalidate = invalidate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Overlays see touches first, in the order they were added. The first one to consume stops
        // dispatch, so the component tree never sees the event and mTouchEventConsumer keeps its
        // previous value.
        synchronized (mOverlays) {
            for (int i = 0, s = mOverlays.size(); i < s; i++) {
                if (mOverlays.get(i).onTouchEvent(event)) {
                    return true;
                }
            }
        }

        // Reset per event, so dispatchTouchEventTo records the first component that consumes this
        // event.
        mTouchEventConsumer = null;

        boolean consumed = super.dispatchTouchEvent(event);

        if (FlixConfiguration.sDebugEnabled && !consumed) {
            FlixUsageWarnings.SceneWarnings.touchEventNotConsumed(event);
        }

        return consumed;
    }

    @Override
    public boolean dispatchTouchEventTo(Component component, MotionEvent event) {
        boolean consumed = super.dispatchTouchEventTo(component, event);
        // Only the first consumer of an event is kept. Later consumers in the same dispatch do not
        // replace it.
        if (consumed && mTouchEventConsumer == null) {
            mTouchEventConsumer = component;
        }
        return consumed;
    }

    private boolean hasReleasedTouch(MotionEvent event, int action) {
        return (action == MotionEvent.ACTION_UP)
                || (action == MotionEvent.ACTION_CANCEL)
                || (action == MotionEvent.ACTION_POINTER_UP)
                || (event.getActionIndex() == 0);
    }

    /**
     * Used by Backend to dispatch scene created after Flix is initialized.
     */
    public void dispatchSceneCreated(int width, int height) {
        // Registered listeners are notified before the components in the tree.
        int s = mLifeCycleListeners != null ? mLifeCycleListeners.size() : 0;
        for (int i = 0; i < s; i++) {
            mLifeCycleListeners.get(i).onSceneCreated(this, width, height);
        }

        dispatchSceneCreated(this, width, height);
    }

    /**
     * Dispatches the Scene created callback.
     * Use instead of declaring another {@link LifeCycleListener} when only supporting scene
     * created and scene size changed callbacks.
     *
     * @param root Component to dispatch to
     */
    protected void dispatchSceneCreated(Component root, int width, int height) {
        // Pre-order walk: a parent is notified before its children, and the Scene itself is
        // checked first.
        if (root instanceof LifeCycleListener) {
            ((LifeCycleListener) root).onSceneCreated(this, width, height);
        }

        int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            dispatchSceneCreated(root.getChild(i), width, height);
        }
    }

    /**
     * Used by Backend to dispatch scene size changed.
     */
    public void dispatchSceneSizeChanged(int prevWidth, int prevHeight, int width, int height) {
        int s = mLifeCycleListeners != null ? mLifeCycleListeners.size() : 0;
        for (int i = 0; i < s; i++) {
            mLifeCycleListeners.get(i).onSceneSizeChanged(this, prevWidth, prevHeight, width, height);
        }

        dispatchSceneSizeChanged(this, prevWidth, prevHeight, width, height);

        // Forces updateQuality() on the next draw after a resize.
        mQualityChanged = true;
    }

    /**
     * Dispatches the Scene size changed callback.
     * Use instead of declaring another {@link LifeCycleListener} when only supporting scene
     * created and scene size changed callbacks.
     *
     * @param root Component to dispatch to
     */
    protected void dispatchSceneSizeChanged(Component root, int prevWidth, int prevHeight,
            int width, int height) {
        // Same pre-order walk as dispatchSceneCreated.
        if (root instanceof LifeCycleListener) {
            ((LifeCycleListener) root).onSceneSizeChanged(this, prevWidth, prevHeight, width, height);
        }

        int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            dispatchSceneSizeChanged(root.getChild(i), prevWidth, prevHeight, width, height);
        }
    }

    /**
     * Lifetime listener that allows to listen to important state changes.
     */
    public interface LifeCycleListener {
        /**
         * Receives notification about when the scene has been setup.
         *
         * @param scene which happened inside it.
         * @param newWidth new width for Scene in pixels.
         * @param newHeight new height for Scene in pixels.
         */
        void onSceneCreated(Scene scene, int newWidth, int newHeight);

        /**
         * Receives notification about changes in Scene size.
         *
         * @param scene which happened inside it.
         * @param prevWidth old width for Scene in pixels.
         * @param prevHeight old height for Scene in pixels.
         * @param newWidth new width for Scene in pixels.
         * @param newHeight new height for Scene in pixels.
         */
        void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int newWidth,
                int newHeight);

        /**
         * Class providing empty method implementations of the LifeCycleListener.
         */
        public abstract class Adapter implements LifeCycleListener {
            @Override
            public void onSceneCreated(Scene scene, int newWidth, int newHeight) { }

            @Override
            public void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int newWidth,
                    int newHeight) { }
        }
    }

    /**
     * Adds LifeCycleListener to listen to important event callbacks throughout the life cycle of a scene.
     *
     * @param listener Listener to add
     */
    public final void addLifeCycleListener(LifeCycleListener listener) {
        if (mLifeCycleListeners == null) {
            mLifeCycleListeners = new ArrayList<LifeCycleListener>(6);
        }
        // Duplicates are allowed, and a listener added twice is called twice. remove() drops only
        // one occurrence.
        mLifeCycleListeners.add(listener);
    }

    /**
     * Removes LifeCycleListener from a Scene.
     *
     * @param listener Listener to remove
     */
    public final void removeLifeCycleListener(LifeCycleListener listener) {
        if (mLifeCycleListeners != null) {
            mLifeCycleListeners.remove(listener);
        }
    }

    /**
     * DrawListener that allows to listen to changes during a draw pass.
     */
    public interface DrawListener {
        /**
         * Called by {@link Scene} when scene is about to start drawing a new frame.
         */
        void onScenePreDraw(Scene scene, Canvas canvas);

        /**
         * Called by {@link Scene} when scene is done drawing a frame.
         */
        void onScenePostDraw(Scene scene, Canvas canvas);

        /**
         * Class containing empty implementations of the DrawListener interface methods.
         */
        public abstract class Adapter implements DrawListener {
            @Override
            public void onScenePreDraw(Scene scene, Canvas canvas) {
            }

            @Override
            public void onScenePostDraw(Scene scene, Canvas canvas) {
            }
        }
    }

    /**
     * Adds DrawListener to listen to callbacks during different phases of a single draw pass.
     *
     * @param listener Listener to add
     */
    public final void addDrawListener(DrawListener listener) {
        if (mDrawListeners == null) {
            mDrawListeners = new ArrayList<DrawListener>(6);
        }
        // Duplicates are allowed, and a listener added twice is called twice per phase. remove()
        // drops only one occurrence.
        mDrawListeners.add(listener);
    }

    /**
     * Removes DrawListener from a Scene.
     *
     * @param listener Listener to remove
     */
    public final void removeDrawListener(DrawListener listener) {
        if (mDrawListeners != null) {
            mDrawListeners.remove(listener);
        }
    }

    /**
     * Updates the scene and all its components through the Scheduler.
     */
    protected void update() {
        mScheduler.update();
    }

    /**
     * Draws the scene and each of its components.
     * Normally draw should not be called directly, but scheduled through an invalidation request.
     */
    @Override
    public void draw(Canvas canvas, float x, float y, DrawingState drawingState) {
        // Cleared before anything else draws, so that an invalidate() made during this pass,
        // including the autoInvalidate() below, is not swallowed by the dedup check in
        // invalidate(). Otherwise animations would stall after one frame.
        mNewFrameScheduled = false;
        // Marks the root matrix stale, so the next getRootMatrix() re-reads the view location
        // after this frame.
        mViewLocationDirty = true;

        if (mDrawListeners != null) {
            for (int i = 0, s = mDrawListeners.size(); i < s; i++) {
                mDrawListeners.get(i).onScenePreDraw(this, canvas);
            }
        }

        // The texture-loading and display-list passes run before the quality filter and the scale
        // below are applied to this canvas.
        if (mBitmapsToLoadIntoTextureMemory != null) {
            updateBitmapsToLoadIntoTextureMemory(canvas);
        }

        if (mViewsToBuildDisplayList != null) {
            updateViewsToBuildDisplayLists(canvas);
        }

        if (mQualityChanged) {
            updateQuality(canvas);
        }

        // The canvas is not restored here, so the scale also applies to the overlays and post-draw
        // listeners below. On a 1000 px edge it adds about 0.01 px.
        if (mHighQuality) {
            // Slight upscale applied in high quality mode.
            canvas.scale(1.00001f, 1.00001f);
        }

        // True only while the component tree draws. Overlays and DrawListeners see false.
        mDrawingScene = true;

        super.draw(canvas, x, y, drawingState);

        mDrawingScene = false;

        // Runs after the tree is drawn and after mNewFrameScheduled was cleared at the top. With
        // INVALIDATE_IF_RUNNING_TASKS this requests the next frame only while regular tasks exist.
        autoInvalidate();

        // Moved after autoInvalidate(), so these tasks never influence this frame's invalidation
        // decision. Polling from the front keeps the order in which they were queued. Adding them
        // to a SceneScheduler requests an update.
        if (mTasksAfterDraw != null) {
            while (!mTasksAfterDraw.isEmpty()) {
                mScheduler.addTask(mTasksAfterDraw.pollFirst());
            }
        }

        synchronized (mOverlays) {
            for (int i = 0, s = mOverlays.size(); i < s; ++i) {
                mOverlays.get(i).onDraw(canvas);
            }
        }

        if (mDrawListeners != null) {
            for (int i = 0, s = mDrawListeners.size(); i < s; i++) {
                mDrawListeners.get(i).onScenePostDraw(this, canvas);
            }
        }
    }

    /**
     * Draws the pending bitmaps so they get loaded into texture memory, then clears the list.
     */
    protected void updateBitmapsToLoadIntoTextureMemory(Canvas canvas) {
        // Each bitmap is drawn at the origin with a plain paint, then the list is emptied so it
        // loads only once.
        int s = mBitmapsToLoadIntoTextureMemory.size();
        if (s > 0) {
            for (int i = 0; i < s; i++) {
                canvas.drawBitmap(mBitmapsToLoadIntoTextureMemory.get(i), 0, 0,
                        mLoadIntoTextureMemoryPaint);
            }

            mBitmapsToLoadIntoTextureMemory.clear();
        }
    }

    /**
     * Draws the pending views so their display lists get built, then clears the list.
     */
    protected void updateViewsToBuildDisplayLists(Canvas canvas) {
        // Each view is drawn once onto the scene canvas, then the list is emptied.
        int s = mViewsToBuildDisplayList.size();
        if (s > 0) {
            for (int i = 0; i < s; i++) {
                mViewsToBuildDisplayList.get(i).draw(canvas);
            }
            mViewsToBuildDisplayList.clear();
        }
    }

    /**
     * Update quality of the scene if needed.
     */
    protected void updateQuality(Canvas canvas) {
        // PaintFlagsDrawFilter(clear, set). High quality forces anti-aliasing and bitmap filtering
        // on for every paint, and low quality forces both off.
        mQualityChanged = false;
        if (mHighQuality) {
            canvas.setDrawFilter(new android.graphics.PaintFlagsDrawFilter(
                    0, android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG));
        } else {
            canvas.setDrawFilter(new android.graphics.PaintFlagsDrawFilter(
                    android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG, 0));
        }
    }

    /**
     * Used by the scene to invalidate outside update loop automatically depending on configuration.
     */
    protected void autoInvalidate() {
        // Any value other than the three constants invalidates nothing.
        if (mAutoInvalidate != INVALIDATE_NEVER) {
            if (mAutoInvalidate == INVALIDATE_IF_RUNNING_TASKS) {
                if (mScheduler.hasRegularTasks()) {
                    invalidate();
                }
            } else if (mAutoInvalidate == INVALIDATE_ALWAYS) {
                invalidate();
            }
        }
    }

    /**
     * Clears the scene and all its components.
     */
    public void destroy() {
        // Blocked first so nothing can be added while the tasks and descendants are cleared.
        // Removing descendants fires removedFromScene through the recursive listener. The null
        // token removes every callback and message on mHandler.
        mScheduler.block();
        mScheduler.clearTasks();

        clearAllDescendants();

        mHandler.removeCallbacksAndMessages(null);

        if (mBitmapCache != null) {
            mBitmapCache.clear();
        }
    }

    /**
     * Memory leak detection; does nothing in this implementation.
     */
    public void setupMemoryLeakDetection() {
    }

    /**
     * Memory leak detection; does nothing in this implementation.
     */
    public void setupMemoryLeakDetection(boolean autoCreateHeapDump) {
    }

    public void setupMemoryLeakDetection(boolean autoCreateHeapDump, long memoryLeakSlackTime) {
    }

    /**
     * Memory leak detection; does nothing in this implementation.
     */
    public void addToMemoryLeakDetection(Object object) {
    }

    /**
     * Usage warnings setup; does nothing in this implementation.
     */
    public void setupFlixUsageWarnings() {
    }

    /**
     * Benchmarking; does nothing in this implementation.
     */
    public void setBenchmarkEnabled(boolean isEnabled) {
    }

    /**
     * Touch highlighting; does nothing in this implementation.
     */
    public void setDrawTouch(boolean isEnabled) {
    }

    /**
     * Drawing of invalidated region; does nothing in this implementation.
     */
    public void setDrawInvalidatedRegion(boolean isDrawn) {
    }

    /**
     * Logging of the touch consumer; does nothing in this implementation.
     */
    public void setPrintTouchConsumer(boolean shouldPrint) {
    }

    /**
     * Logging of the touch consumer; does nothing in this implementation.
     */
    public void setPrintTouchConsumer(boolean shouldPrint, boolean printAllComponentsThatConsumed) {
    }

    /**
     * Fps counting; does nothing in this implementation.
     *
     * @param fpsCounter ignored.
     */
    public void setFpsCounter(FpsCounter fpsCounter) {
    }

    /**
     * Fps counting; always returns <code>null</code> in this implementation.
     */
    public FpsCounter getFpsCounter() {
        return null;
    }
}
