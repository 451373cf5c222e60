/*
 * Chooses a seasonal theme from the current wall-clock time. getTheme builds a new WinterTheme
 * when the time falls inside the winter window, and a DefaultTheme otherwise. The window is fixed
 * once, in WinterTheme's static initializer, using the year read from the calendar that
 * CalendarCache returns. It runs from midnight on December 24 to the last millisecond of December
 * 25 of that year, in that calendar's time zone. DefaultTheme passes resource ids through
 * unchanged and reports no weather. WinterTheme swaps a fixed set of scene drawables for winter
 * versions and reports snow.
 */
package com.velnenor.lifelog.ui.season;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.CalendarCache;

import java.util.Calendar;

public class Seasons {
    public static SeasonTheme getTheme() {
        long now = System.currentTimeMillis();

        SeasonTheme theme;

        // The first call to this static method triggers WinterTheme's class initialization, which
        // computes both window bounds before the comparison runs.
        if (WinterTheme.canBeUsed(now)) {
            theme = new WinterTheme();
        } else {
            theme = new DefaultTheme();
        }

        return theme;
    }

    private static class DefaultTheme implements SeasonTheme {
        @Override
        public int getResId(int reserId) {
            // Identity mapping: the caller always gets back the id it passed in.
            return reserId;
        }

        @Override
        public WeatherType getWeatherType() {
            return WeatherType.NONE;
        }

    }

    private static class WinterTheme implements SeasonTheme {

        private static final long WINTER_THEME_START_DATE;

        private static final long WINTER_THEME_END_DATE;

        /**
         * Inclusive at both ends, so a time equal to the start or end millis counts as inside the
         * window.
         */
        private static boolean canBeUsed(long time) {
            boolean ret = true;

            ret = ret && time >= WINTER_THEME_START_DATE;
            ret = ret && time <= WINTER_THEME_END_DATE;

            return ret;
        }

        static {
            // Only the YEAR field of this calendar is read before it is cleared, so the window's
            // year is whatever this calendar holds when WinterTheme is first loaded.
            Calendar cal = CalendarCache.getCalendar(WinterTheme.class);

            int currentYear = cal.get(Calendar.YEAR);

            // clear() resets every field, so hour, minute, second and millisecond fall back to
            // zero and the start is exactly midnight on December 24.
            cal.clear();
            cal.set(Calendar.YEAR, currentYear);
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            cal.set(Calendar.DAY_OF_MONTH, 24);
            WINTER_THEME_START_DATE = cal.getTimeInMillis();

            cal.clear();
            cal.set(Calendar.YEAR, currentYear);
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            cal.set(Calendar.DAY_OF_MONTH, 25);

            // Setting the end to 23:59:59.999 makes the inclusive check in canBeUsed cover all of
            // December 25.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            WINTER_THEME_END_DATE = cal.getTimeInMillis();
        }

        @Override
        public int getResId(int resId) {
            // Only the listed scene drawables have winter variants. Any other id reaches default
            // and is returned unchanged, which matches DefaultTheme.
            switch (resId) {
                case R.drawable.current_time_background:
                    return R.drawable.winter_current_time_background;

                case R.drawable.mountainscene_hedge:
                    return R.drawable.winter_mountainscene_hedge;

                case R.drawable.mountainscene_hill_1_1:
                    return R.drawable.winter_mountainscene_hill_1_1;

                case R.drawable.mountainscene_hill_1_2:
                    return R.drawable.winter_mountainscene_hill_1_2;

                case R.drawable.mountainscene_hill_1_3:
                    return R.drawable.winter_mountainscene_hill_1_3;

                case R.drawable.mountainscene_hill_1_4:
                    return R.drawable.winter_mountainscene_hill_1_4;

                case R.drawable.mountainscene_hill_2_1:
                    return R.drawable.winter_mountainscene_hill_2_1;

                case R.drawable.mountainscene_hill_2_2:
                    return R.drawable.winter_mountainscene_hill_2_2;

                case R.drawable.mountainscene_hill_2_3:
                    return R.drawable.winter_mountainscene_hill_2_3;

                case R.drawable.mountainscene_hill_3_1:
                    return R.drawable.winter_mountainscene_hill_3_1;

                case R.drawable.mountainscene_hill_3_2:
                    return R.drawable.winter_mountainscene_hill_3_2;

                case R.drawable.mountainscene_hill_3_3:
                    return R.drawable.winter_mountainscene_hill_3_3;

                case R.drawable.mountainscene_hill_3_4:
                    return R.drawable.winter_mountainscene_hill_3_4;

                case R.drawable.mountainscene_mountain_1:
                    return R.drawable.winter_mountainscene_mountain_1;

                case R.drawable.mountainscene_street:
                    return R.drawable.winter_mountainscene_street;

                case R.drawable.mountainscene_tree_dark_1:
                    return R.drawable.winter_mountainscene_tree_dark_1;

                case R.drawable.mountainscene_tree_dark_2:
                    return R.drawable.winter_mountainscene_tree_dark_2;

                case R.drawable.mountainscene_tree_dark_3:
                    return R.drawable.winter_mountainscene_tree_dark_3;

                case R.drawable.mountainscene_tree_dark_4:
                    return R.drawable.winter_mountainscene_tree_dark_4;

                default:
                    return resId;
            }
        }

        @Override
        public WeatherType getWeatherType() {
            // Snow is reported only by this theme; DefaultTheme reports NONE.
            return WeatherType.SNOW;
        }
    }
}
