package com.velnenor.flix.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.MemoryLeakDetector;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DebugScene can be extended to give the Scene extra debug features. An instance of DebugScene
 * is set to a static variable at creation time. The getStaticScene method can then be
 * used to retrieve the static scene from most other components, avoiding errors caused by a mix of
 * multiple scenes.
 */
public class DebugScene extends Scene {

    /**
     * Keeps track of the most recently created scene.
     */
    static DebugScene sStaticDebugScene;

    Paint mDebugPaint;
    Benchmarks mBenchmarks;
    FpsCounter mFpsCounter;
    boolean mBenchmark;
    boolean mDebugDrawEveryOther;
    boolean mDrawInvalidatedRegion;
    boolean mDrawTouch;
    boolean mPrintTouchConsumer;
    boolean mPrintTouchConsumerForAllEvents;
    DrawTouchPointer[] mDrawTouchPointers;
    MemoryLeakDetector mMemoryLeakDetector;
    DrawTouchParameters mDrawTouchParams;
    String mCreationTimeString;

    /**
     * Create a DebugScene. The new scene is also set as the static scene
     * (see {@link #setStaticScene}).
     */
    public DebugScene() {
        // The static field points at this scene before the rest of the constructor runs, so code
        // reached from here already sees it as the static scene.
        setStaticScene(this);
        mBenchmarks = new Benchmarks();
        mDrawTouchParams = new DrawTouchParameters(getContext());

        // Convert the creation time to a string and store it
        Date creationDate = new Date(mCreationTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
        mCreationTimeString = formatter.format(creationDate);
    }

    /**
     * Retrieve a string representing the time of creation for this scene.
     * @return The creation time as a formatted string.
     */
    public String getCreationTimeString() {
        return mCreationTimeString;
    }

    /**
     * When set to true, this will enable processing of render and input benchmarks that can
     * be viewed using the Logx module.
     * @param enabled Flag to set benchmarking state.
     */
    @Override
    public final void setBenchmarkEnabled(boolean enabled) {
        mBenchmark = enabled;
    }

    /**
     * When set to true, this will enable visual feedback every time a touch event is registered.
     * @param enabled Flag to set visual state.
     */
    @Override
    public final void setDrawTouch(boolean enabled) {
        mDrawTouch = enabled;
        // Slots are indexed by pointer id. Enabling always creates fresh pointers whose release
        // time is Long.MIN_VALUE, so nothing is drawn until a touch arrives. Disabling drops the
        // array.
        mDrawTouchPointers = enabled ? new DrawTouchPointer[20] : null;
        if (mDrawTouchPointers != null) {
            for (int i = 0; i < mDrawTouchPointers.length; i++) {
                mDrawTouchPointers[i] = new DrawTouchPointer();
            }
        }
    }

    /**
     * Returns the {@link DrawTouchParameters} associated with this {@link DebugScene}.
     */
    public final DrawTouchParameters getDrawTouchParameters() {
        return mDrawTouchParams;
    }

    /**
     * When set to true, the debugger will flash the bounds every time a frame is drawn to visualize
     * artifacts of incomplete invalidated regions.
     * @param enabled Flag to set invalidated region highlighting state.
     */
    @Override
    public final void setDrawInvalidatedRegion(boolean enabled) {
        mDrawInvalidatedRegion = enabled;
    }

    /**
     * Set which {@link FpsCounter} should be used.
     * @param fpsCounter The FpsCounter to use or null to disable fps counting.
     */
    @Override
    public final void setFpsCounter(FpsCounter fpsCounter) {
        mFpsCounter = fpsCounter;
    }

    /**
     * Returns which {@link FpsCounter} is used.
     * @return The FpsCounter in use.
     */
    @Override
    public final FpsCounter getFpsCounter() {
        return mFpsCounter;
    }

    /**
     * Enable or disable printing in LogCat of components that consume touch events.
     * <p>
     * A component consumes a touch event when it is touched directly by a finger or equivalent
     * (e.g. stylus). The consuming component is registered in mTouchEventConsumer.
     * @param enabled {@code true} to enable printing, {@code false} to disable printing.
     * @see #setPrintTouchConsumer(boolean, boolean)
     */
    @Override
    public final void setPrintTouchConsumer(boolean enabled) {
        mPrintTouchConsumer = enabled;
    }

    /**
     * Enable or disable printing in LogCat of components that consume touch events for certain
     * types of MotionEvents.
     * <p>
     * See {@link #setPrintTouchConsumer(boolean)} and {@link MotionEvent} for details.
     *
     * @param enabled {@code true} to enable printing, {@code false} to disable printing.
     * @param forAllEvents {@code true} to print components for all MotionEvents, {@code false}
     * to only print components for DOWN and UP MotionEvents.
     */
    @Override
    public final void setPrintTouchConsumer(boolean enabled, boolean forAllEvents) {
        mPrintTouchConsumer = enabled;
        mPrintTouchConsumerForAllEvents = forAllEvents;
    }

    /**
     * Call this method to start detection of memory leaks in components. When the scene is closed
     * all components added to the scene will be checked for memory leaks. This is done by
     * asserting that they get garbage collected. This can be difficult so it might later be
     * needed to adjust the time slack using
     * {@link com.velnenor.flix.util.MemoryLeakDetector#setMemoryLeakSlackTime(long)}.
     */
    @Override
    public final void setupMemoryLeakDetection() {
        // -1 keeps the detector's default slack time. Any negative value does the same.
        setupMemoryLeakDetection(false, -1L);
    }

    /**
     * Call this method to start detection of memory leaks in components. See
     * {@link #setupMemoryLeakDetection}.
     * @param autoCreateHeapDump Pass true to this parameter if you want Flix Debugger to
     * automatically create a heap dump that you can later analyse when memory leaks are found.
     * This will freeze the device when creating the dump and might trigger ANR.
     */
    @Override
    public final void setupMemoryLeakDetection(boolean autoCreateHeapDump) {
        setupMemoryLeakDetection(autoCreateHeapDump, -1L);
    }

    /**
     * Call this method to start detection of memory leaks in components. See
     * {@link #setupMemoryLeakDetection}.
     * This is an alternative method where the memory leak slack time also is set. See
     * {@link com.velnenor.flix.util.MemoryLeakDetector#setMemoryLeakSlackTime(long)}.
     * @param autoCreateHeapDump Pass true to this parameter if you want Flix Debugger to
     * automatically create a heap dump that you can later analyse when memory leaks are found.
     * This will freeze the device when creating the dump and might trigger ANR.
     * @param memoryLeakSlackTime The time in ms you want to give the garbage collector to do
     * the job. Pass -1 to use default value.
     */
    @Override
    public final void setupMemoryLeakDetection(boolean autoCreateHeapDump, long memoryLeakSlackTime) {
        // Each call replaces the detector, so components added to an earlier detector are no
        // longer checked on destroy().
        mMemoryLeakDetector = new MemoryLeakDetector("Scene");
        mMemoryLeakDetector.setAutoCreateHeapDump(autoCreateHeapDump);
        if (memoryLeakSlackTime >= 0) {
            mMemoryLeakDetector.setMemoryLeakSlackTime(memoryLeakSlackTime);
        }
        // The existing tree is registered first. The listener below only covers components added
        // afterwards.
        detectMemoryLeaksForComponentTree(this);

        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentRemoved(Component component, Component oldParent) {
            }

            @Override
            public void onComponentAdded(Component component, Component newParent) {
                mMemoryLeakDetector.add(component);
            }
        });
    }

    /**
     * Depth-first walk that registers the component and then all of its descendants.
     */
    private void detectMemoryLeaksForComponentTree(Component component) {
        mMemoryLeakDetector.add(component);
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            detectMemoryLeaksForComponentTree(component.getChild(i));
        }
    }

    /**
     * Adds objects to memory leak detection. Usually only components are wrapped in weak
     * references. You might for example create wrappers for textures and want to add them to
     * detection as well. See {@link #setupMemoryLeakDetection}.
     * @param object The object
     */
    @Override
    public final void addToMemoryLeakDetection(Object object) {
        mMemoryLeakDetector.add(object);
    }

    /**
     * Call this method to configure Flix Debugger to give warnings for common Flix issues such
     * as performance problems. The warnings are toasts along with log lines printed in LogCat.
     * Use {@link FlixUsageWarnings} for selective configuration instead.
     */
    @Override
    public final void setupFlixUsageWarnings() {
        // Reset first so any earlier selective configuration is discarded before these defaults
        // are applied.
        FlixUsageWarnings.reset();
        FlixUsageWarnings.setPenaltyToast(true, 4000, getContext());
        // Deactivate warnings that might require configuration from the app
        FlixUsageWarnings.ComponentWarnings.disableDrawNull();
    }

    /**
     * Closes the scene. The scene is also removed as the static scene.
     */
    @Override
    public void destroy() {
        // Cleared before leak detection so the static field no longer holds this scene while
        // components are checked.
        setStaticScene(null);
        if (mMemoryLeakDetector != null) {
            // Only runs if one of the setupMemoryLeakDetection variants was called.
            mMemoryLeakDetector.detectMemoryLeaks();
        }
        super.destroy();
    }

    /**
     * Dispatch the touch event to the children of the scene using the regular Scene mechanisms
     * while also providing these services:
     * <ul>
     * <li>drawing visual feedback for touches</li>
     * <li>measuring performance</li>
     * <li>printing what components consume events</li>
     * </ul>
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        long rI = 0;
        long tI = 0;
        if (mBenchmark) {
            // Wall-clock time and thread CPU time are measured separately; the bracketed values in
            // the benchmark log are thread time.
            rI = SystemClock.elapsedRealtime();
            tI = SystemClock.currentThreadTimeMillis();
        }
        boolean result;
        if (mDrawTouch) {
            int action = event.getActionMasked();
            // For POINTER_DOWN and POINTER_UP this selects the pointer that changed; for other
            // actions the index bits are 0.
            int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = event.getPointerId(pointerIndex);
            DrawTouchPointer pointer = mDrawTouchPointers[pointerId];

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    pointer.mDown = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // The release time is stamped before dispatch. debugDrawTouch overwrites it
                    // with the current time only for pointers that are still down, so fading
                    // starts once this pointer is released.
                    pointer.mDown = false;
                    pointer.mReleaseTime = SystemClock.uptimeMillis();
                    break;
            }

            result = super.dispatchTouchEvent(event);

            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    DrawTouchPointer p = mDrawTouchPointers[event.getPointerId(i)];
                    p.mLastX = event.getX(i);
                    p.mLastY = event.getY(i);
                    p.mDown = action == MotionEvent.ACTION_MOVE;
                }
            } else {
                pointer.mLastX = event.getX(pointerIndex);
                pointer.mLastY = event.getY(pointerIndex);
            }

            // Forces a redraw so the touch circle follows the pointer.
            invalidate();

        } else {
            result = super.dispatchTouchEvent(event);
        }
        if (mBenchmark) {
            // Input time accumulates over all events between frames and is reset after the next
            // draw logs it.
            mBenchmarks.mInput.mThreadDuration += SystemClock.currentThreadTimeMillis() - tI;
            mBenchmarks.mInput.mDuration += SystemClock.elapsedRealtime() - rI;
        }

        // Logged after dispatch so mTouchEventConsumer reflects the component that handled this
        // event.
        if (mPrintTouchConsumer) {
            int action = event.getActionMasked();
            if (mPrintTouchConsumerForAllEvents
                    || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                Logx.Short.d("TOUCH EVENT: "
                        + MotionEvent.actionToString(event.getAction())
                        + " consumed by: "
                        + mTouchEventConsumer);
            }
        }
        return result;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        long rI = 0;
        long tI = 0;
        if (mBenchmark) {
            rI = SystemClock.elapsedRealtime();
            tI = SystemClock.currentThreadTimeMillis();
        }

        boolean result = super.dispatchHoverEvent(event);

        if (mBenchmark) {
            // Hover events are counted in the same input benchmark as touch events.
            mBenchmarks.mInput.mThreadDuration += SystemClock.currentThreadTimeMillis() - tI;
            mBenchmarks.mInput.mDuration += SystemClock.elapsedRealtime() - rI;
        }

        return result;
    }

    @Override
    protected void update() {
        long rU = 0;
        long tU = 0;
        if (mBenchmark) {
            rU = SystemClock.elapsedRealtime();
            tU = SystemClock.currentThreadTimeMillis();
        }

        super.update();

        if (mBenchmark) {
            // Update time accumulates until the next draw prints and resets it.
            mBenchmarks.mUpdate.mThreadDuration += SystemClock.currentThreadTimeMillis() - tU;
            mBenchmarks.mUpdate.mDuration += SystemClock.elapsedRealtime() - rU;
        }
    }

    @Override
    public void draw(Canvas canvas, float worldX, float worldY, DrawingState drawingState) {
        long rD = 0;
        long tD = 0;
        if (mBenchmark) {
            rD = SystemClock.elapsedRealtime();
            tD = SystemClock.currentThreadTimeMillis();
        }

        super.draw(canvas, worldX, worldY, drawingState);

        if (mDrawTouch) {
            // Drawn after the scene so the circles appear on top, and inside the draw benchmark.
            debugDrawTouch(canvas);
        }

        if (mBenchmark) {
            mBenchmarks.mDraw.mThreadDuration += SystemClock.currentThreadTimeMillis() - tD;
            mBenchmarks.mDraw.mDuration += SystemClock.elapsedRealtime() - rD;
            // Each log line covers draw, update and input time since the previous draw. The
            // counters are reset there.
            debugPrintBenchmark();
        }

        if (mDrawInvalidatedRegion) {
            // Toggles every frame, so the tint shows on every other frame. Regions that are not
            // redrawn keep a stale tint, which is what makes incomplete invalidation visible.
            mDebugDrawEveryOther = !mDebugDrawEveryOther;
            if (mDebugDrawEveryOther) {
                canvas.drawColor(0x3fff00ff);
            }
        }

        if (mFpsCounter != null) {
            mFpsCounter.showFps(canvas);
            // The counter is paused while no new frame is scheduled, so idle time is not counted
            // as slow frames.
            if (isNewFrameScheduled()) {
                if (mFpsCounter.isPaused()) {
                    mFpsCounter.resume();
                }
            } else {
                mFpsCounter.pause();
            }
        }
    }

    private void debugDrawTouch(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // While touching, the release time of every slot whose pointer is down is set to now.
        // This gives touchingTime 0, which selects the touching alpha.
        if (mTouching) {
            for (int i = 0; i < mDrawTouchPointers.length; i++) {
                if (mDrawTouchPointers[i].mDown) {
                    mDrawTouchPointers[i].mReleaseTime = now;
                }
            }
        }

        for (int i = 0; i < mDrawTouchPointers.length; i++) {
            DrawTouchPointer pointer = mDrawTouchPointers[i];
            // A never-touched pointer has release time Long.MIN_VALUE. now minus that overflows to
            // a negative value, so the touchingTime >= 0 check below skips it.
            long touchingTime = now - pointer.mReleaseTime;

            if (touchingTime < mDrawTouchParams.mReleasingDuration && touchingTime >= 0) {
                if (mDebugPaint == null) {
                    // The paint is created once, so the colour is read from the parameters only on
                    // first use. The colour has no alpha bits, and setAlpha below supplies the
                    // opacity on every draw.
                    mDebugPaint = new Paint();
                    mDebugPaint.setColor(mDrawTouchParams.mRgbColor);
                }

                // Still touching: use the touching alpha.
                if (touchingTime == 0) {
                    mDebugPaint.setAlpha((int) (mDrawTouchParams.mTouchingAlpha * 255));
                // Released: fade out linearly over the releasing duration.
                } else {
                    float alpha = mDrawTouchParams.mReleasingAlpha;
                    // With the defaults (alpha 0.5, duration 750 ms), at 375 ms relativeTime is
                    // 0.25, so the paint alpha is (int) (0.25 * 255) = 63.
                    float relativeTime = touchingTime * alpha / mDrawTouchParams.mReleasingDuration;
                    mDebugPaint.setAlpha((int) ((alpha - relativeTime) * 255));
                }

                // Converts dp to px with rounding. For example, 20 dp at density 2.0 gives 40.5.
                float radius = mDrawTouchParams.mRadiusDp * getContext().getResources()
                        .getDisplayMetrics().density + 0.5f;
                canvas.drawCircle(pointer.mLastX, pointer.mLastY, radius, mDebugPaint);
            }
            // Keeps frames coming while circles fade out.
            invalidate();
        }
    }

    private void debugPrintBenchmark() {
        if (mBenchmark) {
            Logx.Short.d("BENCHMARKS: Draw: " + mBenchmarks.mDraw.mDuration + " ms"
                    + " [" + mBenchmarks.mDraw.mThreadDuration + " ms]"
                    + ", Update: " + mBenchmarks.mUpdate.mDuration + " ms"
                    + " [" + mBenchmarks.mUpdate.mThreadDuration + " ms]"
                    + ", Input: " + mBenchmarks.mInput.mDuration
                    + " [" + mBenchmarks.mInput.mThreadDuration + " ms]");

            mBenchmarks.mDraw.mDuration = 0;
            mBenchmarks.mDraw.mThreadDuration = 0;
            mBenchmarks.mUpdate.mDuration = 0;
            mBenchmarks.mUpdate.mThreadDuration = 0;
            mBenchmarks.mInput.mDuration = 0;
            mBenchmarks.mInput.mThreadDuration = 0;
        }
    }

    /**
     * Sets the specified scene as the static scene.
     * <br>
     * For general use of this method, see {@link #getStaticScene()}.
     *
     * @param scene The scene to set as static scene, which may be {@code null}.
     *              <br>
     *              {@code null} can for example be used to avoid using an old scene when there is
     *              no guarantee that the old scene is alive.
     */
    private static void setStaticScene(DebugScene scene) {
        // May be null; destroy() uses that to drop the reference.
        sStaticDebugScene = scene;
    }

    /**
     * Retrieves the static scene.
     * This method should be used to make it easier to design code that doesn't care about which
     * DebugScene (if any) that was most recently created by the user.
     *
     * @return The most recent scene created, which could be null.
     *         <br>
     *         Note that a scene returned by this method will not always be the scene used for
     *         rendering, as more than one scene can be in use at the same time.
     */
    public static DebugScene getStaticScene() {
        return sStaticDebugScene;
    }

    /**
     * Accumulated milliseconds: mDuration is wall-clock time, mThreadDuration is thread CPU time.
     */
    private static class Benchmark {
        public long mDuration;
        public long mThreadDuration;
    }

    /**
     * One accumulator each for draw, update and input.
     */
    private static class Benchmarks {
        public Benchmark mDraw;
        public Benchmark mUpdate;
        public Benchmark mInput;
        /**
         * Calling this automatically creates all Benchmark instances.
         */
        public Benchmarks() {
            mDraw = new Benchmark();
            mUpdate = new Benchmark();
            mInput = new Benchmark();
        }
    }

    /**
     * Information about one of the concurrently touching pointers.
     */
    public static class DrawTouchPointer {
        // Using min value, instead of 0, as there might be events during device boot that has
        // 0 as uptime.
        protected long mReleaseTime = Long.MIN_VALUE;
        /**
         * True while this pointer is down.
         */
        protected boolean mDown;
        /**
         * Last position in scene coordinates, where the circle is drawn.
         */
        protected float mLastX;
        protected float mLastY;
    }

    /**
     * Changing an instance of this class will change the behavior of the
     * {@link DebugScene#setDrawTouch(boolean)} feature.
     */
    public static class DrawTouchParameters {

        /**
         * The alpha bits are replaced by setAlpha when drawing, so only RGB matters.
         */
        protected int mRgbColor = 0x0000ffff; // cyan by default
        protected float mRadiusDp = 20f;
        protected float mTouchingAlpha = 0.75f;
        protected float mReleasingAlpha = 0.5f;
        /**
         * Fade length. A circle is drawn only while the time since release is below this value.
         */
        protected long mReleasingDuration = 750; // ms

        /**
         * The context is not used.
         */
        public DrawTouchParameters(Context context) {}

        /**
         * Sets the radius of the circles.
         * <p>
         * The default is <code>20</code> DP.
         * @param radiusDp in DP
         */
        public void setRadiusDp(float radiusDp) {
            mRadiusDp = radiusDp;
        }

        /**
         * Sets what color to draw the touch points with. The alpha is ignored.
         * <p>
         * The default is cyan (<code>0x00FFFF</code>).
         * @param rgb the color in the format <code>0x00RRGGBB</code>
         */
        public void setRgbColor(int rgb) {
            mRgbColor = rgb;
        }

        /**
         * Changes the opacity of the color while the touch event is ongoing.
         * <p>
         * The default is <code>0.75</code>.
         * @param alpha opacity
         */
        public void setTouchingAlpha(float alpha) {
            mTouchingAlpha = alpha;
        }

        /**
         * Changes the opacity of the color when the touch event has ended (and the circle
         * is displayed for a limited time, see {@link #setReleasingDuration(long)}).
         * <p>
         * The default is <code>0.5</code>.
         * @param alpha opacity
         */
        public void setReleasingAlpha(float alpha) {
            mReleasingAlpha = alpha;
        }

        /**
         * Changes how long the circle will remain after the touch event has ended.
         * <p>
         * The default is <code>750</code> (ms).
         * @param durationMs in ms
         */
        public void setReleasingDuration(long durationMs) {
            mReleasingDuration = durationMs;
        }

    }

}
