package com.velnenor.lifelog.utils;

import android.text.TextUtils;
import android.util.Pair;

import java.util.Locale;

/**
 * Parses and formats "<number> <unit>" strings with space-separated tokens, converting between
 * feet/inches/pounds and centimetres/metres/kilograms.
 */
public class ImperialUnitHelpers {

    private static final String INCHES = "in";

    private static final String FEET = "ft";

    private static final String METER = "m";

    private static final String POUNDS_UNIT = "lbs";

    public static final String KILOGRAM_UNIT = "kg";

    public static final String CENTIMETER_UNIT = "cm";

    /**
     * Numeric tokens longer than this are cut to their first 7 characters before parsing, e.g.
     * "154.123456" is read as 154.123.
     */
    private static final int MAX_REPRESENTATION_LENGTH = 7;

    private static final float CENTIMETRES_IN_AN_INCH = 2.540f;

    private static final int INCHES_IN_A_FOOT = 12;

    /**
     * This is kilograms per pound. Multiply pounds by it to get kilograms, and divide kilograms by
     * it to get pounds.
     */
    private static final float KILOGRAM_TO_POUND = 0.45359236f;

    /**
     * Conversion between metres to yards.
     * 1 yard = 0.9144 meters
     *
     * @param distance the distance in meters
     * @return the distance in yards
     */
    static float convertMetresToYards(float distance) {
        return distance / 0.9144f;
    }

    /**
     * Conversion between metres to miles.
     * 1 mile = 1609.3472 meters
     *
     * @param distance the distance in meters
     * @return the distance in miles
     */
    static float convertMetresToMiles(float distance){
        return distance / METRES_IN_A_MILE;
    }

    static final float METRES_IN_A_MILE = 1609.3472f;

    /**
     * Checks if the supplied string is in imperial length measurement, i.e. "<label> ft"
     * @param value the supplied string to be checked
     * @return true if the string is in imperial length measurement.
     */
    public static boolean isImperialLengthMeasurement(String value) {
        if (value == null) {
            return false;
        }

        // This is a substring match on the unit token, so any token containing "ft" or "in"
        // counts.
        return value.contains(FEET) || value.contains(INCHES);
    }

    /**
     * Checks if the supplied string is in imperial weight measurement, i.e. "<label> lbs".
     */
    public static boolean isImperialWeightMeasurement(String value) {
        if (value == null) {
            return false;
        }

        return value.contains(POUNDS_UNIT);
    }


    /**
     * Checks if the supplied string is in SI weight measurement, i.e. "<label> kg".
     */
    public static boolean isSIWeightMeasurement(String value) {
        if (value == null) {
            return false;
        }

        return value.contains(KILOGRAM_UNIT);
    }

    /**
     * Checks if the supplied string is in SI length measurement, i.e. "<label> m"
     * @param value the supplied string to be checked
     * @return true if the string is in SI length measurement.
     */
    public static boolean isSILengthMeasurement(String value) {
        if (value == null) {
            return false;
        }

        // Also true for "cm" or any token containing "m"; isMeterUnit tells plain metres apart.
        return value.contains(METER);
    }

    private static boolean isMeterUnit(String value) {
        if (value == null) {
            return false;
        }

        // True for "m" and "mm" but false for "cm"; only the true cases get the ×100 scaling in
        // getDistanceInCentimeters.
        return value.contains(METER) && !value.contains(CENTIMETER_UNIT);
    }

    /**
     * Gets the weight of the specified string in kilograms, for example, 154 lbs.
     *
     * @throws NumberFormatException
     */
    public static float getWeightInKilograms(String weightStr) throws NumberFormatException {

        // Null or empty input gives 0 rather than an exception.
        if (TextUtils.isEmpty(weightStr)){
            return 0;
        }

        String delimits = "[ ]+";
        // Splits on spaces only, so a leading space yields an empty first token and three parts,
        // which fails the check below.
        String[] split = weightStr.split(delimits);

        if (2 != split.length) {
            throw new NumberFormatException("Incorrect string length");
        }

        String valueString = split[0];
        if (valueString.length() > MAX_REPRESENTATION_LENGTH) {
            valueString = valueString.substring(0, MAX_REPRESENTATION_LENGTH);
        }
        String measurementString = split[1];

        if (isImperialWeightMeasurement(measurementString)) {

            // Pounds are rounded to a whole number before converting: "154.6 lbs" becomes 155 ×
            // 0.45359236 ≈ 70.31 kg.
            int pounds = Math.round(Float.parseFloat(valueString));
            return pounds * KILOGRAM_TO_POUND;

        } else if (isSIWeightMeasurement(measurementString)) {

            // Kilograms are returned unrounded.
            return Float.parseFloat(valueString);
        }

        throw new NumberFormatException("Could not recognise weight unit, " + measurementString);
    }

    private static int convertFeetAndInchesToCentimeters(int feet, int inches) {
        // Rounds to whole centimetres: 5 ft 7 in = 67 in × 2.54 = 170.18, returned as 170.
        return Math.round(CENTIMETRES_IN_AN_INCH * ((feet * INCHES_IN_A_FOOT ) + inches));
    }

    /**
     * Converts a string to centimeters.
     *
     * @param lengthStr The length string
     * @return Returns the distance in centimeters.
     * @throws NumberFormatException
     */
    public static int getDistanceInCentimetersRounded(String lengthStr)
        throws NumberFormatException {
        return Math.round(getDistanceInCentimeters(lengthStr));
    }

    /**
     * Converts a string to centimeters.
     *
     * @param lengthStr The length string
     * @return Returns the distance in centimeters.
     * @throws NumberFormatException
     */
    public static float getDistanceInCentimeters(String lengthStr) throws NumberFormatException {

        float length;
        if (TextUtils.isEmpty(lengthStr)){
            return 0;
        }

        String delimits = "[ ]+";
        String[] split = lengthStr.split(delimits);
        // Needs at least a value and a unit token; tokens after the second are ignored on the SI
        // path.
        if (split.length <=  1) {
            throw new NumberFormatException("Incorrect string length, does not contain any unit");
        }

        String value = split[0];
        String unit = split[1];
        // Imperial is tested first, so a unit containing "in" or "ft" never reaches the metre
        // branch.
        if (ImperialUnitHelpers.isImperialLengthMeasurement(unit)) {

            try {
                Pair<Integer, Integer> feetAndInches =
                        ImperialUnitHelpers.parseFeetAndInches(lengthStr);
                length = convertFeetAndInchesToCentimeters(feetAndInches.first,
                                  feetAndInches.second);
            } catch (IllegalArgumentException e) {
                // Parse failures surface as the declared NumberFormatException.
                throw new NumberFormatException(e.getMessage());
            }
        } else if (ImperialUnitHelpers.isSILengthMeasurement(unit)) {
            // assumes that the value is in SI metric units (i.e. 5.0 m)
            if (value.length() >  MAX_REPRESENTATION_LENGTH) {
                value = value.substring(0, MAX_REPRESENTATION_LENGTH);
            }
            length = Float.parseFloat(value);

            // need to convert metres to centimetres
            if (isMeterUnit(unit)) {
                // "1.75 m" gives 175, while "170 cm" stays 170.
                length = length * 100;
            }
        } else {
            throw new NumberFormatException("Incorrect string length, "
                + "does not contain any unit that is recognized," + " " + unit);
        }

        return length;
    }

    /**
     * Converts a value in centimeters to a string amount of feet and inches (i.e. 154 cm -> "5 ft
     * 1 in").
     *
     * @param siLength The SI length to convert to imperial
     * @return The String representation to display, i.e. "5 ft 7 in"
     */
    public static String convertSiLengthToImperial(int siLength) {
        String retVal;

        // convert to inches and then round
        int inches = Math.round(siLength / CENTIMETRES_IN_AN_INCH);
        // Rounding to whole inches before splitting keeps inches in 0..11: 170 cm → 66.93 → 67 in
        // → "5 ft 7 in".
        int feet = inches / INCHES_IN_A_FOOT;

        inches = inches % INCHES_IN_A_FOOT;

        // Locale.US keeps ASCII digits whatever the device locale, so parseFeetAndInches can read
        // the result back.
        retVal = String.format(Locale.US, "%d " + FEET + " %d " + INCHES, feet, inches);
        return retVal;
    }

    /**
     * Converts a value in centimeters to a pair with FEET and INCHES values that can be used for display.
     *
     * @param lengthInCentimetres The length in centimetres to convert
     * @return A Pair with the FEET and INCHES values.
     */
    public static Pair<Integer, Integer> convertSiLengthToImperialNumbers(float lengthInCentimetres) {

        // Uses the same rounding as convertSiLengthToImperial but returns the numbers instead of
        // text.
        int inches = Math.round(lengthInCentimetres / CENTIMETRES_IN_AN_INCH);
        int feet = inches / INCHES_IN_A_FOOT;

        inches = inches % INCHES_IN_A_FOOT;

        return new Pair<>(feet, inches);
    }

    /**
     * Converts an imperial length unit to an SI unit
     *
     * @param imperialLength The imperial length to convert, i.e. 5 ft 7in
     * @return The SI length in centimetres
     */
    public static int convertImperialLengthToSIUnit(String imperialLength) {
        Pair<Integer, Integer> feetAndInches = parseFeetAndInches(imperialLength);
        int inches = feetAndInches.second;
        inches += feetAndInches.first * INCHES_IN_A_FOOT;
        // Gives the same result as convertFeetAndInchesToCentimeters; bad input throws
        // IllegalArgumentException from the parse.
        return Math.round(inches * CENTIMETRES_IN_AN_INCH);
    }

    /**
     * Parses feet and inches, where the input String is in the format "<X> ft <Y> in, i.e. 5 ft 7
     * in"
     *
     * @param feetAndInches The feet and inches string to parse
     * @return A pair with the parsed values for feet (first element) and inches (second element)
     * @exception IllegalArgumentException if the string is in the wrong format
     */
    public static Pair<Integer, Integer> parseFeetAndInches(String feetAndInches)
            throws IllegalArgumentException {

        String[] split = feetAndInches.split("[ ]+");
        String feetString;
        String inchesString;
        // With four tokens, the second must contain "ft" and the fourth must equal "in", ignoring
        // case.
        if (4 == split.length && split[1].contains(FEET) && split[3].equalsIgnoreCase(INCHES)) {
            feetString = split[0];
            inchesString = split[2];
        } else if (2 == split.length) {
            feetString = "";
            inchesString = "";
            // With two tokens and a unit containing neither "ft" nor "in", both strings stay empty
            // and parsing below fails.
            if (split[1].contains(FEET)) {
                feetString = split[0];
                inchesString = "0";
            }
            // This check runs after the feet check, so a unit containing both is taken as inches.
            if (split[1].contains(INCHES)) {
                inchesString = split[0];
                feetString = "0";
            }
        } else {
            throw new IllegalArgumentException(
                "parseFeetAndInches is not in the correct format X ft Y in --> " + feetAndInches);
        }

        // shorten the length of the feet and inches string
        if (feetString.length() > MAX_REPRESENTATION_LENGTH) {
            feetString = feetString.substring(0, MAX_REPRESENTATION_LENGTH);
        }
        if (inchesString.length() > MAX_REPRESENTATION_LENGTH) {
            inchesString = inchesString.substring(0, MAX_REPRESENTATION_LENGTH);
        }

        float feet;
        float inches;
        try {
            feet = Float.parseFloat(feetString);
            inches = Float.parseFloat(inchesString);
        } catch (NumberFormatException e) {
            // The message quotes the raw, untruncated tokens.
            throw new IllegalArgumentException(
                "parseFeetAndInches unparseable number: " + split[0] + " "
                    + (split.length == 4 ? split[2] : split[1]));
        }

        // Each value is rounded on its own and nothing carries over: "5.5 ft" becomes 6 ft 0 in,
        // and "14 in" stays 0 ft 14 in.
        return new Pair<>(Math.round(feet), Math.round(inches));
    }

    /**
     * Converts kilograms to pounds
     *
     * @param weightInKilograms The weight in kilograms
     * @return The weight in pounds, rounded to nearest integer
     */
    public static int convertKilogramsToPounds(int weightInKilograms) {
        // Rounds to whole pounds: 70 kg / 0.45359236 ≈ 154.32 → 154.
        return Math.round(weightInKilograms / KILOGRAM_TO_POUND);
    }

    /**
     * Converts kilograms to pounds
     *
     * @param weightInKilograms The weight in kilograms
     * @return The weight in pounds, rounded to nearest integer
     */
    public static int convertFloatKilogramsToPounds(float weightInKilograms) {
        return Math.round(weightInKilograms / KILOGRAM_TO_POUND);
    }

    /**
     * Converts pounds to kilograms
     *
     * @param weightInPounds The weight in pounds
     * @return The weight in kilograms
     */
    public static float convertPoundsToFloatKilograms(float weightInPounds) {
        return weightInPounds * KILOGRAM_TO_POUND;
    }

    /**
     * Converts pounds to whole kilograms
     *
     * @param weightInPounds The weight in pounds
     * @return The weight in kilograms, rounded to nearest integer
     */
    public static int convertPoundsToKilograms(int weightInPounds) {
        return Math.round(weightInPounds * KILOGRAM_TO_POUND);
    }

    /**
     * Rewrites a feet and inches string in the form convertSiLengthToImperial gives, i.e.
     * "5 ft 7 in", so that it can be matched against values in that form.
     *
     * @param feetAndInches The feet and inches string, in a form parseFeetAndInches reads
     * @return The same length as "X ft Y in"
     * @exception IllegalArgumentException if the string is in the wrong format
     */
    public static String parseFeetAndInchesToString(String feetAndInches) {
        Pair<Integer, Integer> parsed = parseFeetAndInches(feetAndInches);
        return String.format(Locale.US, "%d " + FEET + " %d " + INCHES, parsed.first, parsed.second);
    }
}
