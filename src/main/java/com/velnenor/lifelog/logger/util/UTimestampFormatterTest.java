/*
 * Checks TimestampFormatter against one fixed instant: it formats the instant with offsets of 0,
 * +10 and -7 hours, parses the three matching ISO 8601 strings back, and rounds the instant down
 * to the minute.
 */
package com.velnenor.lifelog.logger.util;

import android.test.AndroidTestCase;
import android.util.Pair;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class UTimestampFormatterTest extends AndroidTestCase {

    /**
     * The three strings below all name this same instant, and testFromIso8601 relies on that when
     * it expects each one to parse back to it.
     */
    private static final long TIME_LONG = 1457340542854l;

    private static final String TIME_ISO8601_MINUS7 = "2016-03-07T01:49:02.854-0700";
    private static final String TIME_ISO8601_PLUS10 = "2016-03-07T18:49:02.854+1000";
    private static final String TIME_ISO8601_UTC = "2016-03-07T08:49:02.854+0000";

    public void testToIso8601() {
        // Offsets are passed in milliseconds; toIso8601 picks a zone ID with that raw offset and
        // formats in it, so the suffix reads +0000, +1000 or -0700.
        final String iso1 = TimestampFormatter.toIso8601(TIME_LONG, 0);
        assertEquals(TIME_ISO8601_UTC, iso1);

        final String iso2 = TimestampFormatter.toIso8601(TIME_LONG,
                (int) TimeUnit.HOURS.toMillis(10));
        assertEquals(TIME_ISO8601_PLUS10, iso2);

        final String iso3 = TimestampFormatter.toIso8601(TIME_LONG,
                (int) TimeUnit.HOURS.toMillis(-7));
        assertEquals(TIME_ISO8601_MINUS7, iso3);
    }

    public void testFromIso8601() {
        final Pair<Long, Integer> result1 = TimestampFormatter.fromIso8601(TIME_ISO8601_UTC);
        // The pair's first value is epoch milliseconds and the second is the zone offset in
        // milliseconds, so the offset checks convert hours with TimeUnit.
        assertEquals(TIME_LONG, result1.first.longValue());
        assertEquals(0, result1.second.intValue());

        final Pair<Long, Integer> result2 = TimestampFormatter.fromIso8601(TIME_ISO8601_PLUS10);
        assertEquals(TIME_LONG, result2.first.longValue());
        assertEquals((int) TimeUnit.HOURS.toMillis(10), result2.second.intValue());

        final Pair<Long, Integer> result3 = TimestampFormatter.fromIso8601(TIME_ISO8601_MINUS7);
        assertEquals(TIME_LONG, result3.first.longValue());
        assertEquals((int) TimeUnit.HOURS.toMillis(-7), result3.second.intValue());
    }

    public void testRoundDownToMinutes() {
        // Subtracting the remainder modulo 60000 ms clears the seconds and milliseconds but leaves
        // the minute unchanged.
        final long lower = TimestampFormatter.roundDownToMinutes(TIME_LONG);
        final Calendar result = Calendar.getInstance();
        result.setTimeInMillis(lower);
        assertEquals(49, result.get(Calendar.MINUTE));
        assertEquals(0, result.get(Calendar.SECOND));
        assertEquals(0, result.get(Calendar.MILLISECOND));
    }
}
