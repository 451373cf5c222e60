package com.velnenor.lifelog.mapcompability.location.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamp converter that converts timestamp
 */
public class TimestampFormatter {

    private TimestampFormatter() {
    }

    /**
     * Date format for ISO8601 timestamp with zone offset.
     */
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static SimpleDateFormat getIso8601Format() {
        // A new formatter is built per call; Locale.ENGLISH keeps the digits in ASCII whatever the
        // device locale is.
        return new SimpleDateFormat(ISO8601_FORMAT, Locale.ENGLISH);
    }

    /**
     * Returns timestamp formatted to ISO8601 in the first time zone matching
     * the given raw offset, or the default time zone if none matches.
     *
     * @param timestamp Time interval since January 1, 1970
     * @param timezoneRawOffset Raw offset from GMT in milliseconds
     * @return ISO8601 string
     */
    public static synchronized String toIso8601(long timestamp, int timezoneRawOffset) {
        // The raw offset ignores daylight saving, but the chosen zone may apply it, so the printed
        // offset can differ, e.g. 3600000 may print "+0200" in summer.
        String[] timeZoneIDs = TimeZone.getAvailableIDs(timezoneRawOffset);
        String timeZoneID = (timeZoneIDs != null && timeZoneIDs.length > 0) ? timeZoneIDs[0] : null;
        TimeZone timeZone;

        if (timeZoneID != null) {
            timeZone = TimeZone.getTimeZone(timeZoneID);
        } else {
            // Reached when no zone has that raw offset; the printed offset then comes from the
            // device zone.
            timeZone = TimeZone.getDefault();
        }

        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTimeInMillis(timestamp);
        Date date = cal.getTime();
        SimpleDateFormat format = getIso8601Format();
        format.setTimeZone(timeZone);

        return format.format(date);
    }

    /**
     * <p>
     * Returns timestamp formatted to ISO8601 in the default time zone from
     * milliseconds
     * </p>
     *
     * @param timestamp number of milliseconds
     * @return ISO8601 string
     */
    public static synchronized String toIso8601(long timestamp) {
        TimeZone timezone = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(timezone);
        cal.setTimeInMillis(timestamp);
        Date date = cal.getTime();
        SimpleDateFormat format = getIso8601Format();
        // The formatter must get the same zone, or it would print in its own default zone.
        format.setTimeZone(timezone);

        return format.format(date);
    }
}
