/*
 * Shows a running details page with distance, goal time and calories, all read from intent extras.
 * The distance arrives in metres and is shown in the stored unit system. In SI it is metres up to
 * 1000 and kilometres above that. In imperial it is yards below one mile and miles from one mile
 * up. Fractional values have one decimal place and the grouping and decimal separators of the
 * default locale. The goal time goes through WearUtils.formatHoursAndMinutes before it is placed
 * into a string resource.
 */
package com.velnenor.lifelog.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.wear.utils.WearUtils;

import java.util.Formatter;
import java.util.Locale;

public class RunningDetailsCardActivity extends Activity {

    /**
     * Conversion factors in metres per unit. Metres are divided by these to get yards or miles.
     */
    private static final float METRES_IN_A_YARD = 0.9144f;
    private static final float METRES_IN_A_MILE = 1609.3472f;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.running_details_card);

        Intent runningIntent = getIntent();
        int runningDistanceInMetres =
                runningIntent.getIntExtra ("extra_card_running_distance_value", 0);
        // The unit system is sent as an enum ordinal, and SI is the default when the extra is
        // absent. The sender has to use the same ordinal encoding for fromValue to restore the
        // right constant.
        int unitSystemValue =
                runningIntent.getIntExtra (
                        "key_user_profile_unit_system",
                        UserProfileContract.UnitSystem.SI.ordinal());
        UserProfileContract.UnitSystem unitSystem =
                UserProfileContract.UnitSystem.fromValue (unitSystemValue);
        int goalTime = runningIntent.getIntExtra ("extra_card_goal_value", 0);
        String goalInHours = WearUtils.formatHoursAndMinutes (goalTime);
        int calories = runningIntent.getIntExtra ("extra_card_calories_value", 0);

        // Create the strings
        String runningDistanceWithUnit =
                getDistanceAsFormattedString (this, runningDistanceInMetres, unitSystem);
        // The goal text reuses the same unit resource that WearNotifications uses for the card
        // title, so both show durations the same way.
        String goalWithUnit =
                getString (R.string.running_details_goal_unit, goalInHours);
        String caloriesWithUnit =
                getString (R.string.running_details_calories_unit, calories);

        TextView distanceTV = (TextView) findViewById (R.id.running_data);
        TextView caloriesTV = (TextView) findViewById (R.id.calories_data);
        TextView goalTV = (TextView) findViewById (R.id.goal_data);

        // Write to UI
        distanceTV.setText (runningDistanceWithUnit);
        goalTV.setText (goalWithUnit);
        caloriesTV.setText (caloriesWithUnit);
    }


    /**
     * Converts the distance to the correct unit and returns a String with the
     * value and unit formatted with locale specific spacing and decimal separator
     *
     * @param ctx the context
     * @param distanceInMeters the distance in meters
     * @param unitSystem the unit system to be used, either SI or imperial
     * @return the distance with unit
     */
    private static String getDistanceAsFormattedString (
            Context ctx,
            int distanceInMeters,
            UserProfileContract.UnitSystem unitSystem) {
        // If the unit system is neither SI nor IMPERIAL, no branch runs and this empty string is
        // returned.
        String distanceWithUnit = "";
        Resources res = ctx.getResources();
        if (unitSystem == UserProfileContract.UnitSystem.SI) {
            // The test is strictly greater than, so exactly 1000 is still shown in metres. 1001 is
            // shown as "1.0" km and 2500 as "2.5" km.
            if (distanceInMeters > 1000) {
                String runningDistanceInKm =
                        getValueAsFormattedString (distanceInMeters / 1000f);
                distanceWithUnit = res.getString (R.string.running_details_distance_unit_km,
                        runningDistanceInKm);
            } else {
                distanceWithUnit = res.getString (R.string.running_details_distance_unit_meter,
                        distanceInMeters);
            }
        } else if (unitSystem == UserProfileContract.UnitSystem.IMPERIAL) {
            // Miles decide the branch. 1609 m is about 0.9998 miles, so it drops to yards: 1609 /
            // 0.9144 is about 1759.6, which is truncated to 1759. 1610 m reaches 1.0004 miles and
            // is shown as "1.0".
            float runningDistanceInMiles = convertMetresToMiles (distanceInMeters);
            if (runningDistanceInMiles >= 1f) {
                String runningDistanceInMilesFormatted =
                        getValueAsFormattedString (runningDistanceInMiles);
                distanceWithUnit =
                        res.getString(R.string.running_details_distance_unit_miles,
                                runningDistanceInMilesFormatted);
            } else {
                int runningDistanceInYards = (int) convertMetresToYards (distanceInMeters);
                distanceWithUnit = res.getString(R.string.running_details_distance_unit_yards,
                        runningDistanceInYards);
            }
        }
        return distanceWithUnit;
    }

    private static String getValueAsFormattedString (float value) {
        String valueFormatted;
        // The try-with-resources closes the Formatter. "%,.1f" rounds to one decimal and adds
        // grouping separators for the default locale, so 1234.56 becomes "1,234.6" in an English
        // locale.
        try (Formatter form = new Formatter ()) {
            valueFormatted = form.format (Locale.getDefault (), "%,.1f", value)
                    .toString ();
        }
        return valueFormatted;
    }

    private static float convertMetresToYards (float distanceInMeters) {
        return distanceInMeters / METRES_IN_A_YARD;
    }

    private static float convertMetresToMiles (float distanceInMeters) {
        return distanceInMeters / METRES_IN_A_MILE;
    }


}
