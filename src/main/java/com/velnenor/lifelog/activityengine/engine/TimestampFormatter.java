package com.velnenor.lifelog.activityengine.engine;

import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Conversions between epoch milliseconds and ISO 8601 strings with a numeric zone offset.
 */
public class TimestampFormatter {

    /**
     * Returns an ISO 8601 formatted string of the given UTC time (ms) in the local time zone
     *
     * @param timeInUtc the time since epoch in UTC
     *
     * @return ISO 8601 formatted string
     */
    public static String toIso8601(long timeInUtc) {
        Calendar localTime = Calendar.getInstance();
        localTime.setTimeInMillis(timeInUtc);

        // A new formatter on every call because SimpleDateFormat is not thread-safe. "Z" prints
        // the offset without a colon: epoch 0 in a UTC+1 default zone gives
        // "1970-01-01T01:00:00.000+0100".
        SimpleDateFormat iso8601Format =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", java.util.Locale.US);

        return iso8601Format.format(localTime.getTime());
    }

    /**
     * Parses an ISO 8601 formatted string into a UTC timestamp
     * @param timestamp the iso8601 compliant timestamp YYYY-MM-DDTHH:mm:ss.SSSZ
     * @return a pair containing the utc time with a time offset in milliseconds
     */
    public static Pair<Long,Integer> fromIso8601(String timestamp) {
        DateTime parse = DateTime.parse(timestamp);
        DateTimeZone zone = parse.getZone();
        // The offset is the one written in the string, so "...+02:00" yields 7200000.
        return new Pair<>(parse.getMillis(), zone.getOffset(parse.getMillis()));
    }

    /**
     * Formats the time in the first time zone having the given offset, or in the default
     * time zone if none has it
     */
    public static synchronized String toIso8601(long absoluteTimeInMs, int timeZoneOffsetInMs) {

        TimeZone timeZone;
        // IDs are matched by raw offset, ignoring daylight saving, and the first match is used.
        String[] availableIDs = TimeZone.getAvailableIDs(timeZoneOffsetInMs);
        String offsetTimeZone = availableIDs != null && availableIDs.length > 0 ? availableIDs[0] : null;
        if (offsetTimeZone != null) {
            timeZone = TimeZone.getTimeZone(offsetTimeZone);
        } else {
            timeZone = TimeZone.getDefault();
        }

        Calendar localTime = Calendar.getInstance(timeZone);
        localTime.setTimeInMillis(absoluteTimeInMs);
        Date date = localTime.getTime();

        SimpleDateFormat iso8601Format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        iso8601Format.setTimeZone(timeZone);

        return iso8601Format.format(date);
    }

    /**
     * Rounds down timestamp to nearest minute
     * @param timestamp the time in milliseconds
     * @return the timestamp without its seconds and milliseconds
     */
    public static synchronized long roundDownToMinutes(long timestamp) {
        // The remainder is below 60000, so it fits in an int. For example, 90500 becomes 60000.
        // Negative timestamps move toward zero: -1 becomes 0.
        int remainder = (int) (timestamp%(TimeUnit.MINUTES.toMillis(1)));
        return timestamp-remainder;
    }
}
