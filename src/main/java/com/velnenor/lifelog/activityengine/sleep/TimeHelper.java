/*
 * Caps a raw sleep span to a configured daily window, allowing limited overlap at each edge. The
 * window start is anchored to the occurrence of the start time nearest the sleep start, and the
 * end to the end-time occurrence nearest that anchor. The class also rounds timestamps to
 * five-minute steps.
 */
package com.velnenor.lifelog.activityengine.sleep;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class TimeHelper {

    /**
     * Used by the engine as inclusive bounds on the capped duration.
     */
    static final long MIN_SLEEP_DURATION = TimeUnit.HOURS.toMillis(2);

    static final long MAX_SLEEP_DURATION = TimeUnit.HOURS.toMillis(14);

    /**
     * Sleep starting up to this long before the window start is kept; earlier starts are clamped
     * to the window start.
     */
    private static final long START_OVERLAP = TimeUnit.HOURS.toMillis(2);

    /**
     * Sleep ending up to this long after the window end is kept; later ends are clamped to the
     * window end.
     */
    private static final long END_OVERLAP = TimeUnit.HOURS.toMillis(4);

    public static TimePeriod capStartAndEndTimes(final int startHour, final int startMinute,
                                              final int endHour, final int endMinute,
                                              final long startSleep, final long endSleep) {
        if (startSleep >= endSleep) {
            throw new IllegalArgumentException("start must be before end");
        }

        final long actualStart = findClosestTimestampAtTimeOfDay(startSleep, startHour, startMinute);
        // The end is anchored on the window start, not on endSleep, so both bounds belong to the
        // same night.
        final long actualEnd = findClosestTimestampAtTimeOfDay(actualStart, endHour, endMinute);

        final long closestPreviousDayEnd;
        // Example: for a 22:00 to 11:00 window, the nearest 11:00 to 22:00 on day D is 11:00 on D
        // (11h earlier), so it is moved to 11:00 on D+1.
        if (actualEnd > actualStart) {
            closestPreviousDayEnd = actualEnd;
        } else {
            closestPreviousDayEnd = actualEnd + TimeUnit.DAYS.toMillis(1);
        }

        TimePeriod timePeriod;

        // Spans lying wholly outside the window give (0,0), whose zero duration fails the minimum
        // check.
        if (endSleep < actualStart) {
            Logger.d(LogcatCategory.SLEEP_DETECTOR, "start and end is too early, discarding");
            timePeriod = new TimePeriod(0, 0);
        } else if (startSleep >= closestPreviousDayEnd) {
            Logger.d(LogcatCategory.SLEEP_DETECTOR, "start is too late, discarding");
            timePeriod = new TimePeriod(0, 0);
        } else if (startSleep >= actualStart && endSleep <= closestPreviousDayEnd) {
            Logger.d(LogcatCategory.SLEEP_DETECTOR, "nice times, no need to cap");
            timePeriod = new TimePeriod(startSleep, endSleep);
        } else if (startSleep <= actualStart && endSleep >= closestPreviousDayEnd) {

            // Check if start and end overlap the actual start and end sleep times
            // Drop sleep overlap if it is outside of max allowed (start overlap 2 hours and end overlap 4 hours)
            final long startTime = actualStart - startSleep <= START_OVERLAP ? startSleep : actualStart;
            final long endTime = endSleep - closestPreviousDayEnd <= END_OVERLAP ? endSleep : closestPreviousDayEnd;

            Logger.d(LogcatCategory.SLEEP_DETECTOR, "covering the span");
            timePeriod = new TimePeriod(startTime, endTime);
        } else if (startSleep < actualStart && endSleep <= closestPreviousDayEnd) {
            final long startTime = actualStart - startSleep <= START_OVERLAP ? startSleep : actualStart;
            Logger.d(LogcatCategory.SLEEP_DETECTOR, "starting early");
            timePeriod = new TimePeriod(startTime, endSleep);
        } else {
            final long endTime = endSleep - closestPreviousDayEnd <= END_OVERLAP ? endSleep : closestPreviousDayEnd;
            Logger.d(LogcatCategory.SLEEP_DETECTOR, "ending late");
            timePeriod = new TimePeriod(startSleep, endTime);
        }

        return timePeriod;
    }

    /**
     * Example: 10:07:30 becomes 10:10, 10:58 becomes 11:00, and 10:05 stays 10:05.
     */
    public static long roundTimeUpToFiveMinuteGranularity(final long time) {
        final DateTime dateTime = new DateTime(time)
                .withSecondOfMinute(0).withMillisOfSecond(0);
        // Rounding up may reach minute 60, so add the minutes to the full hour
        return dateTime.withMinuteOfHour(0).plusMinutes(
                (int) (Math.ceil((double) dateTime.getMinuteOfHour() / 5) * 5))
                .getMillis();
    }

    /**
     * Example: 10:07:30 becomes 10:05, and 10:04 becomes 10:00.
     */
    public static long roundTimeDownToFiveMinuteGranularity(final long time) {
        final DateTime dateTime = new DateTime(time)
                .withSecondOfMinute(0).withMillisOfSecond(0);
        return dateTime.withMinuteOfHour(
                (int) (Math.floor((double) dateTime.getMinuteOfHour() / 5) * 5))
                .getMillis();
    }

    /**
     * Returns whichever of yesterday's, today's or tomorrow's hour:minute in the default time zone
     * lies nearest to timestamp. A tie with yesterday keeps today, and a tie with tomorrow picks
     * tomorrow.
     */
    private static long findClosestTimestampAtTimeOfDay(final long timestamp,
                                                        final int hour,
                                                        final int minute) {
        final DateTime closest = new DateTime(timestamp).withTime(hour, minute, 0, 0);
        final long closestMillis = closest.getMillis();
        final long yesterdayDiff = closest.minusDays(1).getMillis();
        final long tomorrowDiff = closest.plusDays(1).getMillis();

        long adjustedTimestampAtTimeOfDay = closestMillis;

        if (Math.abs(timestamp - yesterdayDiff) < Math.abs(timestamp - closestMillis)) {
            adjustedTimestampAtTimeOfDay = yesterdayDiff;
        } else if (Math.abs(timestamp - closestMillis) >= Math.abs(timestamp - tomorrowDiff)) {
            adjustedTimestampAtTimeOfDay = tomorrowDiff;
        }

        return adjustedTimestampAtTimeOfDay;
    }

}
