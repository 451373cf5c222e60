/*
 * Holds the user's body profile (height, weight, gender, birthdays, step lengths, connections,
 * unit system) and keeps it in one SharedPreferences file. getPersistedUser rebuilds a User from
 * that file. For each number it takes the float key first, then the unit-bearing string from the
 * server, then a resource default or a value calculated from height and gender. persist writes the
 * float keys back. fromUserResponse stores a server profile as strings, reads it back through
 * getPersistedUser and persists it, so later loads use the float keys. UserRequest turns a User
 * into unit-formatted strings for Gson, imperial or metric by the user's unit system.
 */
package com.velnenor.lifelog.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract.Gender;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract.UnitSystem;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class User {

    public static final String USER_USERNAME = "user";

    /**
     * Height, weight, the step lengths and the default step lengths each have a string key and a
     * float key: the string key holds text with its unit as the server sent it, the float key
     * holds the converted number that persist writes. getPersistedUser reads the float key first.
     */
    private static final String USER_HEIGHT = "height";

    public static final String USER_WEIGHT_FLOAT = "weight_float";

    private static final String USER_WEIGHT = "weight";

    /**
     * Both birthday keys hold text parsed with BIRTHDAY_FORMATTER; persist writes
     * LocalDate.toString(), which is in the same year-month-day form.
     */
    private static final String USER_OLD_BIRTHDAY = "birthday";

    public static final String USER_GENDER_STRING = "gender";

    private static final String USER_WALK_STEP_LENGTH_STRING = "step_length";

    public static final String USER_WALK_STEP_LENGTH_FLOAT = "step_length_float";

    private static final String USER_RUN_STEP_LENGTH_STRING = "running_step_length";

    public static final String USER_RUN_STEP_LENGTH_FLOAT = "running_step_length_float";

    private static final String USER_DEFAULT_WALK_STEP_LENGTH_STRING = "default_step_length";

    private static final String USER_DEFAULT_RUN_STEP_LENGTH_STRING = "default_running_step_length";

    public static final String USER_HEIGHT_FLOAT = "height_float";

    private static final String USER_DEFAULT_WALK_STEP_LENGTH_FLOAT = "default_step_length_float";

    private static final String USER_DEFAULT_RUN_STEP_LENGTH_FLOAT = "default_running_step_length_float";

    /**
     * Holds a JSON array of Connections written by Gson; getPersistedUser reads it only when asked
     * to load connections.
     */
    private static final String USER_CONNECTIONS = "connections";

    /**
     * persist stores the hourly value computed by getHourlyBaseCalorieBurn() here, not a daily
     * figure.
     */
    public static final String USER_BASE_CALORIE_BURN = "bmr";

    private static final String USER_CREATED = "created";

    public static final String USER_VALIDATED_BIRTHDAY = "validatedBirthday";

    /**
     * Stored as the enum ordinal; when the key is absent getPersistedUser infers the system from
     * the stored weight text.
     */
    public static final String USER_UNITS_SYSTEM = "user_unit_system";

    public static final String USER_FIRST_WEIGHT_FLOAT = "first_weight_float";

    private String mUserName;

    /** Height in centimeter */
    private float mHeight;

    /** Weight in kilograms */
    private float mWeight;

    private Gender mGender;

    /** Birthday used when no validated birthday is set */
    private LocalDate mOldBirthday;

    /** Birthday that has been validated */
    private LocalDate mValidatedBirthday;

    /** Walking step length in centimeters */
    private float mWalkStepLength;

    /** Running step length in centimeters */
    private float mRunningStepLength;

    /**
     * Final, so set once at construction: from their own keys on load, or calculated from height
     * and gender when those keys are missing.
     */
    private final float mDefaultWalkingStepLength;

    private final float mDefaultRunningStepLength;

    /**
     * May be null, when connections were not loaded or none exist; getConnections returns an empty
     * array in that case.
     */
    private Connections[] mConnections;

    /**
     * Read from the bmr key at load (UNSET when absent), or 0 for a new empty user; the public
     * getter recomputes from the current profile instead of returning this field.
     */
    private final float mHourlyBaseCalorieBurn;

    private String mAccountCreatedDate;

    private UnitSystem mUnitSystem;

    /**
     * Application context, used by persist and delete to reach the preferences file.
     */
    private final Context mContext;

    /**
     * Sentinel for a missing float key; compared against floats it becomes -1f, so a stored value
     * of exactly -1 also reads as missing.
     */
    private static final long UNSET = -1;

    /**
     * Walking step = height × factor, e.g. a male of 180 cm gets 180 × 0.415 = 74.7 cm.
     */
    private static final float HEIGHT_TO_WALKING_STRIDE_LENGTH_FACTOR_MALE = 0.415f;

    private static final float HEIGHT_TO_WALKING_STRIDE_LENGTH_FACTOR_FEMALE = 0.413f;

    /**
     * Running step = walking step × 1.6, e.g. 74.7 cm → 119.52 cm.
     */
    private static final float WALK_TO_RUNNING_STRIDE_LENGTH_FACTOR = 1.6f;

    /**
     * Age used for the calorie estimate while no validated birthday is set.
     */
    private static final int DEFAULT_AGE_IN_YEARS = 30;

    /**
     * Parses both stored birthdays and prints the birthday sent in UserRequest.
     */
    public static final DateTimeFormatter BIRTHDAY_FORMATTER = DateTimeFormat.forPattern("YYYY-MM-dd");

    public static final LocalDate DEFAULT_BIRTHDAY = new LocalDate(1981, 1, 1);

    /**
     * This is static, so every User instance shares one first weight. It stays 0 until
     * setFirstWeight is called or a stored value is loaded.
     */
    private static float mFirstWeight;

    /**
     * String snapshot of a User for Gson, with the SerializedName values as JSON keys; lengths and
     * weight carry unit text so they appear in the user's chosen units.
     */
    public class UserRequest implements Serializable {

        private static final float CENTIMETRES_IN_AN_INCH = 2.54f;

        private static final int INCHES_IN_A_FOOT = 12;

        private static final String UNIT_INCHES = "in";

        private static final String UNIT_FEET = "ft";

        /**
         * Yields text such as "5 ft 11 in".
         */
        private static final String UNIT_COMBINED_IMPERIAL_FORMAT = "%d " + UNIT_FEET + " %d " + UNIT_INCHES;

        private static final String UNIT_POUNDS = "lbs";

        private static final String UNIT_CENTIMETER = "cm";

        /**
         * Kilograms per pound, so dividing kilograms by it gives pounds.
         */
        private static final float KILOGRAM_TO_POUND = 0.45359236f;

        private static final String UNIT_KILOGRAM = "kg";

        private static final long serialVersionUID = 1L;

        @SerializedName("username") private String mUsername;

        @SerializedName("height") private String mHeight;

        @SerializedName("weight") private String mWeight;

        @SerializedName("gender") private String mGender;

        @SerializedName("validatedBirthday") private String mValidatedBirthday;

        @SerializedName("stepLength") private String mWalkStepLength;

        @SerializedName("runningStepLength") private String mRunningStepLength;

        @SerializedName("created") private String mCreatedDate;

        /**
         * Copies the User's values once, so later changes to the User are not reflected. Gender
         * goes through getGender and is never null. The birthday comes from getBirthday, so the
         * validated one is used when present.
         */
        private UserRequest(final User user) {
            super();
            mCreatedDate = user.getAccountCreatedDate();
            mUsername = user.getUsername();
            mGender = user.getGender().name();

            final UnitSystem unitSystem = user.getUnitSystem();

            mHeight = unitSystem == UnitSystem.IMPERIAL ? formatSiLengthToImperialFormat(user.getHeight())
                    : formatSiLengthInCentimeters(user.getHeight());

            mWeight = unitSystem == UnitSystem.IMPERIAL ? formatSiWeightToImperialFormat(user.getWeight())
                    : formatSiWeightInKg(user.getWeight());

            mValidatedBirthday = BIRTHDAY_FORMATTER.print(user.getBirthday());

            mWalkStepLength = unitSystem == UnitSystem.IMPERIAL ? formatSiLengthToImperialFormat(user.getWalkStepLength())
                    : formatSiLengthInCentimeters(user.getWalkStepLength());

            mRunningStepLength = unitSystem == UnitSystem.IMPERIAL ? formatSiLengthToImperialFormat(user
                    .getRunningStepLength()) : formatSiLengthInCentimeters(user.getRunningStepLength());
        }

        /**
         * Rounds to whole inches before splitting, so the inch part stays 0..11 for non-negative
         * input: 180 cm / 2.54 = 70.87 → 71 in → 5 ft 11 in. Locale.US keeps ASCII digits whatever
         * the default locale is.
         */
        private String formatSiLengthToImperialFormat(final float lengthInCentimetres) {
            final int inches = Math.round(lengthInCentimetres / CENTIMETRES_IN_AN_INCH);
            final int feet = inches / INCHES_IN_A_FOOT;
            final int remainingInches = inches % INCHES_IN_A_FOOT;
            return String.format(Locale.US, UNIT_COMBINED_IMPERIAL_FORMAT, feet, remainingInches);

        }

        /**
         * Rounds to whole centimetres: 175.6 → "176 cm".
         */
        private String formatSiLengthInCentimeters(final float lengthInCentimeter) {
            final int kilos = Math.round(lengthInCentimeter);
            return kilos + " " + UNIT_CENTIMETER;
        }

        private String formatSiWeightToImperialFormat(final float weightInKg) {
            // 70 kg / 0.45359236 = 154.32 → "154 lbs".
            final int pounds = Math.round(weightInKg / KILOGRAM_TO_POUND);
            return pounds + " " + UNIT_POUNDS;
        }

        private String formatSiWeightInKg(final float weightInKg) {
            final int kilos = Math.round(weightInKg);
            return kilos + " " + UNIT_KILOGRAM;
        }

        @Override public String toString() {
            return "UserRequest{" +
                    "mUsername='" + mUsername + '\'' +
                    ", mHeight='" + mHeight + '\'' +
                    ", mWeight='" + mWeight + '\'' +
                    ", mGender='" + mGender + '\'' +
                    ", mValidatedBirthday='" + mValidatedBirthday + '\'' +
                    ", mWalkStepLength='" + mWalkStepLength + '\'' +
                    ", mRunningStepLength='" + mRunningStepLength + '\'' +
                    ", mCreatedDate='" + mCreatedDate + '\'' +
                    '}';
        }
    }

    /**
     * Retrieves a new instance of {@link User} with empty values.
     *
     * @param context any Android Context object
     * @return an instance of {@link User} with empty values
     */
    public static User newEmptyUser(final Context context) {
        // The empty name, the resource defaults for weight and height, and an hourly burn of 0
        // stand until the profile is filled in.
        final String userName = "";
        final float weight = getDefaultWeight(context);
        final float height = getDefaultHeight(context);
        final float hourlyCalorieBaseBurn = 0;
        // The unit system comes from the device locale because no stored choice exists yet.
        final UnitSystem unitSystem = getLocaleBasedUnitSystem();
        final Gender defaultGender = Gender.MALE;
        // Step lengths calculated from the default height
        final float defaultWalkStepLength = getCalculatedWalkStepLength(defaultGender, height);
        final float defaultRunStepLength = getCalculatedRunStepLength(defaultGender, height);
        // The creation time is now, as ISO 8601 text.
        final String createdDate = TimestampFormatter.toIso8601(System.currentTimeMillis());
        // The validated birthday is null, so hasValidBirthday() is false and the calorie estimate
        // uses the default age. The current and default step lengths start equal.
        return new User(userName, height, weight, defaultGender, DEFAULT_BIRTHDAY, null, defaultWalkStepLength,
                defaultRunStepLength, defaultWalkStepLength, defaultRunStepLength, null, hourlyCalorieBaseBurn,
                createdDate, unitSystem.ordinal(), context);
    }

    /**
     * Every build goes through here; the unit system arrives as an ordinal and is turned back into
     * the enum.
     */
    private User(String userName, float height, float weight, Gender gender, LocalDate oldBirthday,
            LocalDate validatedBirthday, float walkStepLength, float runningStepLength, float defaultStepLength,
            float defaultRunningStepLength, Connections[] connections, float hourlyBaseCalorieBurn,
            String accountCreatedDate, int unitSystem, Context context) {
        mUserName = userName;
        mHeight = height;
        mWeight = weight;
        mGender = gender;
        mOldBirthday = oldBirthday;
        mValidatedBirthday = validatedBirthday;
        mWalkStepLength = walkStepLength;
        mRunningStepLength = runningStepLength;
        mDefaultWalkingStepLength = defaultStepLength;
        mDefaultRunningStepLength = defaultRunningStepLength;
        // Copies the array so later changes to the caller's array don't reach this User.
        mConnections = connections != null ? connections.clone() : null;
        mHourlyBaseCalorieBurn = hourlyBaseCalorieBurn;
        mAccountCreatedDate = accountCreatedDate;
        mUnitSystem = UnitSystem.fromValue(unitSystem);
        // Keeps the application context rather than the one passed in, so the User does not hold
        // the caller's context.
        mContext = context.getApplicationContext();
    }

    /**
     * Stores the profile the server returned and reads it back as a User. The server's values are
     * strings with their units, so they go under the string keys that getUser converts; the float
     * keys are removed so that no value of an earlier profile takes precedence.
     */
    public static User fromUserResponse(final UserResponse response, final Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove(USER_HEIGHT_FLOAT).remove(USER_WEIGHT_FLOAT).remove(USER_UNITS_SYSTEM)
                .remove(USER_WALK_STEP_LENGTH_FLOAT).remove(USER_RUN_STEP_LENGTH_FLOAT)
                .remove(USER_DEFAULT_WALK_STEP_LENGTH_FLOAT).remove(USER_DEFAULT_RUN_STEP_LENGTH_FLOAT);
        // Values go in exactly as the server sent them. The birthday strings must match
        // BIRTHDAY_FORMATTER, or the read-back below throws.
        editor.putString(USER_USERNAME, response.getUsername());
        editor.putString(USER_HEIGHT, response.getHeight());
        editor.putString(USER_WEIGHT, response.getWeight());
        editor.putString(USER_GENDER_STRING, response.getGender());
        editor.putString(USER_OLD_BIRTHDAY, response.getOldBirthday());
        editor.putString(USER_VALIDATED_BIRTHDAY, response.getValidatedBirthDay());
        editor.putString(USER_WALK_STEP_LENGTH_STRING, response.getWalkStepLength());
        editor.putString(USER_RUN_STEP_LENGTH_STRING, response.getRunningStepLength());
        editor.putString(USER_DEFAULT_WALK_STEP_LENGTH_STRING, response.getDefaultStepLength());
        editor.putString(USER_DEFAULT_RUN_STEP_LENGTH_STRING, response.getDefaultRunningStepLength());
        // The hourly burn is numeric already, so it goes straight to its float key.
        editor.putFloat(USER_BASE_CALORIE_BURN, response.getHourlyBaseCalorieBurn());
        editor.putString(USER_CREATED, response.getCreatedDate());
        // Connections are written only when present; otherwise any JSON stored earlier stays.
        if (response.getConnections() != null) {
            editor.putString(USER_CONNECTIONS, new Gson().toJson(Arrays.asList(response.getConnections())));
        }
        // commit writes synchronously, so the values are stored before they are read back.
        editor.commit();
        // Loads with connections, so the persisted User carries them too.
        User user = getPersistedUser(context, true);
        // Writes the converted float keys and the inferred unit system, so later loads skip the
        // string parsing.
        user.persist();
        return user;
    }

    public UserRequest toUserRequest() {
        return new UserRequest(this);
    }

    /**
     * Clears every key in the file, first weight included, but the static first weight in memory
     * keeps its value.
     */
    public void delete() {
        getSharedPreferences(mContext).edit().clear().apply();
    }

    /**
     * With loadConnections false the connections stay null and getConnections returns an empty
     * array; persisting that User writes no connections key, so the stored JSON is kept.
     */
    public static User getUser(final Context context, final boolean loadConnections) {
        return getPersistedUser(context, loadConnections);
    }

    public static User getUser(final Context context) {
        return getPersistedUser(context, false);
    }

    /**
     * Writes every field as its float or string key. mOldBirthday is non-null for every User built
     * here, so its toString is safe to call.
     */
    public void persist() {
        SharedPreferences.Editor editor = getSharedPreferences(mContext).edit();
        editor.putString(USER_USERNAME, getUsername());

        editor.putString(USER_GENDER_STRING, getGender().name());

        editor.putString(USER_OLD_BIRTHDAY,  mOldBirthday.toString());

        // A null validated birthday reads back as absent in getPersistedUser.
        editor.putString(USER_VALIDATED_BIRTHDAY, mValidatedBirthday != null ? mValidatedBirthday.toString() : null);

        editor.putFloat(USER_HEIGHT_FLOAT, getHeight());

        editor.putInt(USER_UNITS_SYSTEM, getUnitSystem().ordinal());

        editor.putFloat(USER_WEIGHT_FLOAT, getWeight());

        editor.putFloat(USER_DEFAULT_RUN_STEP_LENGTH_FLOAT, getDefaultRunningStepLength());

        // First weight is static, so this stores the value shared by all instances.
        editor.putFloat(USER_FIRST_WEIGHT_FLOAT, getFirstWeight());

        editor.putFloat(USER_DEFAULT_WALK_STEP_LENGTH_FLOAT, getDefaultWalkStepLength());

        editor.putFloat(USER_RUN_STEP_LENGTH_FLOAT, getRunningStepLength());
        editor.putFloat(USER_WALK_STEP_LENGTH_FLOAT, getWalkStepLength());

        // Stores the hourly burn computed from the current weight, height, gender and age.
        editor.putFloat(USER_BASE_CALORIE_BURN, getHourlyBaseCalorieBurn());

        editor.putString(User.USER_CREATED, getAccountCreatedDate());

        Connections[] connections = getConnections();
        // Only a non-empty list is written; an empty one leaves any stored JSON in place.
        if (connections.length > 0) {

            List<Connections> connectionsList = Arrays.asList(connections);
            Gson gson = new Gson();
            String json = gson.toJson(connectionsList);
            editor.putString(USER_CONNECTIONS, json);

        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * The listener fires on a change to any key in the preferences file, including writes from
     * persist, fromUserResponse and delete.
     */
    public static void addOnChangedListener(
            final Context appContext, SharedPreferences.OnSharedPreferenceChangeListener onChangeListener) {
        registerListener(appContext, onChangeListener);
    }

    public static void removeUserOnChangedListener(
            final Context appContext, SharedPreferences.OnSharedPreferenceChangeListener onChangeListener) {
        unregisterListener(appContext, onChangeListener);
    }

    /**
     * Matches only locales equal to Locale.UK or Locale.US; every other locale, plain English
     * without a country included, gets SI.
     */
    private static UnitSystem getLocaleBasedUnitSystem() {
        final Locale locale = Locale.getDefault();
        final UnitSystem defaultUnitSystem;
        if (Locale.UK.equals(locale) || Locale.US.equals(locale)) {
            defaultUnitSystem = UnitSystem.IMPERIAL;
        } else {
            defaultUnitSystem = UnitSystem.SI;
        }
        return defaultUnitSystem;
    }

    public void setUnitSystem(UnitSystem unitsSystem) {
        mUnitSystem = unitsSystem;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setWeight(float weight) {
        this.mWeight = weight;
    }

    /**
     * Static: changes the first weight seen by every User; persist stores it.
     */
    public static void setFirstWeight(float firstWeight){ mFirstWeight = firstWeight; }

    public void setWalkStepLength(float walkStepLength) {
        this.mWalkStepLength = walkStepLength;
    }

    public void setRunStepLength(float runStepLength) {
        this.mRunningStepLength = runStepLength;
    }

    public void setHeight(float height) {
        this.mHeight = height;
    }

    public void setValidatedBirthday(LocalDate birthday) {
        mValidatedBirthday = birthday;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public void setCreatedDate(String createdDate) {
        mAccountCreatedDate = createdDate;
    }

    public String getUsername() {
        return mUserName;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getWeight() {
        return mWeight;
    }

    public float getFirstWeight() {
        return mFirstWeight;
    }

    public UnitSystem getUnitSystem() {
        return mUnitSystem;
    }

    public Gender getGender() {
        // Falls back to MALE when no gender is set.
        return mGender != null ? mGender : Gender.MALE;
    }

    public LocalDate getBirthday() {
        // The validated birthday wins; otherwise the old one, which is non-null for every User
        // built here.
        return mValidatedBirthday != null ? mValidatedBirthday : mOldBirthday;
    }

    public float getWalkStepLength() {
        return mWalkStepLength;
    }

    public float getRunningStepLength() {
        return mRunningStepLength;
    }

    public Connections[] getConnections() {
        // Returns a copy, so callers can't change the stored array.
        return mConnections != null ? mConnections.clone() : new Connections[0];
    }

    /** Adds a connection to this user; persist() stores it. */
    public void addConnection(Connections connection) {
        // Builds a new array one longer and puts the new connection last, e.g. 2 existing → length
        // 3, new one at index 2.
        Connections[] connections = getConnections();
        mConnections = Arrays.copyOf(connections, connections.length + 1);
        mConnections[connections.length] = connection;
    }

    public float getDefaultWalkStepLength() {
        return mDefaultWalkingStepLength;
    }

    public float getDefaultRunningStepLength() {
        return mDefaultRunningStepLength;
    }

    public float getHourlyBaseCalorieBurn() {
        // Computed afresh from current values each call, so changes to weight, height, gender or
        // birthday show at once.
        return getHourlyBaseCalorieBurn(getWeight());
    }

    private float getHourlyBaseCalorieBurn(float weight) {
        Gender gender = getGender();
        float height = getHeight();
        int yearsOld = DEFAULT_AGE_IN_YEARS;
        // Only a validated birthday gives a real age (whole years up to today); otherwise the age
        // stays at the default 30.
        if (hasValidBirthday()) {
            final LocalDate birthday = getBirthday();
            yearsOld = Years.yearsBetween(birthday, new LocalDate()).getYears();
        }
        int genderConstant;
        // getGender never returns null, so the switch is safe; any gender other than MALE or
        // FEMALE gets -78.
        switch (gender) {
            case MALE:
                genderConstant = 5;
                break;
            case FEMALE:
                genderConstant = -161;
                break;
            default:
                genderConstant = -78;
        }

        // Daily basal metabolic rate spread over the hours of a day
        return (float) ((10 * weight + 6.25 * height - 5 * yearsOld + genderConstant) / TimeUnit.DAYS.toHours(1));
    }

    public boolean hasValidBirthday() {
        return mValidatedBirthday != null;
    }

    public String getAccountCreatedDate() {
        // Falls back to a fixed ISO 8601 timestamp when no creation date is stored.
        return mAccountCreatedDate != null ? mAccountCreatedDate : "2014-03-01T00:00:00.000Z";
    }

    public static float getDefaultWeight(Context context) {
        // The integer resource is returned as a float in kilograms; getDefaultHeight does the same
        // in centimetres.
        return context.getResources().getInteger(R.integer.profile_default_weight_kg_unit);
    }

    public static float getDefaultHeight(Context context) {
        return context.getResources().getInteger(R.integer.profile_default_height_cm_unit);
    }

    @Override
    public String toString() {
        return "User{" +
                "mUsername='" + mUserName + '\'' +
                ", mHeight='" + mHeight + '\'' +
                ", mWeight='" + mWeight + '\'' +
                ", mGender=" + mGender +
                ", mOldBirthday='" + mOldBirthday + '\'' +
                ", mValidatedBirthday='" + mValidatedBirthday + '\'' +
                ", mWalkStepLength='" + mWalkStepLength + '\'' +
                ", mRunningStepLength='" + mRunningStepLength + '\'' +
                ", mConnections=" + Arrays.toString(mConnections) +
                ", mDefaultWalkingStepLength='" + mDefaultWalkingStepLength + '\'' +
                ", mDefaultRunningStepLength='" + mDefaultRunningStepLength + '\'' +
                ", mHourlyBaseCalorieBurn=" + mHourlyBaseCalorieBurn +
                ", mAccountCreatedDate='" + mAccountCreatedDate + '\'' +
                ", mUnitSystem=" + mUnitSystem +
                ", getHourlyBaseCalorieBurn=" + getHourlyBaseCalorieBurn() +
                '}';
    }

    public static SharedPreferences getSharedPreferences(final Context context) {
        // Every key of this class lives in this one private file, which delete clears completely.
        return context.getSharedPreferences("move_access_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Builds a User from stored keys without writing anything. Step lengths depend on gender and
     * height, so those are resolved first.
     */
    private static User getPersistedUser(final Context context, boolean loadConnections) {
        final SharedPreferences prefs = getSharedPreferences(context);

        // Handling connections
        Connections[] cons = null;
        if (loadConnections) {
            String json = prefs.getString(USER_CONNECTIONS, null);
            Gson gson = new Gson();
            // Gson returns null for a null string, so a missing key leaves cons null.
            cons = gson.fromJson(json, Connections[].class);
        }

        // Handling username
        String userName = prefs.getString(USER_USERNAME, null);

        // Handling height
        float height = prefs.getFloat(USER_HEIGHT_FLOAT, UNSET);
        // Height precedence: the float key, then the stored unit text converted to centimetres,
        // then the resource default.
        if (height == UNSET) {
            String heightStr = prefs.getString(USER_HEIGHT, null);
            if (heightStr != null) {
                height = ImperialUnitHelpers.getDistanceInCentimeters(heightStr);
            } else {
                height = context.getResources().getInteger(R.integer.profile_default_height_cm_unit);
            }
        }

        // Handling weight
        float weight = prefs.getFloat(USER_WEIGHT_FLOAT, UNSET);
        if(weight == UNSET) {
            String weightStr = prefs.getString(User.USER_WEIGHT, null);
            if (weightStr != null) {
                weight = ImperialUnitHelpers.getWeightInKilograms(weightStr);
            } else {
                weight = context.getResources().getInteger(R.integer.profile_default_weight_kg_unit);
            }
        }

        // Loads first weight only while the static is still 0, so a value already set in memory
        // wins over the stored one.
        if (mFirstWeight == 0) {
            mFirstWeight = prefs.getFloat(USER_FIRST_WEIGHT_FLOAT, 0);
        }

        // Handling unit system
        UnitSystem unitSystem;
        final int unitSystemIndex = prefs.getInt(User.USER_UNITS_SYSTEM, -1);
        // An ordinal is stored only by persist; without one, the unit text of the server weight
        // decides, and SI is used when that is missing too.
        if(unitSystemIndex > -1){
            unitSystem = UnitSystem.fromValue(unitSystemIndex);
        } else {
            final String weightString = prefs.getString(USER_WEIGHT, null);
            if(weightString != null) {
                final boolean hasImperialUnits = ImperialUnitHelpers.isImperialWeightMeasurement(weightString);
                unitSystem = hasImperialUnits ? UnitSystem.IMPERIAL : UnitSystem.SI;
            } else {
                unitSystem = UnitSystem.SI;
            }

        }

        //Handling gender
        String genderStr = prefs.getString(USER_GENDER_STRING, null);
        Gender gender = Gender.fromName(genderStr);
        // A name that Gender.fromName can't match, or no stored gender, falls back to MALE.
        if(gender == null) {
            gender = Gender.MALE;
        }

        // Handling birthday
        String oldBirthdayStr = prefs.getString(USER_OLD_BIRTHDAY, null);
        final LocalDate oldBirthday;
        if (oldBirthdayStr != null) {
            // Malformed stored text makes parse throw, so the whole load fails.
            oldBirthday = LocalDate.parse(oldBirthdayStr, BIRTHDAY_FORMATTER);
        } else {
            oldBirthday = DEFAULT_BIRTHDAY;
        }

        // Handling birthday
        String validatedBirthdayStr = prefs.getString(USER_VALIDATED_BIRTHDAY, null);
        final LocalDate validatedBirthday;
        if (validatedBirthdayStr != null) {
            validatedBirthday = LocalDate.parse(validatedBirthdayStr, BIRTHDAY_FORMATTER);
        } else {
            validatedBirthday = null;
        }

        //Handling default walk step length
        float defaultWalkStepLength = prefs.getFloat(USER_DEFAULT_WALK_STEP_LENGTH_FLOAT, UNSET);
        // Falls back to a value calculated from the gender and height resolved above.
        if (defaultWalkStepLength == UNSET) {
            String defaultWalkStepLengthStr = prefs.getString(USER_DEFAULT_WALK_STEP_LENGTH_STRING, null);
            if (defaultWalkStepLengthStr != null) {
                defaultWalkStepLength = ImperialUnitHelpers.getDistanceInCentimeters(defaultWalkStepLengthStr);
            } else {
                defaultWalkStepLength = getCalculatedWalkStepLength(gender, height);
            }
        }

        //Handling walk step length
        float walkStepLength = prefs.getFloat(USER_WALK_STEP_LENGTH_FLOAT, UNSET);
        if (walkStepLength == UNSET) {
            String walkStepLengthStr = prefs.getString(USER_WALK_STEP_LENGTH_STRING, null);
            if (walkStepLengthStr != null) {
                walkStepLength = ImperialUnitHelpers.getDistanceInCentimeters(walkStepLengthStr);
            } else {
                // Without a stored value, the current step equals the default, which is why the
                // default is resolved first.
                walkStepLength = defaultWalkStepLength;
            }
        }

        //Handling default running step length
        float defaultRunningStepLength = prefs.getFloat(USER_DEFAULT_RUN_STEP_LENGTH_FLOAT, UNSET);
        if (defaultRunningStepLength == UNSET) {
            String defaultRunningStepLengthStr = prefs.getString(USER_DEFAULT_RUN_STEP_LENGTH_STRING, null);
            if (defaultRunningStepLengthStr != null) {
                defaultRunningStepLength = ImperialUnitHelpers.getDistanceInCentimeters(defaultRunningStepLengthStr);
            } else {
                // Calculated as walking step × 1.6, from the same gender and height.
                defaultRunningStepLength = getCalculatedRunStepLength(gender, height);
            }
        }

        //Handling running step length
        float runningStepLength = prefs.getFloat(USER_RUN_STEP_LENGTH_FLOAT, UNSET);
        if (runningStepLength == UNSET) {
            String runningStepLengthStr = prefs.getString(USER_RUN_STEP_LENGTH_STRING, null);
            if (runningStepLengthStr != null) {
                runningStepLength = ImperialUnitHelpers.getDistanceInCentimeters(runningStepLengthStr);
            } else {
                runningStepLength = defaultRunningStepLength;
            }
        }

        // Kept as stored, or UNSET when absent.
        final float hourlyBaseCalorie = prefs.getFloat(USER_BASE_CALORIE_BURN, UNSET);
        final String accountCreatedDate = prefs.getString(USER_CREATED, null);

        return new User(userName, height, weight, gender, oldBirthday, validatedBirthday, walkStepLength,
                runningStepLength, defaultWalkStepLength, defaultRunningStepLength, cons, hourlyBaseCalorie,
                accountCreatedDate, unitSystem.ordinal(), context);
    }

    private static float getCalculatedWalkStepLength(Gender gender, float height) {
        // Any gender other than MALE uses the female factor.
        return height * (gender == Gender.MALE ? HEIGHT_TO_WALKING_STRIDE_LENGTH_FACTOR_MALE : HEIGHT_TO_WALKING_STRIDE_LENGTH_FACTOR_FEMALE);
    }

    private static float getCalculatedRunStepLength(Gender gender, float height) {
        return getCalculatedWalkStepLength(gender, height) * WALK_TO_RUNNING_STRIDE_LENGTH_FACTOR;
    }

    private static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener l) {
        // A null listener is ignored here and in unregisterListener.
        if (l != null) {
            User.getSharedPreferences(context).registerOnSharedPreferenceChangeListener(l);
        }
    }

    private static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener l) {
        if (l != null) {
            User.getSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(l);
        }
    }
}
