package com.velnenor.lifelog.logger.util;

import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Formatter for ISO8601 timestamps.
 */
public class TimestampFormatter {

    /**
     * "Z" writes the offset without a colon, e.g. "+1000"; SSS keeps milliseconds.
     */
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final long MINUTE = 60000;

    private TimestampFormatter() {
        // Empty.
    }

    /**
     * A new instance per call, because SimpleDateFormat is not thread-safe; Locale.ENGLISH keeps
     * the digits unlocalized.
     */
    private static SimpleDateFormat getIso8601Format() {
        return new SimpleDateFormat(ISO8601_FORMAT, Locale.ENGLISH);
    }

    /**
     * Formats the timestamp to an ISO8601 string.
     *
     * @param time The timestamp time.
     * @param offsetMillis The timezone offset in milliseconds.
     * @return The time as an ISO8601 string.
     */
    public static synchronized String toIso8601(final long time, final int offsetMillis) {
        // Zone IDs are matched on raw offset only, so if the first match observes daylight saving
        // at time, the printed offset can differ from offsetMillis.
        final String[] ids = TimeZone.getAvailableIDs(offsetMillis);
        String id = null;
        if (ids != null && ids.length > 0) {
            id = ids[0];
        }
        final TimeZone tz;
        if (id != null) {
            tz = TimeZone.getTimeZone(id);
        } else {
            // No zone with that raw offset: the default zone is used and offsetMillis is ignored.
            tz = TimeZone.getDefault();
        }

        final Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(time);
        final Date date = cal.getTime();

        final SimpleDateFormat format = getIso8601Format();
        format.setTimeZone(tz);
        return format.format(date);
    }

    /**
     * Formats the timestamp to an ISO8601 string.
     *
     * @param time The timestamp time.
     * @return The time as an ISO8601 string.
     */
    public static synchronized String toIso8601(final long time) {
        final TimeZone tz = TimeZone.getDefault();

        final Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(time);
        final Date date = cal.getTime();

        final SimpleDateFormat format = getIso8601Format();
        format.setTimeZone(tz);
        return format.format(date);
    }

    /**
     * Rounds down a time millisecond value to it's lowest full minute.
     *
     * @param time Milliseconds that represent a certain time
     * @return The time in milliseconds rounded down to it's lowest full minute.
     */
    public static synchronized long roundDownToMinutes(final long time) {
        // Example: 1457340542854 % 60000 = 2854, giving 1457340540000. Java's % keeps the sign, so
        // negative times round toward zero, e.g. -1 becomes 0.
        return time - (time % MINUTE);
    }

    /**
     * Parses the ISO8601 time string to a timestamp.
     *
     * @param time The time as an ISO8601 string.
     * @return Pair that holds the time (first) and timezone offset (second).
     */
    public static Pair<Long, Integer> fromIso8601(final String time) {
        // Throws IllegalArgumentException on text that is not ISO 8601.
        final DateTime dateTime = DateTime.parse(time);

        final DateTimeZone zone = dateTime.getZone();
        // The offset comes from the parsed string and is in milliseconds, e.g. "+1000" gives
        // 36000000.
        return new Pair<Long, Integer>(dateTime.getMillis(), zone.getOffset(dateTime.getMillis()));
    }
}
