package com.velnenor.lifelog.logger.smartwear;

import android.net.Uri;

/**
 * Contract for the user profile content provider.
 *
 */
public class UserProfileContract {

    public static int API_VERSION = 7;
    private UserProfileContract() {}

    public static final String AUTHORITY = "com.velnenor.lifelog.user";

    private static final String CONTENT = "content://";

    //path declaration
    public static final String PATH_AUTHENTICATION_STATUS = "/authentication_status";
    public static final String PATH_API_VERSION = "/api_version";
    public static final String PATH_BIRTHDAY = "/birthday";
    public static final String PATH_GENDER = "/gender";
    public static final String PATH_HEIGHT = "/height";
    public static final String PATH_WEIGHT = "/weight";
    public static final String PATH_UNIT_SYSTEM = "/unit_system";
    public static final String PATH_RUNNING_STRIDE_LENGTH = "/running_stride_length";
    public static final String PATH_WALKING_STRIDE_LENGTH = "/walking_stride_length";
    public static final String PATH_HOURLY_CALORIE_BURN = "/hourly_calorie_burn";

    //content type declaration
    public static final String CONTENT_TYPE_AUTHENTICATION_STATUS =
            "vnd.android.cursor.item/authentication_status";
    /**
     * All content types use the single-item base vnd.android.cursor.item, one value per path.
     */
    public static final String CONTENT_TYPE_API_VERSION = "vnd.android.cursor.item/api_version";
    public static final String CONTENT_TYPE_BIRTHDAY = "vnd.android.cursor.item/birthday";
    public static final String CONTENT_TYPE_GENDER = "vnd.android.cursor.item/gender";
    public static final String CONTENT_TYPE_HEIGHT = "vnd.android.cursor.item/height";
    public static final String CONTENT_TYPE_WEIGHT = "vnd.android.cursor.item/weight";
    public static final String CONTENT_TYPE_UNIT_SYSTEM = "vnd.android.cursor.item/unit_system";
    public static final String CONTENT_TYPE_RUNNING_STRIDE_LENGTH = "vnd.android.cursor.item/running_stride_length";
    public static final String CONTENT_TYPE_WALKING_STRIDE_LENGTH = "vnd.android.cursor.item/walking_stride_length";
    public static final String CONTENT_TYPE_HOURLY_CALORIE_BURN = "vnd.android.cursor.item/hourly_calorie_burn";

    //request types
    public static final Uri CONTENT_URI_AUTHENTICATION_STATUS = Uri.parse(
            CONTENT + AUTHORITY + PATH_AUTHENTICATION_STATUS);
    public static final Uri CONTENT_URI_API_VERSION = Uri.parse(
            CONTENT + AUTHORITY + PATH_API_VERSION);
    public static final Uri CONTENT_URI_HOURLY_CALORIE_BURN = Uri.parse(
            CONTENT + AUTHORITY + PATH_HOURLY_CALORIE_BURN);
    public static final Uri CONTENT_URI_BIRTHDAY = Uri.parse(
            CONTENT + AUTHORITY + PATH_BIRTHDAY);
    public static final Uri CONTENT_URI_RUNNING_STRIDE_LENGTH = Uri.parse(
            CONTENT + AUTHORITY + PATH_RUNNING_STRIDE_LENGTH);
    public static final Uri CONTENT_URI_WALKING_STRIDE_LENGTH = Uri.parse(
            CONTENT + AUTHORITY + PATH_WALKING_STRIDE_LENGTH);
    public static final Uri CONTENT_URI_WEIGHT = Uri.parse(
            CONTENT + AUTHORITY + PATH_WEIGHT);
    public static final Uri CONTENT_URI_HEIGHT = Uri.parse(
            CONTENT + AUTHORITY + PATH_HEIGHT);
    public static final Uri CONTENT_URI_GENDER = Uri.parse(
            CONTENT + AUTHORITY + PATH_GENDER);
    public static final Uri CONTENT_URI_UNIT_SYSTEM = Uri.parse(
            CONTENT + AUTHORITY + PATH_UNIT_SYSTEM);

    /**
     * Possible user gender values.
     */
    public enum Gender {
        /**
         * Declaration order is the integer encoding read by fromValue: MALE is 0 and FEMALE is 1,
         * so reordering changes what each integer means.
         */
        MALE,
        FEMALE;

        /**
         * Converts from a string representation of a gender to its
         * corresponding enum value.
         */
        public static Gender fromName(String type) {
            // Matching ignores case; an unknown or null name yields MALE, since equalsIgnoreCase
            // returns false for null.
            Gender[] types = values();
            for (Gender t : types) {
                if (t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return MALE;
        }

        /**
         * Converts from an integer representation of a gender to its
         * corresponding enum value.
         */
        public static Gender fromValue(int value) {
            Gender[] types = values();
            // Indexes by declaration order; negative or too large values fall back to MALE.
            if (value >= 0 && value < types.length) {
                return types[value];
            }
            return MALE;
        }
    }

    /**
     * Possible user authentication status values.
     */
    public enum AuthenticationStatus {
        /**
         * Declaration order is the integer encoding: SIGNED_IN is 0 and SIGNED_OUT is 1.
         */
        SIGNED_IN,
        SIGNED_OUT;

        /**
         * Converts from an integer representation of an authentication
         * status to its corresponding enum value.
         */
        public static AuthenticationStatus fromValue(int value) {
            AuthenticationStatus[] types = values();
            // Any value other than 0 or 1 is read as signed out.
            if (value >= 0 && value < types.length) {
                return types[value];
            }
            return SIGNED_OUT;
        }
    }

    /**
     * Possible unit system values.
     */
    public enum UnitSystem {
        /** Enum value for the SI unit system. */
        SI,
        /** Enum value for the Imperial unit system */
        IMPERIAL;

        /**
         * Converts from an integer representation of a unit system to its
         * corresponding enum value.
         */
        public static UnitSystem fromValue(int value) {
            UnitSystem[] types = values();
            // 0 gives SI and 1 gives IMPERIAL; any other value falls back to SI.
            if (value >= 0 && value < types.length) {
                return types[value];
            }
            return SI;
        }
    }

    /**
     * Defines the user profile table column names.
     */
    public interface UserProfileColumns {
        /** The column name for the property value */
        String VALUE = "value";
    }
}
