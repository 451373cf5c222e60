package com.velnenor.lifelog.wear.utils;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.lifelog.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * Converts metric distances and formats them for display in the default locale.
 */
public class UnitHelpers {

    /**
     * Metric distance units
     */
    public static final int UNIT_METRIC = 0;

    /**
     * Imperial distance units.
     */
    public static final int UNIT_IMPERIAL = 1;

    public static final float METRES_IN_A_YARD = 0.9144f;
    private static final float METRES_IN_A_MILE = 1609.3472f;

    /**
     * Calculates the number of yards corresponding to a distance measured in metres
     *
     * @param distanceInMeters The distance in metres to be converted to yards
     */
    public static float convertMetresToYards(float distanceInMeters) {
        return distanceInMeters / METRES_IN_A_YARD;
    }

    /**
     * Calculates the number of miles corresponding to a distance measured in metres
     *
     * @param distanceInMeters The distance in metres to be converted to miles
     */
    public static float convertMetresToMiles(float distanceInMeters) {
        // For example, 5000 m gives about 3.107 miles.
        return distanceInMeters / METRES_IN_A_MILE;
    }

    /**
     * @param value The value that needs to be converted to string
     * @param useDecimal A boolean value that is true if decimal is to be kept in string format
     * @return The value converted to a string format
     */
    public static String getValueAsFormattedString(float value, boolean useDecimal) {
        // A Formatter holds resources, so it is closed in finally even if format throws.
        Formatter form = new Formatter();
        try {
            // value % 1 > 0 holds only for positive values with a fraction. Whole and negative
            // values lose the decimal: 2.5 gives "2.5", 3.0 gives "3", -2.5 gives "-3".
            if (useDecimal && (value % 1) > 0) {
                // The format adds locale grouping and one rounded decimal, e.g. 1234.56 gives
                // "1,234.6" in an English locale.
                return form.format(Locale.getDefault(), "%,.1f", value).toString();
            } else {
                return form.format(Locale.getDefault(), "%,.0f", value).toString();
            }
        } finally {
            form.close();
        }
    }

    /**
     * @param ctx Current Context
     * @param distanceInMeters The distance to be displayed as a formatted string
     * @param unitType Unit type. This can be {@link UnitHelpers#UNIT_IMPERIAL} or
     * {@link UnitHelpers#UNIT_METRIC}
     * @return A formatted string of the distance
     */
    public static String getDistanceAsFormattedString(Context ctx, int distanceInMeters,
            int unitType) {
        Resources res = ctx.getResources();
        // A unit type other than UNIT_METRIC or UNIT_IMPERIAL returns this empty string.
        String distanceWithUnit = "";
        if (unitType == UnitHelpers.UNIT_METRIC) {
            // Strictly above 1000 m switches to km: 2500 gives "2.5" and 3000 gives "3". Exactly
            // 1000 stays in metres.
            if (distanceInMeters > 1000) {
                String runningDistanceInKm = getValueAsFormattedString(distanceInMeters / 1000f,
                        true);
                distanceWithUnit = res.getString(R.string.running_details_distance_unit_km,
                        runningDistanceInKm);
            } else {
                distanceWithUnit = res.getString(R.string.running_details_distance_unit_meter,
                        distanceInMeters);
            }
        } else if (unitType == UnitHelpers.UNIT_IMPERIAL) {
            float runningDistanceInMiles = convertMetresToMiles(distanceInMeters);
            // From one mile upward the distance shows in miles. Below that it shows truncated
            // yards, e.g. 800 m is 0.497 mi, so 874 yards.
            if (runningDistanceInMiles >= 1f) {
                String runningDistanceInMilesFormatted = getValueAsFormattedString(
                        runningDistanceInMiles, true);
                distanceWithUnit = res.getString(R.string.running_details_distance_unit_miles,
                        runningDistanceInMilesFormatted);
            } else {
                int runningDistanceInYards = (int)convertMetresToYards(distanceInMeters);
                distanceWithUnit = res.getString(R.string.running_details_distance_unit_yards,
                        runningDistanceInYards);
            }
        }
        return distanceWithUnit;
    }
}
