package com.velnenor.lifelog.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

/**
 * TimeUtils provide some common time functions
 */

public class TimeUtils {

    public static final long MILLISECOND_PER_SECOND = 1000;
    public static final int SECONDS_PER_MINUTE = 60;

    public static final long MILLISECONDS_PER_MINUTE = SECONDS_PER_MINUTE * MILLISECOND_PER_SECOND;
    public static final int MINUTES_PER_HOUR = 60;

    public static final long MILLISECONDS_PER_HOUR = MINUTES_PER_HOUR * MILLISECONDS_PER_MINUTE;
    private static final int HOURS_A_DAY = 24;

    public static final long MILLISECONDS_PER_DAY = HOURS_A_DAY * MILLISECONDS_PER_HOUR;

    public static final int MINUTES_PER_DAY = HOURS_A_DAY * MINUTES_PER_HOUR;
    public static final long HOUR_IN_MILLIS = MILLISECONDS_PER_HOUR;
    public static final long DAY_IN_MILLIS = MILLISECONDS_PER_DAY;
    public static final int DAYS_OF_WEEK = 7;
    public static final long MILLISECONDS_PER_WEEK = DAYS_OF_WEEK * MILLISECONDS_PER_DAY;

    /**
     * The number of months in a year.
     */
    public static final int MONTHS_OF_YEAR = 12;
    public static final int MAX_DAYS_OF_MONTH = 31;
    public static final long MILLISECONDS_PER_AVERAGE_YEAR = 31557600000L;
    public static final long MILLISECONDS_PER_AVERAGE_MONTH = 2592000000L;

    public static final int LIFELOG_AGE_RESTRICTION = 16;

    private static final String LOG_TAG = TimeUtils.class.getName();
    private static final String CALENDAR_CACHE_TAG1 = TimeUtils.class.getSimpleName() + "1";
    private static final String CALENDAR_CACHE_TAG2 = TimeUtils.class.getSimpleName() + "2";
    private static final int[] NOON_TO_NOON_ENTRIES = {12, 18, 24, 6, 12};
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final LruCache<Integer, String> mTimeCache = new LruCache<>(4 * 64);

    static {
        for (int i = 0; i < SECONDS_PER_MINUTE; i++) {
            mTimeCache.put(i, getPaddedTwoDigitInt(i));
        }
    }
    /**
     * Formatters to deal with conversions of {@link java.util.Date} to/from timestamp strings
     * always in US locale for server timestamps.
     */
    private static final ThreadLocal<SimpleDateFormat> FORMATTER_LOCALE_US =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT, Locale.US);
                }

                @Override
                public SimpleDateFormat get() {
                    // SimpleDateFormat keeps the zone it had when created, so each get() copies
                    // the current default zone into this thread's formatter. Without this,
                    // timestamps would keep using an old zone after the device zone changes.
                    SimpleDateFormat formatter = super.get();
                    TimeZone current = formatter.getTimeZone();
                    final TimeZone now = TimeZone.getDefault();
                    if (current == null || !now.equals(current)) {
                        formatter.setTimeZone(now);
                    }
                    return formatter;
                }
            };

    /**
     * Formatters to deal with conversions of {@link java.util.Date} to/from timestamp strings
     * with the current default locale.
     * Should be in use wherever device time is concerned, e.g. for UI display.
     */
    private static final ThreadLocal<SimpleDateFormat> FORMATTER_LOCALE_DEFAULT =
            new ThreadLocal<SimpleDateFormat>() {

                private final ThreadLocal<Locale> mCurrentLocale = new ThreadLocal<Locale>() {
                    @Override
                    protected Locale initialValue() {
                        return Locale.getDefault();
                    }
                };

                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT, Locale.getDefault());
                }

                // Reuses this thread's formatter only while the default locale equals the locale
                // recorded for this thread. Otherwise it builds a formatter for the new locale,
                // with the current default zone, and stores it for this thread.
                @Override
                public SimpleDateFormat get() {
                    SimpleDateFormat sdf;
                    Locale current = Locale.getDefault();

                    if (current.equals(mCurrentLocale.get())) {
                        sdf = super.get();
                        TimeZone timeZone = sdf.getTimeZone();
                        final TimeZone now = TimeZone.getDefault();
                        if (timeZone == null || !now.equals(timeZone)) {
                            sdf.setTimeZone(now);
                        }
                    } else {
                        sdf = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT, Locale.getDefault());
                        set(sdf);
                    }
                    return sdf;
                }
            };


    /**
     * Parses the given time string into in milliseconds. Returns 0 for epoch time if conversion
     * fails. Accepts format as output in parseToServerTime method.
     *
     * @param time the time to parse according to server standard
     * @return the epoch time in milliseconds, or 0 if not parsable
     */
    public static long parseTimestring(final String time) {
        long timestamp = 0;
        if (time != null) {
            try {
                // The pattern letter Z accepts numeric offsets such as "+0000" but not a literal
                // "Z". For example, "2015-03-01T10:00:00.000Z" is parsed as
                // "2015-03-01T10:00:00.000+0000".
                String timeZ = time.replace("Z", "+0000");
                // A ParseException is logged and leaves the result at 0. A null input also returns
                // 0, so callers cannot tell epoch 0 from a failure.
                timestamp = FORMATTER_LOCALE_DEFAULT.get().parse(timeZ).getTime();
            } catch (ParseException e) {
                Log.e(LOG_TAG, "Failed to parse date : " + e.getMessage());
            }
        }
        return timestamp;
    }

    /**
     * Uses US locale for server timestamp conformation.
     *
     * @param time milliseconds since epoch
     * @return a String presentation in server format, in the default time zone
     */
    public static String parseToServerTime(final long time) {
        // The result is formatted in the default time zone with a numeric offset, e.g.
        // "2015-03-01T11:00:00.000+0100".
        Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        return FORMATTER_LOCALE_US.get().format(cal.getTime());
    }

    /**
     * Sets the calendar time to the start of the day.
     *
     * @param time milliseconds since epoch
     * @return the start of the day as milliseconds since epoch
     */
    public static long getStartOfDay(final long time) {
        Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        return setStartOfDay(cal).getTimeInMillis();
    }

    /**
     * Sets the calendar to the start of the day.
     *
     * @param calendar the calendar to use
     * @return the same calendar set to the start of its day
     */
    public static Calendar setStartOfDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Sets the calendar time to the end of the day.
     *
     * @param time the time to extract the end of day time
     * @return the end of day time
     */
    public static long getEndOfDay(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        return setEndOfDay(calendar).getTimeInMillis();
    }

    public static long getEndOfYesterday() {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1,
                System.currentTimeMillis());
        calendar.add(Calendar.DATE, -1);
        return setEndOfDay(calendar).getTimeInMillis();
    }

    /**
     * Sets the calendar to the end of the week.
     *
     * @param time the time to use for end of week
     * @return the end of week time
     */
    public static long getEndOfWeek(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        // Moves back to the locale's first weekday, then forward six days. With Monday first, a
        // Wednesday becomes Monday and then Sunday.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.add(Calendar.DATE, DAYS_OF_WEEK - 1);
        return setEndOfDay(calendar).getTimeInMillis();
    }

    /**
     * Sets the calendar to the end of the month.
     *
     * @param time the time to use for end of month
     * @return the end of month time
     */
    public static long getEndOfMonth(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        // Uses the actual month length, so February 2016 ends on the 29th.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return setEndOfDay(calendar).getTimeInMillis();
    }

    /**
     * Sets the calendar to the end of the year.
     *
     * @param time the time to use for end of year
     * @return the end of year time
     */
    public static long getEndOfYear(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        // Uses the actual year length, 365 or 366 days.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
        return setEndOfDay(calendar).getTimeInMillis();
    }

    /**
     * Sets the calendar to the end of the day.
     *
     * @param calendar the calendar to use
     * @return the same calendar set to the end of its day
     */
    public static Calendar setEndOfDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }

    /**
     * Creates a pair of longs to describe the start and end time of the given date.
     *
     * @param time the time to use for start and end of day
     * @return a pair of longs. First long is the start of the day. Second long is the end of
     * the day
     */
    public static Pair<Long, Long> getStartEndOfDay(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        // The start must be read before setEndOfDay changes the same calendar. In the other order
        // both values would be the end of the day.
        long startOfDay = setStartOfDay(calendar).getTimeInMillis();
        long endOfDay = setEndOfDay(calendar).getTimeInMillis();
        return new Pair<>(startOfDay, endOfDay);
    }

    /**
     * Sets the time to the start of the week for the current locale. Starts with setting the hour,
     * minute, second and milliseconds to zero.
     *
     * @param timestamp the time to use for start of the week
     * @return the start of week time
     */
    public static long getStartOfWeek(final long timestamp) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, timestamp);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return setStartOfDay(calendar).getTimeInMillis();
    }

    /**
     * Sets the time to the start of the month
     *
     * @param timestamp to use for the start of the month
     * @return the start of the month
     */
    public static long getStartOfMonth(final long timestamp) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, timestamp);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return setStartOfDay(calendar).getTimeInMillis();
    }

    /**
     * Sets the time to the start of the year
     *
     * @param timestamp to use for the start of the year
     * @return the start of the year
     */
    public static long getStartOfYear(final long timestamp) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, timestamp);
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return setStartOfDay(calendar).getTimeInMillis();
    }

    /**
     * Sets the time to the next day
     *
     * @param time to use as start of day
     * @return the start of the next day
     */
    public static long getStartOfNextDay(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        // Adding to DAY_OF_YEAR carries into the next year, so 31 December becomes 1 January.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return setStartOfDay(calendar).getTimeInMillis();
    }

    /**
     * Sets the time to the next month
     *
     * @param time to use as base for the next month
     * @return the start of the next month
     */
    public static long getStartOfNextMonth(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        calendar.setTimeInMillis(time);
        // The month is added before the day is set to 1. Adding a month to 31 January clamps to
        // the end of February, and the next line then moves it to the 1st.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return setStartOfDay(calendar).getTimeInMillis();
    }

    /**
     * Returns the date from a time string in server format.
     *
     * @param timestring the string to get date from
     * @return date string in "yyyy-MM-dd"
     */
    public static String getDate(final String timestring) {
        // Expects at least 10 characters; shorter input throws StringIndexOutOfBoundsException.
        // "2015-03-01T10:00:00.000+0100" gives "2015-03-01".
        return timestring.substring(0, "yyyy-MM-dd".length());
    }

    /**
     * Returns the date from a Date in server format.
     *
     * @param cal the Calendar to get date from
     * @return date string in "yyyy-MM-dd"
     */
    public static String getDate(final Calendar cal) {
        // Formats in the default zone, so the date is the local calendar date.
        return getDate(FORMATTER_LOCALE_US.get().format(cal.getTime()));
    }

    /**
     * The date of the Calendar as "yyyy-MM-dd", its digits written in the given locale.
     */
    public static String getDate(final Calendar cal, final Locale locale) {
        return new SimpleDateFormat("yyyy-MM-dd", locale).format(cal.getTime());
    }

    /**
     * Returns the time from a time string in (local) server format (HH:mm).
     *
     * @param timeString the string to get time from
     * @return time string in "HH:mm"
     */
    public static String getTime(final String timeString) {
        // Takes characters 11 to 15, so "2015-03-01T10:05:00.000+0100" gives "10:05". Input
        // shorter than 16 characters throws.
        return timeString.substring("yyyy-MM-ddT".length()
                , "yyyy-MM-ddTHH:mm".length());
    }

    public static String getTime(final long time) {
        Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        // The timestamp pattern always gives a 24-hour "HH:mm", whatever the locale's clock
        // setting.
        return getTime(FORMATTER_LOCALE_DEFAULT.get().format(cal.getTime()));
    }

    /**
     * Appends from and to time for a span in local time format (like 07:00 - 15:00)
     *
     * @param from the start of the span in milliseconds since epoch.
     * @param to   the end of the span in milliseconds since epoch.
     * @return the formatted span (will not validate the time is indeed a span in the
     * correct order).
     */
    public static String getTimeSpan(final long from, final long to) {
        String fromSpan = getTime(from);
        String toSpan = getTime(to);
        // In right-to-left layouts the parts are swapped so the start still reads first.
        return TextDirectionalityUtils.isRTL() ? (toSpan + " - " + fromSpan)
                : (fromSpan + " - " + toSpan);
    }

    /**
     * Will find the current hour (of day) in a calendar and return it as a zero-filled String
     *
     * @param cal  the calendar to alter and get parameters from
     * @param time to extract hours from
     * @return the current hour with leading zeros
     */
    public static String getHourWithLeadingZero(final Calendar cal, final long time) {
        // Changes the time of the calendar that is passed in.
        cal.setTimeInMillis(time);
        return getZeroPaddedInt(cal.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Will find the current date (of month) in a calendar and return it as string
     *
     * @param cal  the calendar to alter and get parameters from
     * @param time unix time stamp to get date from
     * @return the current date as string
     */
    public static String getDateOfMonth(final Calendar cal, final long time) {
        cal.setTimeInMillis(time);
        // "%d" with the default locale may use that locale's digits.
        return String.format(Locale.getDefault(), "%d", cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Will find the current date (of month) in a calendar and return it as a zero-filled String
     *
     * @param cal  the calendar to alter and get parameters from
     * @param time to extract date of month from
     * @return the current date with leading zeros
     */
    public static String getDateOfMonthWithLeadingZero(final Calendar cal, final long time) {
        cal.setTimeInMillis(time);
        return getZeroPaddedInt(cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Will find the month in a calendar and return it formatted with the month format resource
     *
     * @param timestamp the timestamp to use when getting month
     * @return the formatted month
     */
    public static String getMonth(final Resources res, final Calendar cal, long timestamp) {
        String skeleton = res.getString(R.string.month_format);
        cal.setTimeInMillis(timestamp);
        return DateFormat.format(skeleton, cal).toString();
    }

    public static String getDisplayDate(final long time) {
        return getDisplayDate(time, java.text.DateFormat.LONG);
    }

    public static String getMonthAndYear(final long time) {
        Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        java.text.DateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        return formatter.format(cal.getTime());
    }

    public static String getDisplayDate(final long time, final int format) {
        Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        java.text.DateFormat formatter =
                SimpleDateFormat.getDateInstance(format, Locale.getDefault());
        return formatter.format(cal.getTime());
    }

    public static String getDisplayDate(final long time, final int count, final Locale locale) {
        Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        java.text.DateFormat formatter =
                SimpleDateFormat.getDateInstance(count, locale);
        return formatter.format(cal.getTime());
    }

    public static String getDisplayDateLocalized(final LocalDate time, final int format) {
        return getDisplayDate(time.toDate().getTime(), format);
    }

    public static String getDisplayDateFromTo(final long timeFrom, final long timeTo) {
        Calendar calFrom = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, timeFrom);
        Calendar calTo = CalendarCache.getCalendar(CALENDAR_CACHE_TAG2, timeTo);
        java.text.DateFormat formatter =
                SimpleDateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
        String fromDateString = formatter.format(calFrom.getTime());
        String toDateString = formatter.format(calTo.getTime());
        // When both ends format to the same day, only one date is shown, not a range.
        if (fromDateString != null && !fromDateString.equals(toDateString)) {
            fromDateString += " - " + toDateString;
        }
        return fromDateString;
    }

    public static String getMediumDisplayDateWithYear(final long time) {
        Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        java.text.DateFormat formatter =
                SimpleDateFormat.getDateInstance(java.text.DateFormat.MEDIUM,
                        Locale.getDefault());
        String mediumDateString = formatter.format(cal.getTime());

        // The short weekday name comes before the medium date, e.g. "Wed" and then the date.
        String weekdayString = cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.getDefault());

        return weekdayString + " " + mediumDateString;
    }

    public static String getDisplayDateAndTime(final long time) {
        Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        java.text.DateFormat formatter =
                SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.LONG,
                        java.text.DateFormat.SHORT,
                        Locale.getDefault());
        return formatter.format(cal.getTime());
    }

    /**
     * The fixed English locale makes this output the same on every device.
     */
    public static String getDisplayDateAndTimeFromTo(final long timeFrom, final long timeTo) {
        Calendar calFrom = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, timeFrom);
        Calendar calTo = CalendarCache.getCalendar(CALENDAR_CACHE_TAG2, timeTo);
        java.text.DateFormat formatter =
                SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.LONG,
                        java.text.DateFormat.SHORT,
                        Locale.ENGLISH);
        String fromDateString = formatter.format(calFrom.getTime());
        String toDateString = formatter.format(calTo.getTime());
        return fromDateString + " - " + toDateString;
    }

    public static String getDisplayWeek(final long time) {
        return getDisplayWeek(time, java.text.DateFormat.LONG);
    }

    /**
     * Uses the locale's first weekday and six days later. The formatter takes the default locale.
     */
    public static String getDisplayWeek(final long time, final int count) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        StringBuilder builder = new StringBuilder(java.text.DateFormat
                .getDateInstance(count).format(calendar.getTime()));
        builder.append(" - ");
        calendar.add(Calendar.DATE, DAYS_OF_WEEK - 1);
        builder.append(java.text.DateFormat.getDateInstance(count).format(calendar.getTime()));
        return builder.toString();
    }

    /**
     * Get formatted month and year string for display
     *
     * @param time timestamp to use month and year of
     * @return the formatted month and year string
     */
    public static String getDisplayMonth(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        // Lets the locale reorder month and year, and add any separators it needs.
        String dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM yyyy");
        return DateFormat.format(dateFormat, calendar).toString();
    }

    /**
     * Get formatted year string for display
     *
     * @param time timestamp to use year of
     * @return the formatted year string
     */
    public static String getDisplayYear(final long time) {
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, time);
        return String.format(Locale.getDefault(), "%d", calendar.get(Calendar.YEAR));
    }

    /**
     * Returns a zero-filled 2-digit String representation of the input integer.
     *
     * @param integer the integer to pad
     * @return the 2-digit String representation of {@code integer}
     */
    public static String getZeroPaddedInt(final int integer) {
        String cachedValue = mTimeCache.get(integer);
        if (cachedValue == null) {
            cachedValue = getPaddedTwoDigitInt(integer);
            mTimeCache.put(integer, cachedValue);
        }
        return cachedValue;
    }

    /**
     * Pads an integer with zeros
     *
     * @param integer the integer to pad
     * @return a String with minimum 2 digits
     */
    private static String getPaddedTwoDigitInt(final int integer) {
        // Pads to at least two digits: 5 gives "05", 123 gives "123".
        return String.format(Locale.getDefault(), "%02d", integer);
    }

    public static String convertMinutesToMinutesAndHours(final int minutes) {
        int aMinute;
        int aHour;
        // Values up to 59 give the same result in either branch. 135 gives "02:15".
        if (minutes > 59) {
            aMinute = minutes % MINUTES_PER_HOUR;
            aHour = minutes / MINUTES_PER_HOUR;
        } else {
            aHour = 0;
            aMinute = minutes;
        }

        String minuteString = getZeroPaddedInt(aMinute);
        String hourString = getZeroPaddedInt(aHour);

        return hourString + ":" + minuteString;
    }

    public static String convertMinutesToMinutesAndSeconds(final float minutes) {
        int aMinute = (int) minutes;
        // The fraction of a minute becomes seconds: 1.5 gives "01:30". Rounding can reach 60, e.g.
        // 2.995 gives 60 seconds, which is carried over to "03:00".
        int aSecond = Math.round((minutes % 1) * SECONDS_PER_MINUTE);
        if (aSecond == SECONDS_PER_MINUTE) {
            aSecond = 0;
            aMinute += 1;
        }
        return getZeroPaddedInt(aMinute) + ":" + getZeroPaddedInt(aSecond);
    }

    public static String convertSecondsToMinutesAndSeconds(final int seconds) {

        // 125 seconds gives "02:05". Minutes are not capped, so 6000 seconds gives "100:00".
        int minutes = seconds / SECONDS_PER_MINUTE;
        int extraSeconds = seconds % SECONDS_PER_MINUTE;

        String minutesStr = String.valueOf(minutes);
        if (minutes < 10) {
            minutesStr = "0" + minutes;
        }

        String extraSecondsStr = String.valueOf(extraSeconds);
        if (extraSeconds < 10) {
            extraSecondsStr = "0" + extraSeconds;
        }

        return minutesStr + ":" + extraSecondsStr;
    }

    public static String getTimeFormattedStringWithUnit(final Context context, final float minutes) {

        String time = TimeUtils.getTimeFormattedString(minutes);
        // The unit uses the unrounded minutes with the same 60-minute threshold as the formatting,
        // so the unit and the format agree.
        String unit = getTimeUnit(context, minutes);

        return time + " " + unit;
    }


    /**
     * Whole minutes formatted as {@link #getTimeFormattedString(float)} does.
     */
    public static String getTimeFormattedString(final Context context, final int minutes) {
        return getTimeFormattedString((float) minutes);
    }

    public static String getTimeFormattedString(final float minutes) {

        StringBuilder duration = new StringBuilder();
        // From 60 minutes up, the value is shown as "HH:mm" after rounding: 90.4 gives "01:30".
        // Between 0.99999 and 60 it is a rounded whole number, so 59.6 gives "60". Exactly 0 gives
        // "0". Anything else, including values just above zero and negatives, gives "< 1".
        if (minutes >= MINUTES_PER_HOUR) {
            duration.append(convertMinutesToMinutesAndHours(Math.round(minutes)));
        } else if (minutes >= 0.99999) {
            duration.append(String.format(Locale.getDefault(), "%d", Math.round(minutes)));
        } else if (minutes == 0) {
            duration.append(String.format(Locale.getDefault(), "%d", 0));
        } else {
            duration.append("< ").append(String.format(Locale.getDefault(), "%d", 1));
        }

        return duration.toString();
    }


    public static String getMillisecondsFormattedStringWithUnit(final Context context
            , final long milliseconds) {

        // Float division keeps fractions: 90000 ms gives 1.5 minutes.
        float minutes = (float) milliseconds / MILLISECONDS_PER_MINUTE;
        return TimeUtils.getTimeFormattedStringWithUnit(context, minutes);
    }

    /**
     * Will take milliseconds as input argument and use it to get hours and minutes together
     * with the unit 'h'.
     *
     * @param context  the context to use to resolve unit
     * @param duration the duration in milliseconds to use
     * @return the time formatted string (hours and minutes [+ h for hour]
     */
    public static String getMillisecondsFormattedStringWithShortHour(Context context,
                                                                     final long duration) {
        String time;

        // Zero and negative durations are shown as "00:00".
        if (duration > 0) {
            time = convertMinutesToMinutesAndHours(
                    Math.round((float) duration / MILLISECONDS_PER_MINUTE));
        } else {
            time = convertMinutesToMinutesAndHours(0);
        }
        String unit = context.getString(R.string.hour_short);

        return time + " " + unit;

    }

    public static String[] getNoonToNoonHourLabels() {
        long currentTime = System.currentTimeMillis();
        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1, currentTime);
        // NOON_TO_NOON_ENTRIES runs from noon to the next noon in six-hour steps. Setting hour 24
        // rolls over to 00 of the next day, so the labels read "12", "18", "00", "06", "12".
        String[] entries = new String[NOON_TO_NOON_ENTRIES.length];
        SimpleDateFormat hourFormatter = new SimpleDateFormat("HH", Locale.getDefault());
        for (int i = 0; i < NOON_TO_NOON_ENTRIES.length; i++) {
            calendar.set(Calendar.HOUR_OF_DAY, NOON_TO_NOON_ENTRIES[i]);
            entries[i] = hourFormatter.format(calendar.getTimeInMillis());
        }
        return entries;
    }

    /**
     * Return if the time has hours or minutes as base of time unit
     *
     * @param context context to use when get unit
     * @param average the minutes (average) to use for getting time unit
     * @return 'hours' if the average count is at least {@link #MINUTES_PER_HOUR} and 'minutes'
     * otherwise
     */
    public static String getTimeUnit(final Context context, final float average) {
        String unit;

        if (average >= MINUTES_PER_HOUR) {
            unit = context.getResources().getString(R.string.hours_count_txt);
        } else {
            unit = context.getResources().getString(R.string.minutes_count_txt);
        }

        return unit;
    }


    /**
     * Whether the calendar's date is today's date (in the calendar's zone).
     */
    public static boolean isToday(final Calendar time) {
        Calendar now = Calendar.getInstance(time.getTimeZone());
        return isSameDay(now, time);
    }

    /**
     * Whether the time falls on the user's birthday (same month and day of month), where the user
     * has given a birthday.
     */
    public static boolean isBirthday(final Context context, final long time) {
        User user = User.getUser(context);
        if (!user.hasValidBirthday()) {
            return false;
        }
        LocalDate birthday = user.getBirthday();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.get(Calendar.MONTH) + 1 == birthday.getMonthOfYear()
                && cal.get(Calendar.DAY_OF_MONTH) == birthday.getDayOfMonth();
    }

    /**
     * The day and month of the time in the user's long date form without the year, e.g.
     * "March 14".
     */
    public static String getDayLongNoYearDisplayDate(final Context context, final long time) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    /**
     * Sunrise and sunset on the day of the given time at the given place, as fractional hours of
     * the local day in the device's time zone (6.75 is 6:45); -1 for one that does not happen that
     * day (polar day or night). Uses the almanac sunrise algorithm with the official zenith of
     * 90 degrees 50 minutes.
     */
    public static Pair<Double, Double> getSunriseSunsetTimes(final long time, final double longitude,
            final double latitude) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        double offsetHours = cal.getTimeZone().getOffset(time) / (double) MILLISECONDS_PER_HOUR;
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        return new Pair<>(getSunEventHour(dayOfYear, longitude, latitude, true, offsetHours),
                getSunEventHour(dayOfYear, longitude, latitude, false, offsetHours));
    }

    private static double getSunEventHour(int dayOfYear, double longitude, double latitude,
            boolean rising, double offsetHours) {
        final double zenith = 90.833;
        double lngHour = longitude / 15.0;
        double t = dayOfYear + ((rising ? 6.0 : 18.0) - lngHour) / 24.0;
        double meanAnomaly = 0.9856 * t - 3.289;
        double trueLongitude = normalise(meanAnomaly + 1.916 * Math.sin(Math.toRadians(meanAnomaly))
                + 0.020 * Math.sin(Math.toRadians(2 * meanAnomaly)) + 282.634, 360.0);
        double rightAscension = normalise(Math.toDegrees(Math.atan(0.91764
                * Math.tan(Math.toRadians(trueLongitude)))), 360.0);
        // Right ascension in the same quadrant as the true longitude, in hours.
        rightAscension += Math.floor(trueLongitude / 90.0) * 90.0
                - Math.floor(rightAscension / 90.0) * 90.0;
        rightAscension /= 15.0;
        double sinDec = 0.39782 * Math.sin(Math.toRadians(trueLongitude));
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (Math.cos(Math.toRadians(zenith)) - sinDec * Math.sin(Math.toRadians(latitude)))
                / (cosDec * Math.cos(Math.toRadians(latitude)));
        if (cosH > 1 || cosH < -1) {
            return -1.0;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosH));
        if (rising) {
            hourAngle = 360.0 - hourAngle;
        }
        hourAngle /= 15.0;
        double localMeanTime = hourAngle + rightAscension - 0.06571 * t - 6.622;
        return normalise(localMeanTime - lngHour + offsetHours, 24.0);
    }

    private static double normalise(double value, double range) {
        double result = value % range;
        return result < 0 ? result + range : result;
    }

    public static boolean isSameDay(final Calendar comparedTime, final Calendar targetTime) {
        boolean sameDate = false;

        // A null argument throws instead of returning false.
        if (comparedTime == null || targetTime == null) {
            throw new IllegalArgumentException("Null argument not allowed");
        }

        // Each calendar's fields are read in its own zone. Calendars in different zones can match
        // on fields while pointing at different instants.
        if (comparedTime.get(Calendar.YEAR) == targetTime.get(Calendar.YEAR)) {
            if (comparedTime.get(Calendar.DAY_OF_YEAR) == targetTime.get(Calendar.DAY_OF_YEAR)) {
                sameDate = true;
            }
        }

        return sameDate;
    }

    public static long removeMillis(final long time) {
        // Integer division truncates toward zero: 1500 gives 1000, and -1500 gives -1000.
        return (time / MILLISECOND_PER_SECOND) * MILLISECOND_PER_SECOND;
    }

    /**
     * Compare now with a time period (i.e. work hours) and see if the current hour of day is in
     * range of start hour and end hour (inclusively). Start hour must be at least 0, end hour at
     * most 24 and start hour must be lower than end hour.
     *
     * @param startHour the lower boundary to use if passed
     * @param endHour   the end hour to end comparison with
     * @return true if hours match, otherwise false
     */
    public static boolean isPeriodWithInHoursOfDay(int startHour, int endHour) {
        // Both bounds are inclusive. Since HOUR_OF_DAY is 0 to 23, a range of 9 to 17 is true from
        // 9:00 through 17:59, and an end hour of 24 behaves like 23.
        if ((startHour < 0 || endHour > HOURS_A_DAY)) {
            throw new IllegalArgumentException("Time period is not within 0 < = hour < = 24 : "
                    + startHour
                    + " < = hour < = "
                    + endHour);
        } else if ((startHour >= endHour)) {
            throw new IllegalArgumentException("Time period is impossible");
        }

        Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1);
        int nowInHours = calendar.get(Calendar.HOUR_OF_DAY);

        return nowInHours >= startHour && nowInHours <= endHour;
    }

    /**
     * Get a calendar for a formatted server birthday, i.e. 1970-12-23.
     * Currently only yyyy-MM-dd is supported
     *
     * @param birthdayFormatted the birthday string in format y-m-d to use
     * @return the birthday as a calendar or null if not parseable
     */
    public static Calendar getTimeFromBirthdayString(String birthdayFormatted) {

        Calendar calendar = null;

        if (!TextUtils.isEmpty(birthdayFormatted)) {
            String[] splittedBirthday = birthdayFormatted.split("-");
            // Expected are year, month, day in that order, i.e. 1970-05-22 .
            if (splittedBirthday.length == 3) {
                try {
                    int y = Integer.parseInt(splittedBirthday[0]);
                    int m = Integer.parseInt(splittedBirthday[1]);
                    int d = Integer.parseInt(splittedBirthday[2]);

                    // check month and day values etc
                    if (y > 1800 && m >= 1 && m <= MONTHS_OF_YEAR && d >= 1 && d <= MAX_DAYS_OF_MONTH) {
                        // we use 12 at noon for timezone problems
                        calendar = Calendar.getInstance();
                        // Calendar months start at 0, hence m - 1. The time is set to noon, but
                        // the milliseconds keep the value from getInstance().
                        calendar.set(y, m - 1, d, 12, 0, 0);
                    }
                } catch (NumberFormatException e) {
                    // invalid values, just return null
                }
            }
        }
        return calendar;
    }

    public static String formatTimeZoneOffset(long timeZoneOffset) {
        // Both parts are made positive, and the sign is taken from the raw offset. So -19800000
        // gives "-05:30", and -1800000 gives "-00:30" even though the hour part is 0.
        final long hours = Math.abs(timeZoneOffset / TimeUnit.HOURS.toMillis(1));
        final long minutes = Math.abs(
                (timeZoneOffset / TimeUnit.MINUTES.toMillis(1)) % TimeUnit.HOURS.toMinutes(1));
        String time = String.format(Locale.US, "%02d:%02d", hours, minutes);
        // Always include sign operator + for positive offset, because we care about the base and
        // the offset, i.e. +01:00
        return (timeZoneOffset >= 0 ? "+" : "-") + time;
    }

    /**
     * Return the timestamp as a pretty date
     *
     * @param time               the milliseconds for which timestamp to look at, the date is
     *                           extracted from this timestamp
     * @param applicationContext the context to use to get strings to pretty print
     * @return a String containing "Today", "Yesterday", "Tomorrow" or a date on format yyyy-MM-dd.
     */
    public static String getDetailsDisplayDate(final long time,
                                               final Context applicationContext) {

        Calendar today = CalendarCache.getCalendar(CALENDAR_CACHE_TAG1);
        TimeUtils.setStartOfDay(today);

        Calendar otherDate = CalendarCache.getCalendar(CALENDAR_CACHE_TAG2, time);
        TimeUtils.setStartOfDay(otherDate);

        // Days are stepped on the calendar instead of dividing by 24 hours, so days with a
        // daylight-saving shift still count as one day. An earlier date that is no longer before
        // today after one added day was yesterday.
        if (otherDate.before(today)) {
            otherDate.add(Calendar.DAY_OF_YEAR, 1);
            if (!otherDate.before(today)) {
                return applicationContext.getResources().getText(R.string.yesterday_atitle)
                        .toString();
            }
        } else if (otherDate.after(today)) {
            // This mirrors the earlier case: a later date that is no longer after today after one
            // day is taken away was tomorrow.
            otherDate.add(Calendar.DAY_OF_YEAR, -1);
            if (!otherDate.after(today)) {
                return applicationContext.getResources().getText(R.string.tomorrow_title)
                        .toString();
            }
        } else {
            return applicationContext.getResources().getText(R.string.today_title).toString();
        }

        // this will be our date-string for all other dates
        return TimeUtils.getDate(CalendarCache.getCalendar(CALENDAR_CACHE_TAG2, time));
    }

    /**
     * Gets the first time (eg. date) that an event is possible to edit (today - 30d).
     *
     * @return the milliseconds since epoch.
     */
    public static long getFirstTimeForEditing() {
        // Thirty days of fixed 24-hour length back from now, not calendar days.
        long millis = TimeUnit.DAYS.toMillis(30);
        return System.currentTimeMillis() - millis;
    }

    public static long getStartOfNextMinute(long now) {
        // Always moves forward to the next whole minute. A time exactly on a minute moves a full
        // minute: 60000 gives 120000, and so does 61000.
        return (TimeUnit.MINUTES.toMillis(1) + now) / TimeUnit.MINUTES.toMillis(1) *
                TimeUnit.MINUTES.toMillis(1);
    }

    /**
     * Is age older than something
     *
     * @param age   The age to compare with
     * @param birth The birth
     * @return true if the age is older than/compared to the age, otherwise false
     */
    public static boolean isOlderThan(int age, LocalDate birth) {
        // Someone born exactly age years before today counts as old enough, because the comparison
        // includes equality.
        LocalDate limit = new LocalDate().minusYears(age);
        limit.toDateTimeAtStartOfDay();
        return birth.compareTo(limit) <= 0;
    }

}
