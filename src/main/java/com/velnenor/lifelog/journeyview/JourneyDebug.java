package com.velnenor.lifelog.journeyview;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ActivityEventDispatcher;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.util.ScreenLog;
import com.velnenor.flix.debug.Logx;

/**
 * Utility class for activating debugging tools in JourneyView.
 */
public class JourneyDebug {

    /** Enables automatic invalidation of the whole UI */
    public static final boolean DEBUG_AUTO_INVALIDATION = false;

    /** Enables the onscreen FPS counter component */
    public static final boolean DEBUG_FPS_COUNTER = false;

    /** Enables task stats printing */
    public static final boolean DEBUG_STATS_TASKS = false;

    /** Enables CPU usage stats printing */
    public static final boolean DEBUG_STATS_CPU = false;

    /** Enables remembering the calling stack trace of tasks. Might give memory leak */
    public static final boolean DEBUG_TASK_ORIGINS = false;

    /**
     * Enables a "watchdog" thread that monitor the drawing thread and logs if a frame
     * takes to long (DEBUG_DRAWING_WATCHDOG_ALLOWED_HANG time).
     * <p>
     * Only enable if needed as this is costly and will cause overhead by repeated stack traces.
     * </p>
     */
    public static final boolean DEBUG_DRAWING_WATCHDOG = false;

    /**
     * Defines the maximum time in milliseconds the drawing thread is allowed to hang before the
     * watchdog triggers.
     */
    public static final long DEBUG_DRAWING_WATCHDOG_ALLOWED_HANG = 30L;

    /**
     * Sets how often the watch dog thread samples the stacktrace of the drawing thread.
     */
    public static final long DEBUG_DRAWING_WATCHDOG_TRACE_INTERVAL = 16L;

    /**
     * Enables tracking of components that are detached from the scene.
     */
    public static final boolean DEBUG_FIND_COMPONENT_LEAKS = false;

    /**
     * Enables memory leak detection.
     */
    public static final boolean DEBUG_FIND_MEMORY_LEAKS = true;

    // make constructor private
    private JourneyDebug() {
    }

    /**
     * Installs the debugging aids for one scene and its activity. None of the DEBUG_* flags in
     * this class are checked here. Every step runs whenever this method is called.
     */
    public static void setup(Scene scene, ActivityEventDispatcher activityEventDispatcher) {
        Logx.setLogTag("JourneyView");

        scene.setupFlixUsageWarnings();

        // ScreenLog is set up again on scene creation and on every size change, so it follows the
        // current scene dimensions.
        scene.addLifeCycleListener(new Scene.LifeCycleListener.Adapter() {
            @Override
            public void onSceneCreated(Scene scene, int width, int height) {
                ScreenLog.setup(scene);
            }

            @Override
            public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight,
                    int width, int height) {
                ScreenLog.setup(scene);
            }
        });

        // When the activity is destroyed, the static exception handlers and ScreenLog are torn
        // down, so they are not kept past the activity.
        activityEventDispatcher.addListener(new ActivityLifeCycleListener.Adapter() {
            @Override
            public void onActivityDestroyed() {
                Logx.clearExceptionHandlers();
                ScreenLog.destroy();
            }
        });

        // Called unconditionally, independent of DEBUG_FIND_MEMORY_LEAKS.
        scene.setupMemoryLeakDetection();
    }
}
