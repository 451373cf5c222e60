/*
 * Serves a read-only, single-value view of the user's profile to other apps through a
 * ContentResolver. Each supported path under the com.velnenor.lifelog.user authority is mapped by
 * the static UriMatcher to one code. query turns that code into a one-row MatrixCursor read from
 * the UserProfile built in onCreate, and getType turns it into an item MIME type. When profile
 * preferences change, the listener registered in onCreate maps the preference key to the matching
 * contract URI and calls notifyChange so observers can re-query. Inserts, deletes and updates all
 * throw.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.User;

public class UserProfileProvider extends ContentProvider {

    /**
     * Every cursor returned by query has this single column, so callers read the value at column
     * index 0 whatever path they asked for.
     */
    private static final String[] COLUMNS = {
            "value"
    };
    /**
     * Match codes returned by sUriMatcher. query and getType switch on the same codes, so a new
     * path needs a registration in the static block and a case in both switches.
     */
    private static final int HEIGHT = 0;
    private static final int WEIGHT = 1;
    private static final int HOURLY_CALORIE_BURN = 2;
    private static final int GENDER = 3;
    private static final int RUNNING_STRIDE_LENGTH = 4;
    private static final int WALKING_STRIDE_LENGTH = 5;
    private static final int BIRTHDAY = 6;
    private static final int UNIT_SYSTEM = 7;
    private static final int AUTHENTICATION_STATUS = 8;
    private static final int API_VERSION = 9;

    /**
     * Shared by all instances and filled once in the static initializer. Any URI not registered
     * there matches NO_MATCH (-1) and reaches the default branches, which throw
     * IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/height",
                HEIGHT);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/weight",
                WEIGHT);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/hourly_calorie_burn",
                HOURLY_CALORIE_BURN);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/gender",
                GENDER);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/running_stride_length",
                RUNNING_STRIDE_LENGTH);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/walking_stride_length",
                WALKING_STRIDE_LENGTH);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/birthday",
                BIRTHDAY);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/unit_system",
                UNIT_SYSTEM);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/authentication_status",
                AUTHENTICATION_STATUS);
        sUriMatcher.addURI("com.velnenor.lifelog.user",
                "/api_version",
                API_VERSION);
    }

    /**
     * Set only in onCreate and only when a Context is available. query reads every profile value
     * except the API version through it.
     */
    private UserProfile mUserProfile;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            // The listener is registered before the profile object is created, and both use the
            // same provider Context.
            User.addOnChangedListener(context, mPreferenceChangeListener);
            mUserProfile = new UserProfile(context);
        }
        // Returning true reports a successful start even when getContext() returned null and
        // nothing was set up.
        return true;
    }

    /**
     * Although it is declared after onCreate, this is an instance field initialiser, so the
     * listener already exists when onCreate passes it to User.addOnChangedListener.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                Logger.d(LogcatCategory.USER_PROFILE,
                        "onSharedPreferenceChanged : " + key);
                Context context = getContext();
                if (context != null) {
                    // Maps a stored preference key to the contract URI that clients watch; for
                    // example, a change to "step_length_float" notifies
                    // CONTENT_URI_WALKING_STRIDE_LENGTH. Keys not listed fall through the switch
                    // and send no notification.
                    switch (key) {
                        case "height_float":
                            context.getContentResolver()
                                    .notifyChange(UserProfileContract.CONTENT_URI_HEIGHT, null);
                            break;
                        case "weight_float":
                            context.getContentResolver()
                                    .notifyChange(UserProfileContract.CONTENT_URI_WEIGHT, null);
                            break;
                        case "gender":
                            context.getContentResolver()
                                    .notifyChange(UserProfileContract.CONTENT_URI_GENDER, null);
                            break;
                        case "step_length_float":
                            context.getContentResolver()
                                    .notifyChange(
                                            UserProfileContract.CONTENT_URI_WALKING_STRIDE_LENGTH,
                                            null);
                            break;
                        case "running_step_length_float":
                            context.getContentResolver()
                                    .notifyChange(
                                            UserProfileContract.CONTENT_URI_RUNNING_STRIDE_LENGTH,
                                            null);
                            break;
                        case "bmr":
                            context.getContentResolver()
                                    .notifyChange(
                                            UserProfileContract.CONTENT_URI_HOURLY_CALORIE_BURN,
                                            null);
                            break;
                        case "validatedBirthday":
                            context.getContentResolver()
                                    .notifyChange(UserProfileContract.CONTENT_URI_BIRTHDAY, null);
                            break;
                        // The "user" key is reported as a change in authentication status rather
                        // than in any single profile field.
                        case "user":
                            context.getContentResolver()
                                    .notifyChange(
                                            UserProfileContract.CONTENT_URI_AUTHENTICATION_STATUS,
                                            null);
                            break;
                    }
                }
            }
        };

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder){
        // The projection, selection, selection arguments and sort order are not read, and a
        // matched URI always yields exactly one row.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        switch (sUriMatcher.match(uri)) {
            case HEIGHT:
                // Height and weight are rounded to the nearest whole number with Math.round, so a
                // stored 175.6 is returned as 176 and 70.4 as 70. The hourly calorie burn and
                // stride lengths below keep their Float values.
                cursor.addRow(new Integer[]{Math.round(mUserProfile.getHeight())});
                break;
            case WEIGHT:
                cursor.addRow(new Integer[]{Math.round(mUserProfile.getWeight())});
                break;
            case HOURLY_CALORIE_BURN:
                cursor.addRow(new Float[]{mUserProfile.getHourlyCalorieBurn()});
                break;
            case GENDER:
                cursor.addRow(new Integer[]{mUserProfile.getGender()});
                break;
            case RUNNING_STRIDE_LENGTH:
                cursor.addRow(new Float[]{mUserProfile.getStrideLengthRunning()});
                break;
            case WALKING_STRIDE_LENGTH:
                cursor.addRow(new Float[]{mUserProfile.getStrideLengthWalking()});
                break;
            case BIRTHDAY:
                // The birthday is stored in the row as a Long, so clients read it with getLong.
                cursor.addRow(new Long[]{mUserProfile.getBirthday()});
                break;
            case UNIT_SYSTEM:
                cursor.addRow(new Integer[]{mUserProfile.getUnitSystem()});
                break;
            case AUTHENTICATION_STATUS:
                cursor.addRow(new Integer[]{mUserProfile.getAuthenticationStatus()});
                break;
            case API_VERSION:
                // The API version comes from the contract constant rather than the profile, so
                // this case does not touch mUserProfile.
                cursor.addRow(new Integer[]{UserProfileContract.API_VERSION});
                break;
            default:
                // An unmatched URI fails here before any cursor is returned.
                throw new IllegalArgumentException();
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Each match code maps to a vnd.android.cursor.item type, which marks every path as a
        // single item and matches the one-row cursors that query builds.
        switch (sUriMatcher.match(uri)) {
            case HEIGHT:
                type = "vnd.android.cursor.item/height";
                break;
            case WEIGHT:
                type = "vnd.android.cursor.item/weight";
                break;
            case HOURLY_CALORIE_BURN:
                type = "vnd.android.cursor.item/hourly_calorie_burn";
                break;
            case GENDER:
                type = "vnd.android.cursor.item/gender";
                break;
            case RUNNING_STRIDE_LENGTH:
                type = "vnd.android.cursor.item/running_stride_length";
                break;
            case WALKING_STRIDE_LENGTH:
                type = "vnd.android.cursor.item/walking_stride_length";
                break;
            case BIRTHDAY:
                type = "vnd.android.cursor.item/birthday";
                break;
            case UNIT_SYSTEM:
                type = "vnd.android.cursor.item/unit_system";
                break;
            case AUTHENTICATION_STATUS:
                type = "vnd.android.cursor.item/authentication_status";
                break;
            case API_VERSION:
                type = "vnd.android.cursor.item/api_version";
                break;
            default:
                throw new IllegalArgumentException();
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // The provider is read-only: insert, delete and update all throw
        // UnsupportedOperationException whatever the URI.
        throw new UnsupportedOperationException("insert is not supported");
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException("delete is not supported");
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException("update is not supported");
    }

}
