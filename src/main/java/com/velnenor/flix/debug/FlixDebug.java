package com.velnenor.flix.debug;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Contains useful debugging functions to print stack traces and measure
 * times for executed code.
 */
public class FlixDebug {

    private final static String NO_MESSAGE = "";

    private static String sCurrentQuickTiming;
    /**
     * Open timings, with the most recently started timing last.
     */
    private static ArrayList<Timing> sTimingStack = new ArrayList<Timing>();
    private static StringBuffer sBuf = new StringBuffer();
    private static boolean sTimingStartMessages = true;
    private static boolean sLogTimingCompleteStack = false;

    /**
     * Disable the possibility of instantiating this class.
     */
    private FlixDebug() {
    }

    /**
     * Easy way of printing a stack trace, including from which
     * method this call occurs. Can easily be disabled later
     * on by removing the code and finding "printStackTrace".
     *
     * The stack trace is obtained from an Exception.
     */
    public static void printStackTrace(){
        printStackTrace( null, 1, 0 );
    }

    /**
     * Easy way of printing a stack trace, including from which
     * method this call occurs. Can easily be disabled later
     * on by removing the code and finding "printStackTrace".
     *
     * The stack trace is obtained from an Exception.
     */
    public static void printStackTrace( String message ) {
        printStackTrace( message, 1, 0 );
    }

    public static void printStackTrace( int stackTraceLength ) {
        printStackTrace( null, 1, stackTraceLength );
    }

    /**
     * Easy way of printing a stack trace, including from which
     * method this call occurs. Can easily be disabled later
     * on by removing the code and finding "printStackTrace".
     *
     * The stack trace is obtained from an Exception.
     */
    public static void printStackTrace( int stackTraceStart, int stackTraceLength ) {
        printStackTrace( null, stackTraceStart, stackTraceLength );
    }

    /**
     * Easy way of printing a stack trace, including from which
     * method this call occurs. Can easily be disabled later
     * on by removing the code and finding "printStackTrace".
     *
     * The stack trace is obtained from an Exception.
     */
    public static void printStackTrace( String message, int stackTraceLength ) {
        printStackTrace( message, 1, stackTraceLength );
    }

    /**
     * Easy way of printing a stack trace, including from which
     * method this call occurs. Can easily be disabled later
     * on by removing the code and finding "printStackTrace".
     *
     * The stack trace is obtained from an Exception.
     */
    public static void printStackTrace( String message, int stackTraceStart, int stackTraceLength ) {
        // Frame 0 is this method, where the Exception is created. Public overloads pass 1, which
        // becomes 2 here, so their own frame is skipped too and printing starts at their caller.
        stackTraceStart++;
        if( message != null ) {
            Logx.v("Thread " + Thread.currentThread().getName() + ": " + message );
        }
        Exception e = new Exception();
        StackTraceElement[] stackTrace = e.getStackTrace();

        int stackTraceEnd;
        // A length of 0 or less prints the rest of the trace; e.g. start 2 and length 3 prints
        // frames 2 to 4, limited by the trace length.
        if( stackTraceLength > 0 ) {
            stackTraceEnd = Math.min( stackTraceStart + stackTraceLength, stackTrace.length );
        } else {
            stackTraceEnd = stackTrace.length;
        }

        for( int sti = stackTraceStart; sti < stackTraceEnd; ++sti ) {
            final StackTraceElement stackTraceElement = stackTrace[sti];
            Logx.v( "\tat " + stackTraceElement );
        }
        Logx.v();
    }

    /**
     * Forces an exception with the specified message. Can
     * be used to test if exception reports work correctly in
     * the app.
     * @param message The message of the forced exception.
     */
    public static void forceException( String message ) {
        Exception e = new Exception("["+Thread.currentThread().getName()+"] " + message);
        // The exception goes straight to the default uncaught handler instead of being thrown, so
        // no catch block on the call stack can intercept it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }

    /**
     * Enable/disable start messages to be logged when doing timings.
     *
     * @param enabled true enables all start messages for timing functions,
     *          false disables start messages.
     */
    public static void setTimingStartMessages(boolean enabled) {
        sTimingStartMessages = enabled;
    }

    /**
     * Times a piece of code. This timing function has the following characteristics:
     * - It is very quick to use. Just insert the call before and after the code to be measured.
     * - It measures automatically the previous call, so you don't need to remember the names
     * of the previous call; this simplifies and speeds up the programming process.
     * - It prints the message on the log in a consistent way, with all timings aligned.
     * - It should be easy and fast to disable.
     * - You can mix quick timings with regular timings; but you should not call timing() if
     * there is an active timing (created with startTiming() and not ended with stopTiming().
     *
     * The current timing will get a call to stopTiming() and a call for beginning a new
     * timing with the argument message.
     *
     * The log message will be printed only once with just the message;
     * all timings will later on be printed with the timing time.
     *
     * @param message A message for the current timing. If null, an empty
     *          message is used.
     */
    public static void timing(String message) {
        if (sCurrentQuickTiming != null) {
            // A quick timing that is still open is stopped first, so consecutive calls time
            // consecutive sections of code.
            timing();
        }
        sCurrentQuickTiming = message;
        startTiming(message);
    }

    /**
     * Ends an on-going timing (that was started with a call to timing(message).
     * A call to this function is only needed if you do not call more code to be timed.
     * You can mix quick timings with regular timings; but you should not call timing() if
     * there is an active timing (created with startTiming() and not ended with stopTiming().
     */
    public static void timing() {
        sCurrentQuickTiming = null;
        stopTiming();
    }

    public static void startTiming() {
        // All timing methods do nothing when debugging is disabled, and the stop methods then
        // return 0.
        if( FlixConfiguration.sDebugEnabled ) {
            startTiming(NO_MESSAGE);
        }
    }

    public static void startTiming(String message) {
        if( FlixConfiguration.sDebugEnabled ) {

            if (message == null) {
                message = NO_MESSAGE;
            }

            Timing timing = new Timing(message);

            if (sTimingStartMessages) {
                // The start message is built before this timing is pushed, so a complete-stack
                // prefix lists only the enclosing timings.
                Logx.Short.i("Timing started:   " + createMessageStackString(timing.message));
            }

            sTimingStack.add(timing);
            // The start times are read last, after logging and the push, so their cost is not
            // included in the measurement.
            timing.startTimeThread = SystemClock.currentThreadTimeMillis();
            timing.startTime = System.nanoTime();
        }
    }

    public static long stopTiming(String message) {
        long diffNs = 0;
        if( FlixConfiguration.sDebugEnabled ) {
            // The end times are read first, before the search and logging.
            long timeNow = System.nanoTime();
            long timeNowThread = SystemClock.currentThreadTimeMillis();

            Timing timing = null;
            if (message != null) {
                // The search goes from the top, so the most recent timing with this message is
                // stopped; timings above it stay open. A null message pops the top.
                for (int i = sTimingStack.size() - 1; i >= 0; i--) {
                    if (message.equals(sTimingStack.get(i).message)) {
                        timing = sTimingStack.remove(i);
                        break;
                    }
                }
            } else {
                timing = sTimingStack.remove(sTimingStack.size() - 1);
            }
            if (timing != null) {
                diffNs = timeNow - timing.startTime;
                long diffThreadMs = timeNowThread - timing.startTimeThread;
                // Rounds to the nearest millisecond; e.g. 1,500,000 ns gives 2 ms and 1,499,999 ns
                // gives 1 ms.
                long diffMs = (diffNs + 500000) / 1000000;
                Logx.Short.i("Timing stopped:   " + createMessageStackString(timing.message) + "" + diffMs + " ms   (" + diffNs + " ns)   Thread time: " + diffThreadMs + " ms");
            } else {
                Logx.Short.w("Timing with message " + message + " does not exist.");
            }
        }
        return diffNs;
    }

    public static long stopTiming() {
        long diffNs = 0;
        if( FlixConfiguration.sDebugEnabled ) {
            long timeNow = System.nanoTime();
            long timeNowThread = SystemClock.currentThreadTimeMillis();

            Timing timing = null;
            timing = sTimingStack.remove(sTimingStack.size() - 1);
            diffNs = timeNow - timing.startTime;
            long diffThreadMs = timeNowThread - timing.startTimeThread;
            long diffMs = (diffNs + 500000) / 1000000;
            Logx.Short.i("Timing stopped:   " + createMessageStackString(timing.message) + "" + diffMs + " ms   (" + diffNs + " ns)   Thread time: " + diffThreadMs + " ms");
        }
        return diffNs;
    }

    public static void clearTimings() {
        if( FlixConfiguration.sDebugEnabled ) {
            sTimingStack.clear();
        }
    }

    private static String createMessageStackString(String message) {
        String stackString;
        // With complete-stack logging, the message is prefixed by every open timing, outermost
        // first; e.g. open "a" and message "b" give "a:   b:   ".
        if (sLogTimingCompleteStack && !sTimingStack.isEmpty()) {
            // The shared buffer is reused for every call, so the returned string is copied out
            // with toString before the next call.
            sBuf.setLength(0);
            int size = sTimingStack.size();
            for (int i = 0; i < size; i++) {
                sBuf.append(sTimingStack.get(i).message).append(":   ");
            }
            sBuf.append(message).append(":   ");
            stackString = sBuf.toString();
        } else {
            stackString = message + ":   ";
        }
        return stackString;
    }

    protected static class Timing {

        String message;
        long startTime;
        long startTimeThread;

        public Timing(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getStartTimeThread() {
            return startTimeThread;
        }
    }

}
