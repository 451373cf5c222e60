/*
 * Turns raw numbers and user profile values into display strings for the app's screens. Numbers
 * are rounded or formatted for the default locale, converted between metric and imperial units
 * through ImperialUnitHelpers, and joined with unit labels from string resources. The getValue
 * overloads are the base that the distance and value-with-unit helpers build on, and they move a
 * minus sign to the end in right-to-left layouts. The profile helpers switch on the user's unit
 * system or gender and return an empty string for any other value.
 */
package com.velnenor.lifelog.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract.UnitSystem;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.LifelogApplication;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.Locale;

public class PresentationHelper {

    /**
     * Shared by every call of getFormattedWithOneDecimal, which resets its fraction digits before
     * each use; it formats with the default locale captured when the class is loaded.
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat();

    private PresentationHelper() {
    }

    public static String getValue(float valueF) {
        // Math.round rounds halves toward positive infinity and returns an int, so 2.5 becomes
        // "3", -2.5 becomes "-2", and the fraction is always dropped.
        String value = String.valueOf(Math.round(valueF));
        // In right-to-left layouts the minus sign is placed after the number
        if (valueF < 0 && TextDirectionalityUtils.isRTL()) {
            // For example, -3 becomes "3-".
            value = value.replace("-", "") + "-";
        }
        return value;
    }

    public static String getValue(float valueF, boolean useDecimal) {
        String value;
        // The Formatter builds into its own buffer and is closed when the block ends.
        try (Formatter format = new Formatter()) {
            // One decimal is shown only when the remainder by 1 is positive: 2.5 % 1 = 0.5 gives
            // "2.5", while 3.0 gives "3". When useDecimal is false the result is always a whole
            // number. The comma flag also groups thousands, so 1234.5 becomes "1,234.5" in an
            // English locale.
            if (useDecimal && (valueF % 1) > 0) {
                value = format.format(Locale.getDefault(), "%,.1f", valueF).toString();
            } else {
                value = format.format(Locale.getDefault(), "%,.0f", valueF).toString();
            }
        }

        // In right-to-left layouts the minus sign is placed after the number
        if (valueF < 0 && TextDirectionalityUtils.isRTL()) {
            int index = value.indexOf('-');
            if (index > 0) {
                value = value.replace("-", "") + "-";
            }
        }
        return value;
    }

    public static String getDistanceWithUnit(Resources resources, float distance,
            boolean isUsingImperialUnits) {
        String distanceWithUnit;
        if (isUsingImperialUnits) {
            // distance is in metres. At 1 mile or more it is shown in miles with up to one
            // decimal; below that it is shown in whole yards, so 800 m shows as about 875 yards.
            float miles = ImperialUnitHelpers.convertMetresToMiles(distance);
            if (miles >= 1) {
                distanceWithUnit = PresentationHelper.getValue(
                        ImperialUnitHelpers.convertMetresToMiles(distance),
                        true) + " " + resources.getString(R.string.unit_miles);
            } else {
                distanceWithUnit = PresentationHelper.getValue(
                        ImperialUnitHelpers.convertMetresToYards(distance),
                        false) + " " + resources.getString(R.string.unit_yards);
            }
        } else {
            // The metric threshold is strict: 1500 m shows as "1.5" km, while exactly 1000 m stays
            // "1,000" m.
            if (distance > 1000) {
                distanceWithUnit = PresentationHelper.getValue(
                        distance / 1000, true) + " "
                        + resources.getString(R.string.lifelog_unit_km);
            } else {
                distanceWithUnit = PresentationHelper.getValue(
                        distance, false) + " "
                        + resources.getString(R.string.lifelog_unit_m);
            }
        }
        return distanceWithUnit;
    }

    public static String getPaceWithUnit(Resources resources, float paceSiUnits,
            boolean isImperialUnits) {
        String paceUnit;
        float pacePreferredUnits;

        if (isImperialUnits) {
            // paceSiUnits is seconds per metre. Multiplying by metres per mile gives seconds per
            // mile, and dividing by 60 gives minutes, so 0.3 s/m is about 8.05 minutes per mile.
            pacePreferredUnits = (1609.3472f * paceSiUnits) / 60f;
            paceUnit = resources.getString(R.string.unit_min_per_mile);
        } else {
            // 0.3 s/m gives 300 s per km, which is 5 minutes.
            pacePreferredUnits = (1000 * paceSiUnits) / 60f;
            paceUnit = resources.getString(R.string.unit_min_per_km);
        }
        // A zero or negative pace shows as "-" followed by the unit.
        String paceNumber = pacePreferredUnits > 0
                ? TimeUtils.convertMinutesToMinutesAndSeconds(pacePreferredUnits)
                : "-";
        return paceNumber + " " + paceUnit;
    }

    /**
     * As {@link #getPaceWithUnit(Resources, float, boolean)}, with the unit from the
     * application's resources.
     */
    public static String getPaceWithUnit(float paceSiUnits, boolean isImperialUnits) {
        return getPaceWithUnit(LifelogApplication.getContext().getResources(), paceSiUnits,
                isImperialUnits);
    }

    public static String getValueWithUnit(Resources resources,
            float value, ActivityType activityType) {
        // Rounding once, before both formatting and choosing the unit, keeps the two in step: 0.6
        // shows as "1" with the unit string that ActivityType gives for 1.
        int roundedValue = Math.round(value);
        return getValue(roundedValue, false)
                + " " + resources.getString(activityType.getUnit(roundedValue));
    }

    public static String getValueWithUnit(float value, String unit) {
        return getValueWithUnit(value, unit, true);
    }

    /**
     * Delegates to getValue without decimals, so 12.7 with unit "bpm" gives "13 bpm", or "13bpm"
     * when addSpace is false.
     */
    public static String getValueWithUnit(float value, String unit, boolean addSpace) {
        String spaceSign = addSpace ? " " : "";
        return getValue(value, false) + spaceSign + unit;
    }

    public static String getFormattedWithOneDecimal(float value) {
        // The digit limit is set on the shared format on each call; 72.46 gives "72.5", and 72.0
        // gives "72" because trailing zeros are not forced.
        sDecimalFormat.setMaximumFractionDigits(1);
        return sDecimalFormat.format(value);
    }

    public static String getFormattedKgWithUnit(Resources res, float weightKgs) {
        // How weightKgs is rendered is decided by the weight_kg_decimal resource pattern.
        return res.getString(R.string.weight_kg_decimal,
                weightKgs);
    }

    public static String getFormattedWeight(Context context, float weightInKg) {
        // The unit system is read from the stored user for this context, unlike
        // getFormattedWeightWithUnit, which takes it as an argument.
        UnitSystem unitSystem =
                User.getUser(context).getUnitSystem();
        String weightInUnits;
        if (unitSystem == UnitSystem.IMPERIAL) {
            // Imperial weight is whole pounds and metric weight keeps one decimal; neither carries
            // a unit label.
            int weightInLbs = ImperialUnitHelpers.convertFloatKilogramsToPounds(weightInKg);
            weightInUnits = String.valueOf(weightInLbs);
        } else {
            weightInUnits = getFormattedWithOneDecimal(weightInKg);
        }
        return weightInUnits;
    }

    public static String getFormattedWeightWithUnit(Context context, float weightInKg,
            UnitSystem unitSystem) {
        String weightInUnits = "";
        // A null unitSystem throws NullPointerException at the switch. Any constant other than
        // IMPERIAL or SI returns the empty string.
        switch (unitSystem) {
            case IMPERIAL:
                int weightInLbs = ImperialUnitHelpers.convertFloatKilogramsToPounds(weightInKg);
                weightInUnits = context.getResources()
                        .getString(R.string.settings_profile_lifelog_weight_lbs, weightInLbs);
                break;
            case SI:
                weightInUnits = context.getResources().getString(R.string.weight_kg_decimal,
                        weightInKg);
                break;
            default:

                break;
        }
        return weightInUnits;
    }

    public static String getUserWeightWithUnit(Context context, User user) {
        String weightInUnits = "";
        // Formats the same way as getFormattedWeightWithUnit, with the weight and unit system read
        // from the given user.
        switch (user.getUnitSystem()) {
            case IMPERIAL:
                int weightInLbs = ImperialUnitHelpers.convertFloatKilogramsToPounds(
                        user.getWeight());
                weightInUnits = context.getResources()
                        .getString(R.string.settings_profile_lifelog_weight_lbs, weightInLbs);
                break;
            case SI:
                weightInUnits = context.getResources().getString(R.string.weight_kg_decimal,
                        user.getWeight());
                break;
            default:

                break;
        }
        return weightInUnits;
    }

    public static String getUserHeightWithUnit(Context context, User user) {
        String heightInUnits = "";
        switch (user.getUnitSystem()) {
            case IMPERIAL:
                // The pair's first value fills the feet and its second fills the inches of the
                // ft/in resource string.
                Pair<Integer, Integer> result = ImperialUnitHelpers
                        .convertSiLengthToImperialNumbers(user.getHeight());
                int foot = result.first;
                int inches = result.second;
                heightInUnits = context.getResources()
                        .getString(R.string.settings_profile_lifelog_height_ft_in, foot, inches);
                break;
            case SI:
                // The metric branch rounds the stored height to a whole number for the centimetre
                // string.
                heightInUnits = context.getResources()
                        .getString(R.string.settings_profile_lifelog_height_cm,
                                Math.round(user.getHeight()));
                break;
            default:

                break;
        }
        return heightInUnits;
    }

    public static String getUserWalkStepLengthUnit(Context context, User user) {
        String distanceInUnits = "";
        switch (user.getUnitSystem()) {
            case IMPERIAL:
                Pair<Integer, Integer> result = ImperialUnitHelpers
                        .convertSiLengthToImperialNumbers(user.getWalkStepLength());
                int foot = result.first;
                int inches = result.second;
                distanceInUnits = context.getResources()
                        .getString(R.string.settings_profile_lifelog_height_ft_in, foot, inches);
                // The default check compares rounded stored values, not the feet and inches shown,
                // so 70.4 and 69.6 both round to 70 and the length is labelled as the default.
                if (Math.round(user.getWalkStepLength())
                        == Math.round(user.getDefaultWalkStepLength())) {
                    distanceInUnits = distanceInUnits + " ("
                            + context.getResources().getString(R.string.title_default) + ")";
                }
                break;
            case SI:
                distanceInUnits = context.getResources()
                        .getString(R.string.settings_profile_lifelog_height_cm,
                                Math.round(user.getWalkStepLength()));
                // Uses the same rounded comparison as the imperial branch and appends the default
                // title in brackets.
                if (Math.round(user.getWalkStepLength())
                        == Math.round(user.getDefaultWalkStepLength())) {
                    distanceInUnits = distanceInUnits + " ("
                            + context.getResources().getString(R.string.title_default) + ")";
                }
                break;
            default:
                break;
        }
        return distanceInUnits;
    }

    /**
     * Mirrors getUserWalkStepLengthUnit, using the running step length and its default.
     */
    public static String getUserRunStepLengthUnit(Context context, User user) {
        String distanceInUnits = "";
        switch (user.getUnitSystem()) {
            case IMPERIAL:
                Pair<Integer, Integer> result = ImperialUnitHelpers
                        .convertSiLengthToImperialNumbers(user.getRunningStepLength());
                distanceInUnits = context.getResources()
                        .getString(R.string.settings_profile_lifelog_height_ft_in, result.first,
                                result.second);
                if (Math.round(user.getRunningStepLength())
                        == Math.round(user.getDefaultRunningStepLength())) {
                    distanceInUnits = distanceInUnits + " ("
                            + context.getResources().getString(R.string.title_default) + ")";
                }
                break;
            case SI:
                distanceInUnits = context.getResources()
                        .getString(R.string.settings_profile_lifelog_height_cm,
                                Math.round(user.getRunningStepLength()));
                if (Math.round(user.getRunningStepLength())
                        == Math.round(user.getDefaultRunningStepLength())) {
                    distanceInUnits = distanceInUnits + " ("
                            + context.getResources().getString(R.string.title_default) + ")";
                }
                break;
            default:

                break;
        }
        return distanceInUnits;
    }

    public static String getUserGenderTitle(Context context, User user) {
        String genderTitle = "";
        // Any gender other than MALE or FEMALE yields the empty string.
        switch (user.getGender()) {
            case MALE:
                genderTitle = context.getString(R.string.lifelog_setup_profile_gender_male_txt);
                break;
            case FEMALE:
                genderTitle = context.getResources()
                        .getString(R.string.lifelog_setup_profile_gender_female_txt);
                break;
            default:

                break;
        }
        return genderTitle;
    }

    public static String getMeasureSystemSummary(Context context, User user) {
        String imperialSummary = "";
        // Picks the summary subtitle for the user's unit system; other values give the empty
        // string.
        switch (user.getUnitSystem()) {
            case IMPERIAL:
                imperialSummary = context.getResources()
                        .getString(R.string.settings_subtitle_unit_distance_weight_imperial);
                break;
            case SI:
                imperialSummary = context.getResources()
                        .getString(R.string.settings_subtitle_unit_distance_weight_metric);
                break;
            default:

                break;
        }
        return imperialSummary;
    }
}
