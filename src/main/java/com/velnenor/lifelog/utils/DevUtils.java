package com.velnenor.lifelog.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.ColorUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The DevUtils is a place for all functionality that is used for development process.
 * <p/>
 * Some examples of what it can be used for:
 * <ul>
 * <li>Logging
 * <li>Snack on the view
 * <li>Performance (time, counter)
 * </ul>
 */
public class DevUtils {
    private static final String LOG_TAG = "LIFELOG_DEV";
    private static final int LINE_COLOR = Color.MAGENTA;
    private static final String LIFELOG_APP_PROCESS = "com.velnenor.lifelog";

    /**
     * Shared by both drawCenterLines overloads; its color is set once in the static block below.
     */
    private static final Paint sPaint = new Paint();
    /**
     * Bound to the main looper at class load, so post() runs on the UI thread whichever thread
     * calls it.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Random mRandom = new Random();

    /**
     * Timers and counters are per thread. Each thread lazily gets its own HashMap, so no locking
     * is needed, and a timer must be stopped on the thread that started it.
     */
    private static final ThreadLocal<Map<String, Long>> sStartTimes
            = new ThreadLocalMap<>();
    private static final ThreadLocal<Map<String, Long>> sStopTimes
            = new ThreadLocalMap<>();
    private static final ThreadLocal<Map<String, AtomicInteger>> sCounters
            = new ThreadLocal<Map<String, AtomicInteger>>() {
        @Override
        protected Map<String, AtomicInteger> initialValue() {
            return new HashMap<>();
        }
    };
    /**
     * Per-thread counter for the untagged count() and resetCount(), separate from the tagged
     * counters.
     */
    private static final ThreadLocal<AtomicInteger> sInteger
            = new ThreadLocal<AtomicInteger>() {
        @Override
        protected AtomicInteger initialValue() {
            return new AtomicInteger(0);
        }
    };

    static {
        sPaint.setColor(LINE_COLOR);
    }

    private DevUtils() {
    }

    /**
     * Name of the process this code runs in, or "" if no running process has our pid.
     */
    private static String getProcessId(Context context) {
        String currentProcName = "";
        final int pid = android.os.Process.myPid();
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                currentProcName = processInfo.processName;
                break;
            }
        }
        return currentProcName;
    }

    /**
     * Call this in onCreate of the application.
     * This will print the date and time in the debug log and mark where a new application instance is created.
     *
     * @param appContext The {@link Context} of the application.
     */
    public static void onAppStart(Context appContext) {
        // Logs only in the process named after the package; other processes of the app print
        // nothing.
        if (getProcessId(appContext).equals(LIFELOG_APP_PROCESS)) {
            d(" ");
            d("+------------------+");
            d("|   NEW INSTANCE   |");
            // The date is passed as an argument, not as the format string, so its text is never
            // scanned for "?" or "%". DateFormat keeps the '|' characters and spaces as literal
            // text.
            d("?", DateFormat.format("| MMM dd  HH:mm.ss |", new Date()));
            d("+------------------+");
        }
    }

    /**
     * Gets the device density from the current display.
     *
     * @return The scale factor of the current device.
     */
    public static float getDeviceDensity() {
        // Reads system resources, so it needs no Context.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Creates a foreground drawable that draws the given nbr on top of the view.
     * <p/>
     * This is useful when you e.g. want to indicate different states of a view.
     *
     * @param condition True to draw, false otherwise.
     * @param view      The view to add the foreground to.
     * @param nbr       The number to draw.
     */
    public static void setDebugForeground(boolean condition, View view, int nbr) {
        // A false condition leaves the current foreground untouched.
        if (condition) {
            // View.setForeground exists only from API 23; older devices get no overlay and no
            // error.
            if (Build.VERSION.SDK_INT < 23) {
                return;
            }

            view.setForeground(new NumberDrawable(nbr));
        }
    }

    /**
     * Draw lines through the center of the given canvas.
     *
     * @param canvas The canvas.
     */
    public static void drawCenterLines(Canvas canvas) {
        checkIfAllowed();

        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        // Integer halves: a 101 px wide canvas gets its vertical line at x = 50.
        final int halfW = w / 2;
        final int halfH = h / 2;
        canvas.drawLine(halfW, 0, halfW, h, sPaint);
        canvas.drawLine(0, halfH, w, halfH, sPaint);
    }

    /**
     * Draw lines through the center of the given canvas if condition is true.
     *
     * @param condition Whether to draw or not.
     * @param canvas    The canvas.
     */
    public static void drawCenterLines(Canvas canvas, boolean condition) {
        if (condition) {
            drawCenterLines(canvas);
        }
    }

    /**
     * Starts the given activity directly.
     *
     * @param context Whatever {@link Context} you have "available".
     * @param clz     The class of the activity.
     */
    public static void shortcut(Context context, Class clz) {
        checkIfAllowed();
        Intent intent = new Intent(context, clz);
        // No flag is added, so the context must be one that can start an activity without
        // FLAG_ACTIVITY_NEW_TASK, such as an Activity.
        context.startActivity(intent);
    }

    /**
     * Sleep for a given amount of time.
     *
     * @param ms Time in milliseconds.
     */
    public static void sleep(long ms) {
        try {
            DevUtils.d("Sleeping for ?ms", ms);
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early; the exception is printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Execute runnable on main thread.
     *
     * @param runnable The runnable to execute.
     */
    public static void post(Runnable runnable) {
        checkIfAllowed();
        sMainHandler.post(runnable);
    }

    /**
     * Execute runnable on main thread after a given delay.
     *
     * @param delayMs  The delay in ms.
     * @param runnable The runnable to execute.
     */
    public static void post(long delayMs, Runnable runnable) {
        checkIfAllowed();
        sMainHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Use this to print the given string directly to the log.
     *
     * @param message The message to print.
     */
    public static void d(String message) {
        checkIfAllowed();
        print(message);
    }

    /**
     * Use this to print the given string directly to the log.
     * <p/>
     * You can add arguments in the message string by inserting "?". The arguments must be comma-separated.
     *
     * @param str  The message to print.
     * @param args The arguments that should be added to the str.
     */
    public static void d(String str, Object... args) {
        checkIfAllowed();
        print(format(str, args));
    }

    /**
     * Will replace all "?" for the arguments in the str and then return it.
     *
     * @param str  The message to print.
     * @param args The arguments that should be added to the str.
     * @return The formatted message.
     */
    public static String format(String str, Object... args) {
        // Every argument becomes a string, and null becomes a visible marker instead of "null".
        final Object[] arr = new Object[args.length];

        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                arr[i] = args[i].toString();
            } else {
                arr[i] = "[NULL] (warning!)";
            }
        }

        // Only "?" is rewritten; any "%" already in str stays a format specifier, which printTimer
        // relies on for its column layout. Fewer arguments than "?" makes String.format throw,
        // while extra arguments are ignored.
        str = str.replace("?", "%s");
        return String.format(Locale.getDefault(), str, arr);
    }

    /**
     * Use this to print the given string directly to the log if condition is true.
     * <p/>
     * You can add arguments in the message string by inserting "?". The arguments must be comma-separated.
     *
     * @param condition Condition to determine if the message should be printed or not.
     * @param str       The message to print.
     * @param args      The arguments that should be added to the str.
     */
    public static void d(boolean condition, String str, Object... args) {
        // The release check runs even when condition is false.
        checkIfAllowed();
        if (condition) {
            d(str, args);
        }
    }

    /**
     * Converts a color to its hexadecimal value.
     *
     * @param aRGB The color to convert.
     * @return The hexadecimal value of the color: #AAFF00FF
     */
    public static String toHex(int aRGB) {
        checkIfAllowed();
        // Always eight digits with alpha first: Color.MAGENTA gives "#FFFF00FF", and 0x0000FF00
        // gives "#0000FF00".
        return String.format(Locale.getDefault(), "#%08X", aRGB);
    }

    /**
     * Returns a darker version of the given color by reducing its lightness.
     *
     * @param color The color to get a darker version of.
     * @param ratio A factor of the darker color.
     * @return A darker version of the color.
     */
    public static int getDarkerColor(int color, float ratio) {
        checkIfAllowed();
        // The array holds HSL, so index 2 is lightness in [0, 1]. Lightness 0.5 with ratio 0.2
        // becomes 0.4, and ratio 1 gives black.
        float[] hsv = new float[3];
        ColorUtils.colorToHSL(color, hsv);
        hsv[2] *= (1f - ratio);
        return ColorUtils.HSLToColor(hsv);
    }

    /**
     * Calculates the compliment color of the given argb.
     * <p/>
     * The red, green and blue components are inverted while the alpha is kept, e.g if the given argb is
     * 0xFF000000, the compliment will be (255, 255, 255, 255).
     *
     * @param argb The color to inverse.
     * @return The compliment color.
     */
    public static int getComplimentColor(int argb) {
        final int a = Color.alpha(argb);
        final int r = Color.red(argb);
        final int b = Color.blue(argb);
        final int g = Color.green(argb);

        // ~ flips all 32 bits, so the mask keeps only the channel byte: r = 0x33 gives 0xCC.
        // Overall 0xFF336699 becomes 0xFFCC9966.
        int rInv = (~r) & 0xFF;
        int bInv = (~b) & 0xFF;
        int gInv = (~g) & 0xFF;

        return Color.argb(a, rInv, gInv, bInv);
    }

    /**
     * Gets a random value from an array of values.
     *
     * @param arr The array of data.
     * @return The random value of arr.
     */
    public static <T> T getRandomValueFrom(T[] arr) {
        checkIfAllowed();

        // Null or empty arrays yield null rather than an exception.
        if (arr == null || arr.length == 0) {
            return null;
        }

        // nextInt(length) picks an index in [0, length) with equal chance.
        return arr[mRandom.nextInt(arr.length)];
    }

    /**
     * Show a snackbar on the given view.
     *
     * @param view The view to show the snack on.
     * @param str  The string to show.
     * @param o    The replacements for "?" in str.
     */
    public static void snack(View view, String str, Object... o) {
        checkIfAllowed();
        Snackbar.make(view, format(str, o), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Use this to count something, e.g how many times you have visited a method or how many migration files
     * you have...
     */
    public static void count() {
        checkIfAllowed();
        // Increments first, so the first call on a thread prints 1.
        d("Counter:?", sInteger.get().incrementAndGet());
    }

    /**
     * Use this to set the counter back to zero.
     */
    public static void resetCount() {
        checkIfAllowed();
        // Logged before the reset; the next count() prints 1.
        d("Counter set to 0");
        sInteger.get().set(0);
    }

    /**
     * Use this to count something, e.g how many times you have visited a method or how many migration files
     * you have...
     *
     * @param tag The tag of the counter that should be used.
     */
    public static void count(String tag) {
        checkIfAllowed();
        // Tags keep their case here, unlike timer keys, which are lower-cased.
        AtomicInteger i = sCounters.get().get(tag);
        if (i == null) {
            // A new tag starts at 1, and the stored instance is the one later calls increment.
            sCounters.get().put(tag, new AtomicInteger(1));
            i = new AtomicInteger(1);
        } else {
            i.incrementAndGet();
        }

        d("?:?", tag, i.get());
    }

    /**
     * Set the given counter to 0.
     *
     * @param tag The tag of the counter that should be used.
     */
    public static void resetCounter(String tag) {
        checkIfAllowed();
        AtomicInteger i = sCounters.get().get(tag);
        // Unknown tags are ignored without a log. A reset counter prints 1 on its next count.
        if (i != null) {
            d("?:?", tag, "Set to 0");
            i.set(0);
        }
    }

    /**
     * Starts a timer that can be displayed when stopTimer is called.
     *
     * @param timerIdentifier The tag of the timer. For more info about tags: see stopTimer.
     */
    public static void startTimer(String timerIdentifier) {
        startTimer(true, timerIdentifier);
    }

    /**
     * Starts a timer that can be displayed when stopTimer is called if condition is true.
     *
     * @param timerIdentifier The tag of the timer. For more info about tags: see stopTimer.
     * @param condition       Whether to start the timer or not.
     */
    public static void startTimer(boolean condition, String timerIdentifier) {
        // The release check happens only when condition is true.
        if (condition) {
            checkIfAllowed();
            Map<String, Long> startMap = sStartTimes.get();
            // Keys are lower-cased, so "Load" and "LOAD" share one timer. Starting again
            // overwrites the earlier start time.
            startMap.put(prepareKey(timerIdentifier), System.nanoTime());
        }
    }

    /**
     * Stops a timer and prints the result.
     * <p/>
     * You can start and stop multiple timers at the same time by specifying different tags.
     * To distinguish timers from eachother, a tag can be given to the start- and stop-timer methods.
     * Timers are kept per thread.
     *
     * @param timerIdentifier The tag of the timer.
     */
    public static void stopTimer(String timerIdentifier) {
        // A threshold of Long.MAX_VALUE means the warning never shows.
        stopTimer(timerIdentifier, Long.MAX_VALUE);
    }

    /**
     * Stops a timer and prints the result if condition is true.
     * <p/>
     * You can start and stop multiple timers at the same time by specifying different tags.
     * To distinguish timers from eachother, a tag can be given to the start- and stop-timer methods.
     * Timers are kept per thread.
     *
     * @param condition       Whether to stop the timer or not.
     * @param timerIdentifier The tag of the timer.
     */
    public static void stopTimer(boolean condition, String timerIdentifier) {
        if (condition) {
            stopTimer(timerIdentifier, Long.MAX_VALUE);
        }
    }

    /**
     * Stops a timer and prints the result.
     * <p/>
     * You can start and stop multiple timers at the same time by specifying different tags.
     * To distinguish timers from eachother, a tag can be given to the start- and stop-timer methods.
     * Timers are kept per thread.
     *
     * @param timerIdentifier   The tag of the timer.
     * @param msWarningThreshold If the time result is above the threshold a warning is printed.
     */
    public static void stopTimer(String timerIdentifier, long msWarningThreshold) {
        checkIfAllowed();
        // Taken before the map lookup, so the lookup is not part of the measured time.
        long stop = System.nanoTime();

        String key = prepareKey(timerIdentifier);
        Long startTimeLong = sStartTimes.get().get(key);

        // Stopping a timer never started on this thread prints nothing.
        if (startTimeLong == null) {
            return;
        }

        Map<String, Long> stopMap = sStopTimes.get();
        stopMap.put(key, System.nanoTime());

        // The start entry stays in the map, so a second stop reports time since the same start.
        printTimer(key, startTimeLong, stop, msWarningThreshold);
    }

    private static void checkIfAllowed() {
        // Every method that calls this throws in LIVE builds, so a forgotten debug call fails
        // loudly instead of logging in production.
        if (Config.RELEASE_TYPE == ReleaseType.LIVE) {
            throw new UnsupportedOperationException("DevUtils should only be used for development and " +
                    "should NEVER be used in production code");
        }
    }

    private static void print(String message) {
        Log.d(LOG_TAG, message);
    }

    private static void printTimer(String identifier, long start, long stop, long threshold) {
        // Truncates to whole milliseconds: 1,999,999 ns shows as 1 ms.
        final long tookTime = TimeUnit.NANOSECONDS.toMillis(stop - start);

        // "%-80s" pads the upper-cased name to 80 columns so results line up. The warning appears
        // only when the time strictly exceeds the threshold.
        d("[Timer]:%-80s %4s ms" + (tookTime > threshold ? " <---WARNING!" : ""),
                identifier.toUpperCase(Locale.getDefault()), tookTime);
    }

    private static String prepareKey(String key) {
        return key.toLowerCase(Locale.getDefault());
    }

    /**
     * This drawable can draw an integer on top of the view.
     *
     * @see #setDebugForeground(boolean, View, int)
     */
    private static class NumberDrawable extends Drawable {
        private static final int TEXT_COLOR = 0xDEFFFFFF;
        private static final int BACKGROUND_COLOR = 0x442ECC71;
        private static final int RECT_COLOR = 0xFF2ECC71;
        private static final int BASE_COLOR = 0x002ECC71;
        private static final int TEXT_SIZE = 16;
        private static final int RADIUS = 3;
        private static final int PADDING = 3;

        private static final Paint sTextPaint = new Paint();
        private static final Paint sRectPaint = new Paint();
        /**
         * Scaled by the density read once when the class loads.
         */
        private static final float mRadius;
        private static final float mPadding;

        private final Rect mTextBounds = new Rect();
        private final String mText;

        static {
            float density = DevUtils.getDeviceDensity();

            sTextPaint.setAntiAlias(true);
            sTextPaint.setDither(true);
            sTextPaint.setColor(TEXT_COLOR);
            sTextPaint.setTextAlign(Paint.Align.CENTER);
            // 16 scaled by density: on a density 2 screen the text is 32 px.
            sTextPaint.setTextSize(TEXT_SIZE * density);

            // Copies all of the text paint's settings, then takes its own color.
            sRectPaint.set(sTextPaint);
            sRectPaint.setColor(RECT_COLOR);
            mRadius = RADIUS * density;
            mPadding = PADDING * density;
        }

        public NumberDrawable(int nbr) {
            mText = String.valueOf(nbr);
        }

        /**
         * drawRoundRect with float coordinates needs API 21; instances are only created after the
         * API 23 check in setDebugForeground.
         */
        @SuppressLint("NewApi")
        @Override
        public void draw(Canvas canvas) {
            // Tints the whole view first; this translucent tint is why getOpacity reports
            // TRANSLUCENT.
            canvas.drawColor(BACKGROUND_COLOR);

            final int w = canvas.getWidth();
            final int h = canvas.getHeight();
            final float x = w / 2f;
            final float y = (h / 2f);
            // ascent is negative and descent positive, so subtracting their mean centers the text
            // on h/2. With ascent -30 and descent 8 the baseline lands at h/2 + 11.
            final float yText = (h / 2f)
                    - ((sTextPaint.descent() + sTextPaint.ascent()) / 2);

            sTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);

            // Width uses the advance width, height the tight glyph bounds, each padded by mPadding
            // on both sides.
            float hRectPadding = sTextPaint.measureText(mText) / 2f + mPadding;
            float vRectPadding = mTextBounds.height() / 2f + mPadding;

            canvas.drawRoundRect(x - hRectPadding, y - vRectPadding, x + hRectPadding, y + vRectPadding,
                    mRadius, mRadius, sRectPaint);
            canvas.drawText(mText, x, yText, sTextPaint);
        }

        /**
         * Alpha and color filters are ignored; the drawable always draws with its fixed colors.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Gives each thread its own empty HashMap on its first get().
     */
    private static class ThreadLocalMap<K, V> extends ThreadLocal<Map<K, V>> {
        @Override
        protected Map<K, V> initialValue() {
            return new HashMap<>();
        }
    }
}
