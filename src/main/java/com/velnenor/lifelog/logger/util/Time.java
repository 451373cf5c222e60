package com.velnenor.lifelog.logger.util;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Contains utility methods for handling timestamps.
 */
public class Time {
    /**
     * Parse a string representation of a timestamp.
     *
     * @param timeString The timestamp string representation.
     * @return The corresponding timestamp, in milliseconds.
     */
    public static long parseTimestring(String timeString) {
        // Stays 0 when the string cannot be parsed, so callers get the epoch rather than an
        // exception.
        long time = 0;
        try {
            // Replace Z with +0000
            String date = timeString.replace("Z", "+0000");
            // The Z pattern letter expects an offset such as +0000, not a literal Z, which is why
            // the replace above must come first.
            Date d = SIMPLE_DATE_FORMAT.parse(date);
            time = d.getTime();
        } catch (ParseException e) {
            Logger.d(LogcatCategory.DEFAULT, "Session#parseTimestring, Failed to parse timeString");
        }
        return time;
    }

    /** The format specification. */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

}
