/*
 * Checks the conversions in ImperialUnitHelpers, PresentationHelper and TimeUtils against fixed
 * inputs and expected strings. They cover weights and heights read in either unit system,
 * distances and paces shown in kilometres or miles, and grouped values. They also cover duration
 * texts, day and month boundaries in the default time zone, and server time strings.
 */
package com.velnenor.lifelog.rules.units;

import android.content.res.Resources;

import com.velnenor.lifelog.utils.ImperialUnitHelpers;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The unit conversions and the value, distance, pace and time texts the screens show. */
@RunWith(RobolectricTestRunner.class)
public class UnitsAndTimesTest {

    @Test
    public void weightsAndLengthsAreReadInEitherUnitAndBadTextIsRefused() {
        // Pounds are rounded to whole pounds first: 155 lbs.
        assertEquals(155 * 0.45359236f, ImperialUnitHelpers.getWeightInKilograms("154.6 lbs"),
                0.001f);
        assertEquals(70.5f, ImperialUnitHelpers.getWeightInKilograms("70.5 kg"), 0f);
        // A bare number, an unknown unit and a leading space are each refused with
        // NumberFormatException rather than read as kilograms.
        for (String bad : new String[] {"70", "70 st", " 70 kg"}) {
            try {
                ImperialUnitHelpers.getWeightInKilograms(bad);
                fail(bad + " accepted");
            } catch (NumberFormatException expected) {
                // refused
            }
        }
        // 5 ft 7 in is 67 in, or 170.18 cm, rounded to 170; the metre and centimetre forms give
        // the same 170.
        assertEquals(170, ImperialUnitHelpers.getDistanceInCentimetersRounded("5 ft 7 in"));
        assertEquals(175, ImperialUnitHelpers.getDistanceInCentimetersRounded("1.75 m"));
        assertEquals(170, ImperialUnitHelpers.getDistanceInCentimetersRounded("170 cm"));
        // 182 cm is 71.65 in, rounded to 72: six feet, never "5 ft 12 in".
        assertEquals("6 ft 0 in", ImperialUnitHelpers.convertSiLengthToImperial(182));
        // 170 cm is 66.9 in, shown as 5 ft 7 in, which reads back as 170.18 cm and rounds to 170
        // again.
        assertEquals(170, ImperialUnitHelpers.convertImperialLengthToSIUnit(
                ImperialUnitHelpers.convertSiLengthToImperial(170)));
        // 70 kg is 154.32 lb, so the whole pounds come out as 154.
        assertEquals(154, ImperialUnitHelpers.convertFloatKilogramsToPounds(70f));
    }

    @Test
    public void distancesAndPacesAreShownInTheChosenUnits() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("1.5 km", PresentationHelper.getDistanceWithUnit(res, 1500f, false));
        // 1000 m stays in metres with a grouping comma while 1500 m is shown in km, so the switch
        // to km lies above 1000.
        assertEquals("1,000 m", PresentationHelper.getDistanceWithUnit(res, 1000f, false));
        // 2414.0208 m is 1.5 miles; 100 m is 109.36 yards, shown as 109.
        assertEquals("1.5 mi", PresentationHelper.getDistanceWithUnit(res, 2414.0208f, true));
        assertEquals("109 yd", PresentationHelper.getDistanceWithUnit(res, 100f, true));
        // 0.3 s/m is 5 min/km, or 8 min 2.8 s a mile.
        assertEquals("05:00 min/km", PresentationHelper.getPaceWithUnit(res, 0.3f, false));
        // A mile of 1609.344 m at 0.3 s/m takes 482.8 s, which is shown rounded to whole seconds
        // as 08:03.
        assertEquals("08:03 min/mi", PresentationHelper.getPaceWithUnit(res, 0.3f, true));
        // A pace of 0 is shown as a dash with the unit.
        assertEquals("- min/km", PresentationHelper.getPaceWithUnit(res, 0f, false));
        assertEquals("1,234.4", PresentationHelper.getValue(1234.4f, true));
        // With false the value is rounded to a whole number, so 2.5 goes up to 3.
        assertEquals("1,234", PresentationHelper.getValue(1234.4f, false));
        assertEquals("2.5", PresentationHelper.getValue(2.5f, true));
        assertEquals("3", PresentationHelper.getValue(2.5f, false));
    }

    @Test
    public void durationsAndDayBoundaries() {
        assertEquals("02:15", TimeUtils.convertMinutesToMinutesAndHours(135));
        // 2.995 minutes is 179.7 seconds, which rounds up to 03:00.
        assertEquals("03:00", TimeUtils.convertMinutesToMinutesAndSeconds(2.995f));
        assertEquals("02:05", TimeUtils.convertSecondsToMinutesAndSeconds(125));
        // 0.5 gives "< 1", and 90.4 gives 01:30 with the fraction dropped.
        assertEquals("< 1", TimeUtils.getTimeFormattedString(0.5f));
        assertEquals("01:30", TimeUtils.getTimeFormattedString(90.4f));
        assertEquals("00:30 h", TimeUtils.getMillisecondsFormattedStringWithShortHour(
                RuntimeEnvironment.getApplication(), 30 * 60000L));

        Calendar newYearsEve = Calendar.getInstance();
        // clear() drops the current time's fields, so only the fields set afterwards count and the
        // milliseconds are zero.
        newYearsEve.clear();
        newYearsEve.set(2023, Calendar.DECEMBER, 31, 15, 30);
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2024, Calendar.JANUARY, 1);
        // From 15:30 on the last day of 2023, the start of the next day is midnight at the start
        // of 2024, across the year boundary.
        assertEquals(expected.getTimeInMillis(),
                TimeUtils.getStartOfNextDay(newYearsEve.getTimeInMillis()));
        expected.set(2023, Calendar.DECEMBER, 31);
        assertEquals(expected.getTimeInMillis(),
                (long) TimeUtils.getStartEndOfDay(newYearsEve.getTimeInMillis()).first);
        // 2024 is a leap year, so the month's last millisecond falls on 29 February; the input
        // lies ten days before it.
        expected.set(2024, Calendar.FEBRUARY, 29, 23, 59, 59);
        expected.set(Calendar.MILLISECOND, 999);
        assertEquals(expected.getTimeInMillis(),
                TimeUtils.getEndOfMonth(expected.getTimeInMillis() - 10 * TimeUtils.DAY_IN_MILLIS));

        // Server times keep the milliseconds both ways, and a "Z" zone is read as UTC.
        long time = newYearsEve.getTimeInMillis() + 123;
        assertEquals(time, TimeUtils.parseTimestring(TimeUtils.parseToServerTime(time)));
        assertEquals(1425204000000L, TimeUtils.parseTimestring("2015-03-01T10:00:00.000Z"));
        // Text that cannot be parsed gives 0 rather than an exception.
        assertEquals(0L, TimeUtils.parseTimestring("yesterday"));
    }
}
