/*
 * Static helpers that format epoch milliseconds as ISO 8601 or a compact digit string, and cut
 * times down to whole seconds or minutes. Each call builds a new SimpleDateFormat, which is not
 * thread-safe, and every method is synchronized on the class.
 */
package com.velnenor.lifelog.logger.location.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampFormatter {
    private static final long SECOND = 1000;
    private static final long MINUTE = SECOND * 60;
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmssSSS";

    private TimestampFormatter() {
        // Disable construction
    }

    private static SimpleDateFormat getIso8601Format() {
        return new SimpleDateFormat(ISO8601_FORMAT, Locale.ENGLISH);
    }

    private static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
    }

    /**
     * Converts a time from timezone offset into iso8601 format.
     */
    public static synchronized String toIso8601(long timeInMillis, int rawOffset) {
        // rawOffset is in milliseconds, e.g. 3600000 for UTC+1; the first zone ID with that raw
        // offset is used, and if that zone keeps daylight time the printed offset can include it.
        String[] timeZones = TimeZone.getAvailableIDs(rawOffset);

        String availableId = null;
        if (timeZones != null && timeZones.length > 0) {
            availableId = timeZones[0];
        }

        TimeZone timeZone = null;
        if (availableId != null) {
            timeZone = TimeZone.getTimeZone(availableId);
        } else {
            // An offset that matches no zone ID falls back to the device default zone.
            timeZone = TimeZone.getDefault();
        }

        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTimeInMillis(timeInMillis);
        Date date = cal.getTime();
        SimpleDateFormat formater = getIso8601Format();
        // The Calendar step yields the same instant; only the formatter's zone changes the printed
        // fields and offset.
        formater.setTimeZone(timeZone);
        return formater.format(date);
    }

    /**
     * Converts a time from timezone default into iso8601 format.
     */
    public static synchronized String toIso8601(long timeInMillis) {
        TimeZone timeZone = TimeZone.getDefault();

        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTimeInMillis(timeInMillis);
        Date date = cal.getTime();
        SimpleDateFormat formater = getIso8601Format();
        formater.setTimeZone(timeZone);
        return formater.format(date);
    }

    public static synchronized String toDateTime(long dateInMillis) {
        // Uses the default zone and prints 17 digits, year to milliseconds, with no offset.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateInMillis);
        Date date = cal.getTime();
        SimpleDateFormat formatter = getDateTimeFormat();
        return formatter.format(date);
    }

    public static synchronized long roundDownToSeconds(long millis) {
        // The remainder keeps the sign of millis, so negative input rounds toward zero: 12345
        // gives 12000, and -1500 gives -1000.
        int leftover = (int) (millis % SECOND);
        return (millis - leftover);
    }

    public static synchronized long roundDownToMinutes(long millis) {
        int leftover = (int) (millis % MINUTE);
        return (millis - leftover);
    }
}
