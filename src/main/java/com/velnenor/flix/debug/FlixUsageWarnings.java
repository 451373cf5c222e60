package com.velnenor.flix.debug;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.BitmapCache;

import java.lang.ref.WeakReference;

public class FlixUsageWarnings {

    public static final int DEFAULT_LOG_INTERVAL = 4000;
    public static final int DEFAULT_TOAST_INTERVAL = 4000;

    static boolean sEnabled = true;
    static boolean sPenaltyLog = true;
    static boolean sPenaltyToast = false;
    static boolean sPenaltyDeath = false;
    /**
     * Each warning method reads this flag before warning and then disables itself. Turning it on
     * later does not re-enable warnings that already fired.
     */
    static boolean sNotifyOnlyOnce = false;
    static boolean sShowAncestors = true;
    static int sStackTraceLength = 12;

    static int sPenaltyLogInterval = DEFAULT_LOG_INTERVAL;
    /**
     * Half of Long.MIN_VALUE means the first warning always passes the interval test. It also
     * leaves room to add any int interval, even a negative one, without the sum wrapping around.
     */
    static long sPenaltyLogLastTime = Long.MIN_VALUE / 2;
    static int sPenaltyToastInterval = DEFAULT_TOAST_INTERVAL;
    /**
     * Same headroom as sPenaltyLogLastTime, so the first toast is never held back by the interval.
     */
    static long sPenaltyToastLastTime = Long.MIN_VALUE / 2;
    /**
     * Held weakly so a stored Activity context is not kept alive by this static field. Once it is
     * collected, toasts are silently skipped.
     */
    static WeakReference<Context> sWeakContext;

    private FlixUsageWarnings() {
    }

    // Clears the record of bitmap resource IDs that have been loaded
    public static void reset() {
        // Clears the record of loaded resource IDs, so each ID can be loaded once more without a
        // warning.
        if (ComponentWarnings.sLoadedBitmapResIds != null) {
            ComponentWarnings.sLoadedBitmapResIds.clear();
        }
    }

    /**
     * Toggles the general usage warnings.
     *
     * @param enabled true if enabled, and false if disabled
     * @return true if they were previously enabled, and false if they were
     *         disabled
     */
    public static boolean setEnabled(boolean enabled) {
        // Returns isEnabled(), which also requires debug mode. So it reports false while debug is
        // off even if sEnabled was true, and passing that value back would leave warnings
        // disabled.
        boolean wasEnabled = isEnabled();
        sEnabled = enabled;
        return wasEnabled;
    }

    /**
     * Returns whether usage warnings are enabled. That is, if debug mode is
     * enabled and usage warnings have not been disabled.
     *
     * @return true if usage warnings are enabled, and false otherwise
     */
    public static boolean isEnabled() {
        // Both conditions must hold. Per-warning disable flags are checked separately by each
        // warning method.
        return FlixConfiguration.sDebugEnabled && sEnabled;
    }

    /**
     * Toggle whether the usage warnings should be notifying every time, or
     * only a single time. (Each individual warning needs to be unique for this
     * to work as intended.)
     *
     * @param notifyOnlyOnce true for only once, and false for every time on
     *            each warning
     */
    public static void setNotifyOnlyOnce(boolean notifyOnlyOnce) {
        FlixUsageWarnings.sNotifyOnlyOnce = notifyOnlyOnce;
    }

    /**
     * Returns whether the usage warnings should only notify once, or multiple
     * times.
     *
     * @return true if usage warnings only notify once for each warning, and
     *         false if they may notify multiple times
     */
    public static boolean willNotifyOnlyOnce() {
        return sNotifyOnlyOnce;
    }

    /**
     * Sets the parameters for logging usage warnings.
     *
     * @param penaltyLog true to log warnings, and false if not
     * @param logInterval the minimum log interval, in milliseconds (default is
     *            4000)
     */
    public static void setPenaltyLog(boolean penaltyLog, int logInterval) {
        FlixUsageWarnings.sPenaltyLog = penaltyLog;
        // The interval is in milliseconds of SystemClock.uptimeMillis(). A log is written only
        // when strictly more than this has passed since the last one.
        FlixUsageWarnings.sPenaltyLogInterval = logInterval;
    }

    /**
     * Sets the parameters for showing a toast when usage warnings happen.
     *
     * @param penaltyToast true to display toasts, and false if not
     * @param toastInterval the minimum time between two toasts, in
     *            milliseconds (default is 4000)
     */
    public static void setPenaltyToast(boolean penaltyToast, int toastInterval,
            Context context) {
        FlixUsageWarnings.sPenaltyToast = penaltyToast;
        // Measured the same way as the log interval, but tracked separately, so a warning can be
        // logged without being toasted.
        FlixUsageWarnings.sPenaltyToastInterval = toastInterval;
        // The context is only replaced while debug mode is on. Otherwise any earlier context, or
        // null, stays in place. Passing null clears it and turns toasts off even if penaltyToast
        // is true.
        if (FlixConfiguration.sDebugEnabled) {
            sWeakContext = context != null ? new WeakReference<Context>(
                    context) : null;
        }
    }

    /**
     * Sets application death as a penalty when usage warnings happen.
     *
     * @param penaltyDeath true to cause application death, and false if not
     */
    public static void setPenaltyDeath(boolean penaltyDeath) {
        FlixUsageWarnings.sPenaltyDeath = penaltyDeath;
    }

    /**
     * Sets the number of lines from the stack trace to include when logging
     * warnings. Set to negative value to show full stack trace.
     *
     * @param lineCount the number of lines to include when logging warnings
     */
    public static void setStackTraceLength(int lineCount) {
        // The count is taken from the first printed frame, after the skipped ones.
        FlixUsageWarnings.sStackTraceLength = lineCount;
    }

    /**
     * Set whether ancestors should be reported in warnings or not. Enabling
     * ancestors generally results in more readable usage warnings, but may be
     * tedious to look at when they get long.
     *
     * @param showAncestors true to show ancestors, and false to hide them
     */
    public static void setShowAncestors(boolean showAncestors) {
        FlixUsageWarnings.sShowAncestors = showAncestors;
    }

    /**
     * Makes a usage warning about a method that may be used in the wrong
     * way/context.
     *
     * <p>
     * Make sure to avoid heavy string operations in the debug message, since it
     * will always be computed. Instead use one of the other variants of
     * usageWarn().
     * </p>
     *
     * @param message the message describing the warning
     */
    public static void usageWarn(String message) {
        // A single String argument selects this overload, so the message is used as is and a
        // literal '%' is safe.
        usageWarn(2, 0, message, false);
    }

    /**
     * Makes a usage warning about a method that may be used in the wrong
     * way/context.
     *
     * @param format the format string describing the warning
     * @param args the format arguments
     */
    public static void usageWarn(String format, Object... args) {
        // The message goes through String.format, so a literal '%' must be written as "%%". The
        // string is built even when debug mode is off.
        usageWarn(2, 0, String.format(format, args), false);
    }

    /**
     * Makes a usage warning about a method that may be used in the wrong
     * way/context.
     *
     * @param stackTraceStart the number of lines to skip in stack trace
     * @param format the format string describing the warning
     * @param args the format arguments
     */
    public static void usageWarn(int stackTraceStart, String format,
            Object... args) {
        // stackTraceStart is added to the frames already skipped, moving the start of the printed
        // trace deeper into the stack.
        usageWarn(2, stackTraceStart, String.format(format, args), false);
    }

    /**
     * Forces a usage warning about a method that may be used in the wrong
     * way/context. This will always log, regardless of the interval setting.
     *
     * <p>
     * Make sure to avoid heavy string operations in the debug message, since it
     * will always be computed. Instead use one of the other variants of
     * usageWarn().
     * </p>
     *
     * @param message the message describing the warning
     */
    public static void forceWarn(String message) {
        // Bypasses only the log interval. sPenaltyLog, the toast interval and debug mode still
        // apply.
        usageWarn(2, 0, message, true);
    }

    /**
     * Forces a usage warning about a method that may be used in the wrong
     * way/context. This will always log, regardless of the interval setting.
     *
     * @param format the format string describing the warning
     * @param args the format arguments
     */
    public static void forceWarn(String format, Object... args) {
        usageWarn(2, 0, String.format(format, args), true);
    }

    /**
     * Forces a usage warning about a method that may be used in the wrong
     * way/context. This will always log, regardless of the interval setting.
     *
     * @param stackTraceStart the number of lines to skip in stack trace
     * @param format the format string describing the warning
     * @param args the format arguments
     */
    public static void forceWarn(int stackTraceStart, String format,
            Object... args) {
        usageWarn(2, stackTraceStart, String.format(format, args), true);
    }

    /**
     * Makes a usage warning about a method that may be used in the wrong
     * way/context, applying the configured penalties.
     *
     * @param warnIndex the index in the stack trace for the warning
     * @param stackTraceStart the number of lines to skip in stack trace
     * @param message the message describing the warning
     * @param forcedLog whether to force logging, irrespective of time between
     *            logs
     */
    private static void usageWarn(int warnIndex, int stackTraceStart,
            String message, boolean forcedLog) {
        // Only debug mode is checked here. sEnabled and the per-warning disable flags are checked
        // by the nested warning classes, so direct calls to the public usageWarn/forceWarn
        // overloads still warn after setEnabled(false).
        if (FlixConfiguration.sDebugEnabled) {
            // First stack frame to print below the reported method. Frames 0 and 1 are this method
            // and the public overload, and warnIndex is the reported frame, so printing starts one
            // past it. Example: stackTraceStart 0 gives i = 3, the frame that called the warning
            // method; 4 gives i = 7.
            int i = stackTraceStart + warnIndex + 1;
            StackTraceElement[] ste = new Throwable().getStackTrace();
            // ste[warnIndex] is named in the title. With warnIndex 2 this is the method that
            // called a public usageWarn/forceWarn overload, such as
            // ComponentWarnings.illegalValue, not the application code further down.
            String className = ste[warnIndex].getClassName();
            int dot = className.lastIndexOf('.');
            if (dot != -1) {
                className = className.substring(dot + 1);
            }
            // Turns nested class names into source form. Example:
            // "FlixUsageWarnings$ComponentWarnings" becomes "FlixUsageWarnings.ComponentWarnings".
            className = className.replace('$', '.');
            String methodName = ste[warnIndex].getMethodName();

            long now = SystemClock.uptimeMillis();
            // forcedLog skips only the interval check. sPenaltyLog still has to be true. The
            // comparison is strict, so a warning exactly one interval after the last log is still
            // suppressed. An interval of zero or less lets every warning through.
            if (sPenaltyLog
                    && (forcedLog || now > sPenaltyLogLastTime
                            + sPenaltyLogInterval)) {
                // The message is indented here and then again inside usageLog, so its lines end up
                // eight spaces in. The two-String usageLog overload is the one chosen, so a '%' in
                // the message is not read as a format specifier.
                String s = "    " + message.replace("\n", "\n    ");
                usageLog("Usage warning: " + className + "." + methodName
                        + "()", s);

                // Set the number of lines to log from the stack trace
                int nbrLines;
                // A negative length prints every remaining frame from i onward. Zero prints none.
                if (sStackTraceLength < 0) {
                    nbrLines = ste.length;
                } else {
                    // The trace length is counted from i, not from frame 0. Example: length 12
                    // with i = 3 prints frames 3 to 14, or fewer if the stack is shorter. If i is
                    // already past the end, no lines are printed.
                    nbrLines = Math.min(sStackTraceLength + i, ste.length);
                }

                // Add the stack trace lines to the log
                for (; i < nbrLines; i++) {
                    Logx.Short.d("     at " + ste[i].toString());
                }
                Logx.Short.d();
                // Forced logs update the timestamp too, so a forced warning also delays the next
                // unforced one.
                sPenaltyLogLastTime = now;
            }
            // forcedLog does not apply here. Toasts always respect their own interval, even for
            // forceWarn.
            if (sPenaltyToast && now > sPenaltyToastLastTime
                    + sPenaltyToastInterval) {
                // Keeps only what follows the first '.'. Example:
                // "FlixUsageWarnings.ComponentWarnings" becomes "ComponentWarnings". A top-level
                // class name with no '.' gives indexOf -1, so substring(0) keeps the whole name.
                String shortClassName = className.substring(className
                        .indexOf('.') + 1);
                usageToast(
                        "Usage warning: "
                                + shortClassName + "." + methodName + "()");
                sPenaltyToastLastTime = now;
            }
            // Thrown after logging and toasting, so the log entry is already written when the
            // application dies. The intervals do not gate it, so every warning that reaches this
            // point throws.
            if (sPenaltyDeath) {
                throw new RuntimeException("Usage warning: " + className + "."
                        + methodName + "()");
            }
        }
    }

    /**
     * Makes a usage warning log entry.
     *
     * @param title the formatted title of the log message
     * @param format the format string describing the usage
     * @param args the format arguments
     */
    public static void usageLog(String title, String format, Object... args) {
        // Formats first, then indents. A '%' that is meant literally must be written as "%%".
        usageLog(title, String.format(format, args));
    }

    /**
     * Makes a usage warning log entry.
     *
     * @param title the formatted title of the log message
     * @param description the format string describing the usage
     */
    public static void usageLog(String title, String description) {
        String s = "    " + description.replace("\n", "\n    ");
        // Each line of the description is indented four spaces under the title line.
        Logx.Short.d(title + "\n" + s);
    }

    /**
     * Makes a usage warning toast.
     *
     * @param format the format string describing the usage
     * @param args the format arguments
     */
    public static void usageToast(String format, Object... args) {
        usageToast(String.format(format, args));
    }

    /**
     * Makes a usage warning toast.
     *
     * @param message the text describing the usage
     */
    private static void usageToast(final String message) {
        final Context context = sWeakContext != null ? sWeakContext.get()
                : null;
        if (context != null) {
            // A Toast must be created on a thread with a Looper. Calls from any other thread are
            // posted to the main looper rather than shown directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                final Context toastContext = context;
                final String toastMessage = message;
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(
                                toastContext, toastMessage, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Asserts that the running thread is the main thread. If it isn't, a
     * distinct usage warning will be issued.
     */
    public static void assertMainThread() {
        // Checks the same conditions as isEnabled() before comparing loopers, so the thread check
        // is skipped when warnings are off.
        if (FlixConfiguration.sDebugEnabled
                && sEnabled
                && Looper.myLooper() != Looper.getMainLooper()) {
            UsageWarnings.runFromMainThread();
        }
    }

    /**
     * Returns a String tree containing the given component and the chain of its
     * ancestors. The depth of the ancestors is indicated by their position in
     * the tree.
     *
     * @param c the component to create a string tree for
     * @return a string tree representing the component and its ancestors
     */
    protected static String getAncestryTree(Component c) {
        if (sShowAncestors) {
            // Get the number of ancestors
            int nbrAncestors = 0;
            Component current = c;
            // The first pass only counts ancestors so the second pass knows how many lines to
            // write. c must not be null here.
            while ((current = current.getParent()) != null) {
                nbrAncestors++;
            }

            // Assemble ancestor tree
            StringBuilder buf = new StringBuilder().append("Component: ")
                    .append(c).append('\n');
            current = c.getParent();
            for (int depth = 0; depth < nbrAncestors; depth++) {
                for (int i = 0; i < depth; i++) {
                    buf.append("  ");
                }
                // Each ancestor goes on its own line. There is a fixed 13-space lead, plus two
                // more spaces per level. Example: with parent P and grandparent G, P follows 13
                // spaces and G follows 15.
                buf.append("             ").append(current).append('\n');
                current = current.getParent();
            }
            return buf.toString();
        } else {
            // When ancestors are hidden, only the component itself is reported. A null c prints as
            // "null" instead of failing.
            return "Component: " + c + "\n";
        }
    }

    /**
     * General usage warnings.
     */
    public static class UsageWarnings {

        /**
         * Disable flags are one-way. Nothing in this class turns a warning back on.
         */
        private static boolean sDisableAll;
        private static boolean sDisableRunFromMainThread;

        public static void disableAll() {
            UsageWarnings.sDisableAll = true;
        }

        public static void disableRunFromMainThread() {
            UsageWarnings.sDisableRunFromMainThread = true;
        }

        /**
         * The code executed is intended to run from the main thread
         */
        public static void runFromMainThread() {
            // Each warning method checks its own flag, its group's disableAll and sEnabled. Debug
            // mode is checked later, in the private usageWarn.
            if (!sDisableRunFromMainThread && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    // The flag is set before warning, so with notify-only-once this fires at most
                    // once, even if penalty death throws.
                    sDisableRunFromMainThread = true;
                }
                // Uses forceWarn so each off-main-thread call is logged regardless of the log
                // interval.
                forceWarn("This code needs to be run on the main thread. This can be achieved\n"
                        + "by posting the code using Scene.postTask(), or Handler.post() or\n"
                        + "Activity.runOnUiThread().");
            }
        }

    }

    /**
     * Usage warnings related to components.
     */
    public static class ComponentWarnings {

        private static boolean sDisableAll;
        private static boolean sDisableIllegalValue;
        private static boolean sDisableIllegalHierarchyModification;
        private static boolean sDisableNotAnAncestor;
        private static boolean sDisableUsingFindInBackgroundThread;
        private static int sAllowUsingFindInBackgroundThread;
        private static boolean sDisableBackgroundAlphaColorZero;
        private static boolean sDisableClippingNotSupportedIn3d;
        private static boolean sDisableScalingChildrenNotSupportedIn3d;
        private static boolean sDisableProjectionShouldBe3d;
        private static boolean sDisableDrawNull;
        private static boolean sDisableHasNoScreenBounds;
        private static boolean sDisableIntegerProvidedToResourceId;
        private static boolean sDisableViewWrappersRootNotSetup;
        private static boolean sDisableBitmapCacheNotSetUp;
        private static boolean sDisableBitmapLoadedMultipleTimes;
        private static int sAllowBitmapLoadedMultipleTimes;
        private static SparseArray<Object> sLoadedBitmapResIds = new SparseArray<Object>();
        /**
         * A single marker object is used because only the presence of an ID in sLoadedBitmapResIds
         * is checked.
         */
        private static Object sLoadedBitmapMarker = new Object();

        public static void disableAll() {
            ComponentWarnings.sDisableAll = true;
        }

        public static void disableIllegalValue() {
            ComponentWarnings.sDisableIllegalValue = true;
        }

        public static void disableIllegalHierarchyModification() {
            ComponentWarnings.sDisableIllegalHierarchyModification = true;
        }

        public static void disableNotAnAncestor(Component ancestor,
                Component component) {
            ComponentWarnings.sDisableNotAnAncestor = true;
        }

        public static void disableUsingFindInBackgroundThread() {
            ComponentWarnings.sDisableUsingFindInBackgroundThread = true;
        }

        public static void disableBackgroundAlphaColorZero() {
            ComponentWarnings.sDisableBackgroundAlphaColorZero = true;
        }

        public static void disableClippingNotSupportedIn3d() {
            ComponentWarnings.sDisableClippingNotSupportedIn3d = true;
        }

        public static void disableScalingChildrenNotSupportedIn3d() {
            ComponentWarnings.sDisableScalingChildrenNotSupportedIn3d = true;
        }

        public static void disableProjectionShouldBe3d() {
            ComponentWarnings.sDisableProjectionShouldBe3d = true;
        }

        public static void disableDrawNull() {
            ComponentWarnings.sDisableDrawNull = true;
        }

        public static void disableHasNoScreenBounds() {
            ComponentWarnings.sDisableHasNoScreenBounds = true;
        }

        public static void disableIntegerProvidedToResourceId() {
            ComponentWarnings.sDisableIntegerProvidedToResourceId = true;
        }

        public static void disableViewWrappersRootNotSetUp() {
            ComponentWarnings.sDisableViewWrappersRootNotSetup = true;
        }

        public static void disableBitmapCacheNotSetUp() {
            ComponentWarnings.sDisableBitmapCacheNotSetUp = true;
        }

        public static void disableBitmapLoadedMultipleTimes() {
            ComponentWarnings.sDisableBitmapLoadedMultipleTimes = true;
        }

        /**
         * Allow finding components in a background thread one more time
         * without a warning. To be used when necessary, but not continuously.
         */
        public static void allowUsingFindInBackgroundThread() {
            ComponentWarnings.sAllowUsingFindInBackgroundThread++;
        }

        /**
         * Allow loading a bitmap using its Resource ID one more time without
         * a warning. To be used when necessary, but not continuously.
         */
        public static void allowBitmapLoadedMultipleTimes() {
            ComponentWarnings.sAllowBitmapLoadedMultipleTimes++;
        }

        /**
         * An illegal value ('Infinity', 'NaN', etc) has been set in the component
         *
         * @param component the component
         * @param value the value that was set
         */
        public static void assertLegalValue(Component component, float value) {
            // Comparisons with NaN are always false, so NaN needs its own check. Both infinities
            // exceed the ±1e7 bounds. A value of exactly ±1e7 is accepted.
            if (value > 1e7f || value < -1e7f || Float.isNaN(value)) {
                // stackTraceStart 1 skips this assertLegalValue frame, so the trace starts at its
                // caller. With frames illegalValue (2) and assertLegalValue (3), printing begins
                // at frame 4.
                illegalValue(component, 1, value);
            }
        }

        /**
         * Asserts that two values provided by a component are legal values.
         *
         * @param component the component that set the values
         * @param value1 the first value
         * @param value2 the second value
         */
        public static void assertLegalValues(Component component, float value1,
                float value2) {
            // stackTraceStart 2 skips both the private assertLegalValue frame and this method's
            // frame, so the trace starts at the code that called assertLegalValues.
            assertLegalValue(component, 2, value1);
            assertLegalValue(component, 2, value2);
        }

        /**
         * Asserts that three values provided by a component are legal values.
         *
         * @param component the component that set the values
         * @param value1 the first value
         * @param value2 the second value
         * @param value3 the third value
         */
        public static void assertLegalValues(Component component, float value1,
                float value2,
                float value3) {
            assertLegalValue(component, 2, value1);
            assertLegalValue(component, 2, value2);
            assertLegalValue(component, 2, value3);
        }

        /**
         * Asserts that four values provided by a component are legal values.
         *
         * @param component the component that set the values
         * @param value1 the first value
         * @param value2 the second value
         * @param value3 the third value
         * @param value4 the fourth value
         */
        public static void assertLegalValues(Component component, float value1,
                float value2,
                float value3, float value4) {
            assertLegalValue(component, 2, value1);
            assertLegalValue(component, 2, value2);
            assertLegalValue(component, 2, value3);
            assertLegalValue(component, 2, value4);
        }

        /**
         * An illegal value ('Infinity', 'NaN', etc) has been set in the component
         *
         * @param component the component
         * @param stackTraceStart the number of lines to skip in stack trace
         * @param value the value that was set
         */
        private static void assertLegalValue(Component component,
                int stackTraceStart, float value) {
            // Same bounds as the public variant. Here the caller chooses how many frames to skip.
            if (value > 1e7f || value < -1e7f || Float.isNaN(value)) {
                illegalValue(component, stackTraceStart, value);
            }
        }

        /**
         * An illegal value ('Infinity', 'NaN', etc) has been set in the component
         *
         * @param component the component
         * @param stackTraceStart the number of lines to skip in stack trace
         * @param value the value that was set
         */
        public static void illegalValue(Component component,
                int stackTraceStart, float value) {
            if (!sDisableIllegalValue && !sDisableAll && sEnabled) {
                usageWarn(stackTraceStart,
                        "A component has set an illegal value '%s'.\n"
                                + "Components may be drawn in unexpected places, or drawing could\n"
                                + "stop completely due to Canvas transforms failing, and not being\n"
                                + "able to recover.\n%s",
                        value, getAncestryTree(component));
            }
        }

        /**
         * Almost all modifications of component hierarchy are not allowed to be
         * done in background threads, while connected to the scene. Warnings
         * are also given in cases where modifications are performed while
         * drawing the scene.
         *
         * @param component the component being modified
         */
        public static void illegalHierarchyModification(Component component) {
            if (!sDisableIllegalHierarchyModification && !sDisableAll
                    && sEnabled) {
                boolean wrongThread = Looper.myLooper() != Looper
                        .getMainLooper();
                // The scene is null-checked first. isDrawing is false for a component without a
                // scene.
                boolean isDrawing = component.getScene() != null
                        && component.getScene().isDrawingScene();
                // Warns only for components attached to the scene. A detached subtree may be built
                // on any thread or during drawing.
                if ((wrongThread || isDrawing)
                        && component.isDescendantOf(component.getScene())) {
                    // When both apply, the background-thread message is the one reported.
                    if (wrongThread) {
                        usageWarn(
                                "Modifying component hierarchy in background threads is not\n"
                                        + "allowed, if the component is attached to scene. It will\n"
                                        + "likely cause errors while rendering and traversing the scene\n"
                                        + "graph.\n" + getAncestryTree(component));
                    } else {
                        usageWarn(
                                "Modifying component hierarchy while drawing the scene is\n"
                                        + "not allowed, if the component is attached to scene.\n"
                                        + getAncestryTree(component));
                    }
                }
            }
        }

        /**
         * Some component methods require an ancestor.
         *
         * @param ancestor the ancestor component expected to be an ancestor
         * @param component the component that does not have given component as
         *            an ancestor
         */
        public static void notAnAncestor(Component ancestor, Component component) {
            if (!sDisableNotAnAncestor && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableNotAnAncestor = true;
                }
                usageWarn("The given component needs to be an ancestor of this component,\n"
                        + "but it isn't. Any returned value is likely to be wrong.\n"
                        + "Not an ancestor: %s\n%s", ancestor, getAncestryTree(component));
            }
        }

        /**
         * If this method is called in the background thread and a rotation
         * takes place, the component may be lost and have to be searched for
         * again.
         *
         * @param component the component that find was called on
         */
        public static void usingFindInBackgroundThread(Component component) {
            // The cheap flag checks come first. getScene() is null-checked before being passed to
            // isDescendantOf. Components not attached to a scene never warn.
            if (!sDisableUsingFindInBackgroundThread && !sDisableAll && sEnabled
                    && Looper.myLooper() != Looper.getMainLooper()
                    && component.getScene() != null && component.isDescendantOf(component.getScene())) {
                // Each allowUsingFindInBackgroundThread() call suppresses exactly one warning. The
                // counter is only used up when a warning would otherwise fire: off the main thread
                // and attached to the scene.
                if (sAllowUsingFindInBackgroundThread > 0) {
                    sAllowUsingFindInBackgroundThread--;
                } else {
                    usageWarn("Finding components in background threads may be dangerous.\n"
                            + "If an orientation change is made, the scene will be destroyed\n"
                            + "and no components will be found. Try finding and storing the\n"
                            + "component before entering background thread, either in a\n"
                            + "local final variable, or a member variable. Or ensure that\n"
                            + "the code can handle a null result.\n"
                            + getAncestryTree(component));
                }
            }
        }

        /**
         * Checks that the alpha channel is set if a background color has been
         * set.
         *
         * @param component the component
         * @param argb the AARRGGBB color
         */
        public static void backgroundColorAlphaZero(Component component, int argb) {
            if (!sDisableBackgroundAlphaColorZero && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableBackgroundAlphaColorZero = true;
                }
                usageWarn("Component background color '0x%08X' was set, with zero alpha.\n"
                        + "It will not be rendered. Don't forget to include the alpha\n"
                        + "component in 0xAARRGGBB when setting a background color.\n%s",
                        argb, getAncestryTree(component));
            }
        }

        /**
         * Clipping is enabled for this component, and it's drawn in 3D. Clip is
         * not supported in 3D.
         *
         * @param component the component that had clipping enabled, and is 3D
         */
        public static void clippingNotSupportedIn3d(Component component) {
            if (!sDisableClippingNotSupportedIn3d && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableClippingNotSupportedIn3d = true;
                }
                usageWarn("Clipping is enabled for this component, and it's currently drawn\n"
                        + "in 3D, either because an ancestor or itself has enabled\n"
                        + "PROJECTION_3D. Clipping in 3D is not supported. But there is a\n"
                        + "workaround if an ancestor has enabled 3D projection. Set the\n"
                        + "projection of this component or its parent to PROJECTION_2D.\n"
                        + "This allows clipping to work correctly, even if we are rotated\n"
                        + "in 3D.\n"
                        + getAncestryTree(component));
            }
        }

        /**
         * Scaling is enabled and is in 3D. Scaling cannot be propagated in 3D.
         *
         * @param component the component that is 3D and has enabled scaling
         */
        public static void scalingChildrenNotSupportedIn3d(Component component) {
            if (!sDisableScalingChildrenNotSupportedIn3d && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableScalingChildrenNotSupportedIn3d = true;
                }
                usageWarn("Scaling is enabled for this component and its children. It's\n"
                        + "currently drawn in 3D, either because an ancestor or itself has\n"
                        + "enabled PROJECTION_3D. Scaling cannot be propagated to children\n"
                        + "when 3D projection is enabled, so this component's children will\n"
                        + "not be automatically scaled with this component.\n"
                        + getAncestryTree(component));
            }
        }

        /**
         * 3D effects are being applied to a component, but the component is not
         * drawn in 3D.
         *
         * @param component the component being affected by 3D effects
         */
        public static void projectionShouldBe3d(Component component) {
            if (!sDisableProjectionShouldBe3d && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableProjectionShouldBe3d = true;
                }
                usageWarn("This component is moved or rotated in 3D (moved in Z or rotated\n"
                        + "around X or Y axes), but it is currently drawn in 2D. Set this\n"
                        + "component's or an ancestor's projection to PROJECTION_3D in order\n"
                        + "to see the effects of 3D transformations on the component.\n"
                        + getAncestryTree(component));
            }
        }

        /**
         * A component is visible, but nothing was drawn.
         *
         * @param component the component
         */
        public static void drawNull(Component component) {
            if (!sDisableDrawNull && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableDrawNull = true;
                }
                usageWarn("Component was drawn, but it's invisible because it doesn't have\n"
                        + "any data to draw (i.e. a bitmap or text was null or had no size).\n"
                        + "It is bad practice to have a component which is visible but has\n"
                        + "no data, and it may impact performance.\n"
                        + getAncestryTree(component));
            }
        }

        /**
         * A component was asked for screen bounds, but it has no possible
         * position on screen.
         *
         * @param component the component
         */
        public static void hasNoScreenBounds(Component component) {
            if (!sDisableHasNoScreenBounds && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableHasNoScreenBounds = true;
                }
                usageWarn("This call requires that the component has been drawn, and its\n"
                        + "screen bounds have been calculated. This component doesn't have\n"
                        + "any screen bounds yet, and any returned result will be invalid\n"
                        + getAncestryTree(component));
            }
        }

        /**
         * A method expecting a resource ID was given an integer that android
         * did not recognize as a resource ID.
         *
         * @param component the component
         * @param value the integer value that was provided
         */
        public static void integerProvidedToResourceId(Component component,
                int value) {
            if (!sDisableIntegerProvidedToResourceId && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableIntegerProvidedToResourceId = true;
                }
                usageWarn("An integer was provided to a method that expects an Android\n"
                        + "Resource ID. Android did not recognize this integer as a Resource\n"
                        + "ID, and there is another method with the same name that takes a\n"
                        + "string parameter. Perhaps the integer should be converted using\n"
                        + "String.valueOf(integer) before calling the method?\n"
                        + "Integer: %s\n%s", value, getAncestryTree(component));
            }
        }

        /**
         * A ViewWrapper was added to scene, but no ViewWrapperRoot was set up.
         *
         * @param component the component
         */
        public static void viewWrappersRootNotSetUp(Component component) {
            if (!sDisableViewWrappersRootNotSetup && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableViewWrappersRootNotSetup = true;
                }
                usageWarn("A ViewWrapper was added to scene, but the ViewWrapperRoot has\n"
                        + "not been set up. This means that the View within the ViewWrapper\n"
                        + "will not get any updates or invalidates (because it's not\n"
                        + "connected to the Android view hierarchy).\n"
                        + "For static views, whose content does not change, this normally\n"
                        + "doesn't matter. But if your view needs to get updates, call\n"
                        + "SceneView.setupViewWrappers() before creating any wrappers.\n"
                        + getAncestryTree(component));
            }
        }

        /**
         * A component requested caching, but no bitmap cache is present.
         *
         * @param component the component
         */
        public static void bitmapCacheNotSetUp(Component component) {
            // Gated by PerformanceWarnings.sDisableAll rather than this class's own flag.
            if (!sDisableBitmapCacheNotSetUp && !PerformanceWarnings.sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableBitmapCacheNotSetUp = true;
                }
                usageWarn("A component tried to cache a bitmap, but the bitmap cache has not\n"
                        + "been set up. Use Scene.setBitmapCache() to set it up.\n"
                        + getAncestryTree(component));
            }
        }

        /**
         * A Image loaded the same bitmap twice from resources.
         *
         * @param component the component
         * @param resId the Android Resource ID
         */
        public static void bitmapLoadedMultipleTimes(Component component,
                int resId) {
            if (!sDisableBitmapLoadedMultipleTimes && !PerformanceWarnings.sDisableAll
                    && sEnabled) {
                // SparseArray.get returns null for an unknown key. So the first load of a resource
                // ID only records it, and only later loads of the same ID can warn.
                if (sLoadedBitmapResIds.get(resId) != null) {
                    // One allowBitmapLoadedMultipleTimes() call permits one repeat load of any ID.
                    // The counter is only used up on an actual repeat.
                    if (sAllowBitmapLoadedMultipleTimes > 0) {
                        sAllowBitmapLoadedMultipleTimes--;
                    } else {
                        // Resolving the resource name needs a Context, which is only reachable
                        // through the scene. Without a scene the ID is reported as "Unknown".
                        String s = (component.getScene() != null) ? component
                                .getScene().getContext().getResources().getResourceName(
                                        resId)
                                : "Unknown";
                        if (sNotifyOnlyOnce) {
                            sDisableBitmapLoadedMultipleTimes = true;
                        }
                        // forceWarn so every repeated load is logged regardless of the log
                        // interval.
                        forceWarn("An Image loaded the same bitmap twice using its Resource ID. The\n"
                                + "bitmap may be cached and reused by setting up a bitmap cache. Use\n"
                                + "Scene.setBitmapCache() to set it up, and\n"
                                + "Image.cacheBitmapIfNeeded() to cache the bitmap.\n"
                                + "Resource ID: %s\n%s", s, getAncestryTree(component));
                    }
                } else {
                    // Only presence matters. A single shared marker object is stored for every ID.
                    sLoadedBitmapResIds.put(resId, sLoadedBitmapMarker);
                }
            }
        }

    }

    /**
     * Usage warnings related to layouting.
     *
     */
    public static class LayoutWarnings {

        private static boolean sDisableAll;
        private static boolean sDisableUnitsNotInitialized;
        private static boolean sDisablePlaceBeforeAddingToParent;

        public static void disableAll() {
            LayoutWarnings.sDisableAll = true;
        }

        public static void disableUnitsNotInitialized() {
            LayoutWarnings.sDisableUnitsNotInitialized = true;
        }

        public static void disablePlaceBeforeAddingToParent() {
            LayoutWarnings.sDisablePlaceBeforeAddingToParent = true;
        }

        /**
         * A method in U class was called before initializing it
         */
        public static void unitsNotInitialized() {
            if (!sDisableUnitsNotInitialized && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableUnitsNotInitialized = true;
                }
                usageWarn("A method in U class was called before initializing it. Please call\n"
                        + "U.setup(context) before using any other method in U class.");
            }
        }

        /**
         * Layout was performed on a component that has not yet been added to
         * a parent.
         *
         * @param component the component being placed
         */
        public static void placeBeforeAddingToParent(Component component) {
            if (!sDisablePlaceBeforeAddingToParent && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisablePlaceBeforeAddingToParent = true;
                }
                usageWarn("Layout was performed on a component before adding it to another\n"
                        + "component. This may lead to confusion. When later adding the\n"
                        + "component to another, it will be moved based on its new parent's\n"
                        + "position. (If the component is placed against a future sibling,\n"
                        + "it shouldn't be any problem though.)\n"
                        + "Any unexpected placement of components may be an effect of this.\n"
                        + "If so, simply add the component to its designated parent before\n"
                        + "placing it.\n"
                        + getAncestryTree(component));
            }
        }

    }

    /**
     * Usage warnings related to a scene.
     *
     */
    public static class SceneWarnings {

        private static boolean sDisableAll;
        private static boolean sDisableTouchEventNotConsumed;
        private static boolean sDisableTouchNotEnabled;

        public static void disableAll() {
            SceneWarnings.sDisableAll = true;
        }

        public static void disableTouchEventNotConsumed() {
            SceneWarnings.sDisableTouchEventNotConsumed = true;
        }

        public static void disableTouchNotEnabled() {
            SceneWarnings.sDisableTouchNotEnabled = true;
        }

        /**
         * Touch event was not consumed by scene
         *
         * @param event the event that was not consumed
         */
        public static void touchEventNotConsumed(MotionEvent event) {
            if (!sDisableTouchEventNotConsumed && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableTouchEventNotConsumed = true;
                }
                usageWarn("Touch event was not consumed by the scene. No further events\n"
                        + "from this touch gesture will be forwarded to the scene, since\n"
                        + "the view behind will consume them. If this is desired behavior,\n"
                        + "disable this warning. If not, please make sure that one of your\n"
                        + "touchable components consumes the event, or use\n"
                        + "Scene.setConsumeTouchEvents(true).\n"
                        + "Touch event: %s",
                        event);
            }
        }

        /**
         * Touch is disabled at the scene level
         */
        public static void touchNotEnabled() {
            if (!sDisableTouchNotEnabled && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableTouchNotEnabled = true;
                }
                usageWarn("Touch is currently disabled a the scene level. This is most\n"
                        + "likely intentional, but could lead to confusion if it isn't.");
            }
        }

    }

    /**
     * Usage warnings related to possible performance issues.
     *
     */
    public static class PerformanceWarnings {

        /**
         * Besides this group's warnings, this flag also gates bitmapCacheNotSetUp and
         * bitmapLoadedMultipleTimes in ComponentWarnings.
         */
        private static boolean sDisableAll;
        private static boolean sDisableEvictedFromBitmapCache;
        private static boolean sDisableResourceNotClosed;
        private static boolean sDisablePotentialMemoryLeak;

        public static void disableAll() {
            PerformanceWarnings.sDisableAll = true;
        }

        public static void disableEvictedFromBitmapCache() {
            PerformanceWarnings.sDisableEvictedFromBitmapCache = true;
        }

        public static void disableResourceNotClosed() {
            PerformanceWarnings.sDisableResourceNotClosed = true;
        }

        public static void disablePotentialMemoryLeak() {
            PerformanceWarnings.sDisablePotentialMemoryLeak = true;
        }

        /**
         * A bitmap was evicted from the bitmap cache.
         *
         * @param bitmapCache the bitmap cache
         * @param evicted the bitmap evicted
         */
        public static void evictedFromBitmapCache(BitmapCache bitmapCache,
                Bitmap evicted) {
            if (!sDisableEvictedFromBitmapCache && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableEvictedFromBitmapCache = true;
                }
                // Hit rate as a percentage. Example: 30 hits and 10 misses give 75.0, printed as
                // "75.0%" because the format uses %.1f%%.
                float hitPercent = 100f * bitmapCache.hitCount()
                        / (bitmapCache.hitCount() + bitmapCache.missCount());
                // forceWarn with a skip of 4 starts the trace at frame 7. It passes over the
                // frames between this method and the cache code that evicted the bitmap. It
                // ignores the log interval, so every eviction is logged unless notify-only-once is
                // set.
                forceWarn(4, "A Bitmap was evicted from the bitmap cache. If this happens\n"
                        + "frequently during execution, the bitmap cache may not be large\n"
                        + "enough. Allocate a larger BitmapCache using\n"
                        + "Scene.setBitmapCache() if performance or loading times suffer.\n"
                        + "\n"
                        + "Bitmap evicted: %s (%d x %d)\n"
                        + "Total number of bitmaps evicted from cache: %d\n"
                        + "Cache hit percentage: %.1f%%\n",
                        evicted, evicted.getWidth(), evicted.getHeight(),
                        bitmapCache.evictionCount(), hitPercent);
            }
        }

        /**
         * A resource was not closed using its close() method, and it had to be
         * closed when garbage collected instead.
         *
         * @param resource the resource that wasn't closed
         */
        public static void resourceForciblyClosed(Object resource) {
            if (!sDisableResourceNotClosed && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableResourceNotClosed = true;
                }
                usageWarn(4, "A resource that has a close()-method was forcibly closed when\n"
                        + "garbage collected. For best performance and memory usage,\n"
                        + "resources should be manually closed by calling close() when not\n"
                        + "needed any more.\n"
                        + "Resource: %s",
                        resource);
            }
        }

        public static void potentialMemoryLeak() {
            if (!sDisablePotentialMemoryLeak && !sDisableAll && sEnabled) {
                // Has no notify-only-once handling, so it warns every time it is called until
                // disabled.
                FlixUsageWarnings.usageWarn("A potential memory leak was detected. Some objects could not\n"
                        + "be removed from memory when closing application. Please take a\n"
                        + "HPROF memory dump, and determine what is keeping them alive.\n"
                        + "(In MAT: Histogram, search for 'Scene' or 'DebugScene'. Path to GC\n"
                        + "Roots / Merge Shortest Path to GC Roots on scene)\n"
                        + "The application process will be kept alive for 60 seconds. Please\n"
                        + "take the memory dump during that time.");
            }
        }

        public static void potentialMemoryLeakEnded(int afterSeconds) {
            if (!sDisablePotentialMemoryLeak && !sDisableAll && sEnabled) {
                String t = "Potential memory leak ended";
                // Logged directly, bypassing sPenaltyLog, the log interval and penalty death.
                FlixUsageWarnings.usageLog(t, "A previous potential memory leak ended after %d seconds. It was\n"
                    + "a temporary memory leak and the memory has been reclaimed.\n",
                    afterSeconds);
                // Goes straight to the toast, bypassing sPenaltyToast and the toast interval. It
                // is still skipped when no context is set.
                FlixUsageWarnings.usageToast("Potential memory leak ended after %d secs",
                        afterSeconds);
            }
        }

    }

    /**
     * Usage warnings related to platform issues.
     *
     */
    public static class PlatformWarnings {

        private static boolean sDisableAll;
        private static boolean sDisableReflectionAccessFailed;
        private static boolean sDisableResourceAccessFailed;

        public static void disableAll() {
            PlatformWarnings.sDisableAll = true;
        }

        public static void disableReflectionAccessFailed() {
            PlatformWarnings.sDisableReflectionAccessFailed = true;
        }

        public static void disableResourceAccessFailed() {
            PlatformWarnings.sDisableResourceAccessFailed = true;
        }

        /**
         * Accessing Android internals using reflection failed.
         */
        public static void reflectionAccessFailed() {
            if (!sDisableReflectionAccessFailed && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableReflectionAccessFailed = true;
                }
                usageWarn("Access to a field, method or constructor using reflection\n"
                        + "failed. Perhaps the internal structure of the target class has\n"
                        + "been changed. Please investigate if something needs to be done to\n"
                        + "the affected Flix code in order to retain the same functionality\n"
                        + "as before.");
            }
        }

        /**
         * Accessing a resource using its resource name failed.
         */
        public static void resourceAccessFailed() {
            if (!sDisableResourceAccessFailed && !sDisableAll && sEnabled) {
                if (sNotifyOnlyOnce) {
                    sDisableResourceAccessFailed = true;
                }
                usageWarn("Access to a resource using its resource name failed. Perhaps\n"
                        + "the the resource has been moved, renamed or removed. Please\n"
                        + "investigate if something needs to be done to the affected Flix\n"
                        + "code in order to retain the same functionality as before.");
            }
        }

    }

}
