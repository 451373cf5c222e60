/*
 * An immutable, minute-precision local time that travels in intents as a Serializable and turns
 * into epoch milliseconds in the device's current time zone.
 */
package com.velnenor.lifelog.model;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A local date and time to the minute, passed between the time pickers and the graph screens in
 * intents. The month is zero-based, as in Calendar.
 */
public class DateAndTime implements Serializable {
    /**
     * Fixed, so an instance written by one build still reads back as long as the field layout
     * stays the same.
     */
    private static final long serialVersionUID = 1L;

    private final int mYear;
    private final int mMonth;
    private final int mDay;
    private final int mHourOfDay;
    private final int mMinute;

    public DateAndTime(int year, int month, int day, int hourOfDay, int minute) {
        mYear = year;
        mMonth = month;
        mDay = day;
        mHourOfDay = hourOfDay;
        mMinute = minute;
    }

    public int getHourOfDay() {
        return mHourOfDay;
    }

    public int getMinute() {
        return mMinute;
    }

    /**
     * The time in epoch milliseconds in the default time zone, seconds and milliseconds zero.
     */
    public long toMillis() {
        Calendar calendar = Calendar.getInstance();
        // Without clear, the Calendar keeps the current millisecond, which set leaves untouched,
        // so two calls for the same minute could differ.
        calendar.clear();
        // Calendar is lenient by default, so out-of-range parts roll over: month 12 of one year
        // becomes January of the next.
        calendar.set(mYear, mMonth, mDay, mHourOfDay, mMinute, 0);
        return calendar.getTimeInMillis();
    }
}
