package com.velnenor.lifelog.logger.wear;

import android.util.Pair;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Helper methods for handling of the user profile which is received from the Wear Side.
 */
public class ImperialUnitHelpers {

    /**
     * Token 3 only has to contain this text. For example "inch" matches, but "ins." would match as
     * well.
     */
    private static final String INCHES = "in";
    public static final String FEET = "ft";
    public static final int INCHES_IN_A_FOOT = 12;
    /**
     * The number of kilograms in one pound. Multiplying pounds by it gives kilograms.
     */
    public static final float KILOGRAM_TO_POUND = 0.45359236f;
    public static final String LBS = "lbs";

    public static final int UNIT_IMPERIAL = 1;
    public static final int UNIT_METRIC = 0;

    /**
     * Example: "5 ft 3 in" is 5 * 12 + 3 = 63 inches, and 63 * 2.54 = 160.02, which rounds to 160
     * cm.
     */
    public static final float CENTIMETRES_IN_AN_INCH = 2.54f;


    /**
     * Convert imperial measurement of length to SI unit centimetres rounded to nearest integer.
     * @param imperialLength an imperial measurement string on the form "ft in", e.g. "5 ft 3 in",
     *                       where space separates fields
     * @return the length in centimetres, rounded to nearest integer value.
     */
    public static int convertImperialLengthToSIUnit(String imperialLength) {
        final Pair<Integer, Integer> feetAndInches = parseFeetAndInches(imperialLength);
        final int inches = feetAndInches.second;
        // Feet and inches are each already rounded here, so "5.5 ft 3 in" becomes 6 * 12 + 3 = 75
        // inches.
        final int nbrInchesTotal = INCHES_IN_A_FOOT * feetAndInches.first + inches;
        float cm = CENTIMETRES_IN_AN_INCH * nbrInchesTotal;
        return Math.round(cm);
    }

    /**
     * Parses a measurement string on the form "12 ft 4 in", where space separates the fields, and
     * the abbreviation is fixed.
     * @param stringValue the value to parse.
     * @return the corresponding feet and inches, rounded to nearest integer value.
     */
    public static Pair<Integer, Integer> parseFeetAndInches(String stringValue)
            throws IllegalArgumentException {
        float feetFraction;
        float inchesRest;
        // One or more spaces separate fields. A leading space yields an empty first token and five
        // tokens, so the default applies.
        String delims = "[ ]+";
        String[] tokens = stringValue.split(delims);
        if (4 == tokens.length && tokens[1].contains(FEET) && tokens[3].contains(INCHES)) {
            try {
                feetFraction = Float.parseFloat(tokens[0]);
                inchesRest = Float.parseFloat(tokens[2]);
            } catch (NumberFormatException e) {
                // Matching words with non-numeric values throw. Any other shape falls back to the
                // default below.
                throw new IllegalArgumentException("parseFeetAndInches unparseable number: "
                        + tokens[0] + " " + tokens[2]);
            }

        } else {
            // Set default value if string is not parseable.
            Logger.d(LogcatCategory.WEAR, "ImperialUnitHelpers#parseFeetAndInches, " +
                    "unparseable feet and inches string (SWR): " + stringValue);
            // The fallback of 5 ft 2 in converts to 62 * 2.54 = 157.48, which rounds to 157 cm.
            feetFraction = 5.0f;
            inchesRest = 2.0f;
        }

        // Each part is rounded on its own. Fractional feet are not carried into inches.
        return new Pair<>(Math.round(feetFraction), Math.round(inchesRest));
    }

    /**
     * Converts the weight in pounds to decimal precision, in kilograms.
     * @param weightInPounds weight in pounds, e.g. 132
     * @return the weight in kilograms, rounded to nearest integer value.
     */
    public static int convertImperialWeightToDecimal(int weightInPounds) {
        // Example: 132 * 0.45359236 = 59.87, which rounds to 60 kg.
        return Math.round(weightInPounds * KILOGRAM_TO_POUND);
    }
}
