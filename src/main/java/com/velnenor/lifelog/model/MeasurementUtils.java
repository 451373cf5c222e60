package com.velnenor.lifelog.model;

import android.content.Context;

import com.velnenor.lifelog.R;

/**
 * Model class to fetch items from resources and convert to integer list
 */
public class MeasurementUtils {

    /**
     * Get the inches measurements array
     * @return An array of Integer:s
     */
    public static Integer[] getInchesArray(Context context) {
        int min = context.getResources().getInteger(R.integer.profile_min_height_inch_unit);
        int max = context.getResources().getInteger(R.integer.profile_max_height_inch_unit);

        return getIntegerArrayInRange(min, max);
    }

    /**
     * Get the feet measurements array
     * @return An array of Integer:s
     */
    public static Integer[] getFeetArray(Context context) {
        int min = context.getResources().getInteger(R.integer.profile_min_height_ft_unit);
        int max = context.getResources().getInteger(R.integer.profile_max_height_ft_unit);

        return getIntegerArrayInRange(min, max);
    }

    /**
     * Get the centimeter measurements array
     * @return An array of Integer:s
     */
    public static Integer[] getCentimeterArray(Context context) {
        int min = context.getResources().getInteger(R.integer.profile_min_height_cm_unit);
        int max = context.getResources().getInteger(R.integer.profile_max_height_cm_unit);

        return getIntegerArrayInRange(min, max);
    }

    /**
     * Get the kilogram weight measurements array
     * @return An array of Integer:s
     */
    public static Integer[] getWeightKgArray(Context context) {
        int min = context.getResources().getInteger(R.integer.profile_min_weight_kg_unit);
        int max = context.getResources().getInteger(R.integer.profile_max_weight_kg_unit);

        return getIntegerArrayInRange(min, max);
    }

    /**
     * Get the hectogram weight measurements array
     * @return An array of Integer:s
     */
    public static Integer[] getWeightHgArray(Context context) {
        int min = context.getResources().getInteger(R.integer.profile_min_weight_hg_unit);
        int max = context.getResources().getInteger(R.integer.profile_max_weight_hg_unit);

        return getIntegerArrayInRange(min, max);
    }

    /**
     * Get the pounds (Lbs) weight measurements array
     * @return An array of Integer:s
     */
    public static Integer[] getWeightLbsArray(Context context) {
        int min = context.getResources().getInteger(R.integer.profile_min_weight_lbs_unit);
        int max = context.getResources().getInteger(R.integer.profile_max_weight_lbs_unit);

        return getIntegerArrayInRange(min, max);
    }

    /**
     * Build an array of Integer:s  with range [min, max]
     *
     * @param min minimal number in range
     * @param max maximal number in range
     * @return array of Integer:s
     */
    private static Integer[] getIntegerArrayInRange(int min, int max) {
        // The range is inclusive at both ends: min 100 and max 250 give 151 values, 100 through
        // 250.
        int range = max - min;

        // When min equals max the result is empty, not a single value. The same holds when max is
        // below min.
        if (range <= 0) {
            Integer[] emptyArray = {};
            return emptyArray;
        }

        // Needs range + 1 slots because both bounds are included.
        Integer[] temp = new Integer[range + 1];

        for (int i = 0; i <= range; i++) {
            temp[i] = min + i;
        }

        return temp;
    }
}
