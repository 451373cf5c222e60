package com.velnenor.lifelog.ui.graph;

import com.velnenor.lifelog.utils.TimeUtils;

public class ViewPeriod {

    public static final int DAY = 0;
    public static final int WEEK = 1;
    public static final int MONTH = 2;
    public static final int YEAR = 3;

    /**
     * Get number of items with bars based on current view period.
     * @param startTime the start of the time range, in milliseconds
     * @param endTime the end of the time range, in milliseconds
     * @param viewPeriod one of {@link #DAY}, {@link #WEEK}, {@link #MONTH} or {@link #YEAR}
     * @return the number of items, or 0 for an unknown view period
     */
    public static int getNumberOfItems(long startTime, long endTime, int viewPeriod) {
        // Counts whole periods between the aligned start and end, plus one so both ends are
        // included. Example: both times on the same day give 1; three days apart give 4.
        switch (viewPeriod) {
            case ViewPeriod.DAY:
                // 1 day in milliseconds
                float days = (TimeUtils.getStartOfDay(endTime) - TimeUtils
                        .getStartOfDay(startTime)) / 8.64E07F;
                // Rounding absorbs day lengths that differ from 24 hours: a 23-hour gap gives
                // 0.96, which rounds to 1.
                return Math.round(days) + 1;
            case ViewPeriod.WEEK:
                // 7 days in milliseconds
                float weeks = (TimeUtils.getStartOfWeek(endTime) - TimeUtils
                        .getStartOfWeek(startTime)) / 6.048E08F;
                return Math.round(weeks) + 1;
            case ViewPeriod.MONTH:
                // 30 days in milliseconds
                float months = (TimeUtils.getStartOfMonth(endTime) - TimeUtils
                        .getStartOfMonth(startTime)) / 2.592E09F;
                // Rounding absorbs month lengths: a 31-day gap gives 1.03, which rounds to 1, so 2
                // items.
                return Math.round(months) + 1;
            case ViewPeriod.YEAR:
                // 365.25 days in milliseconds
                float years = (TimeUtils.getStartOfYear(endTime) - TimeUtils
                        .getStartOfYear(startTime)) / 3.15576E10F;
                return Math.round(years) + 1;
            default:
                return 0;
        }
    }
}
