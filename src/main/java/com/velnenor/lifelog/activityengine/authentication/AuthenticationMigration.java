/*
 * Moves a user id and access token from a legacy private SharedPreferences file into
 * AuthenticationStore. migrate reads the user id and a JSON token, then copies the token, its type
 * and its parsed expiry where present. It then removes the legacy keys. The token can be stored
 * under two keys: the newer one holds the token object directly, while the oldest one wraps it
 * under a "token" field. The nested YAuth and Token classes exist only as Gson targets for these
 * two layouts.
 */
package com.velnenor.lifelog.activityengine.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.logging.Logger;

public class AuthenticationMigration {

    private static final String MIGRATE_MOVE_ACCESS_PREFERENCE = "move_access_prefs";

    private static final String MIGRATE_ACCESS_TOKEN_PREFERENCE_KEY = "access_token";

    private static final String MIGRATE_USER_ID_PREFERENCE_KEY = "user_id";

    private static final String MIGRATE_YAUTH_PREFERENCE_LEGACY_KEY = "access";


    private AuthenticationMigration() {
        // Exists only to defeat instantiation.
    }

    /**
     * Perform authentication migration. Migration is of the old user id,
     * old access token and expire date.
     *
     * @param context Used to access old shared preferences.
     * @return True if migration performed, false if nothing to migrate.
     */
    public static boolean migrate(Context context) {
        Token legacyToken = getLegacyAccessToken(context);
        String oldUserId = getUserId(context);

        boolean migratedUserToken = false;

        // Everything depends on the user id. Without one, nothing is saved or removed, so a legacy
        // token stored alone stays in the file and the method returns false.
        if (!TextUtils.isEmpty(oldUserId)) {

            AuthenticationStore.saveUserId(context, oldUserId);

            if (legacyToken != null) {
                String oldToken = legacyToken.getToken();
                String oldExpireString = legacyToken.getExpireDate();

                if (!TextUtils.isEmpty(oldToken)) {
                    AuthenticationStore.saveAccessToken(context, oldToken);
                    // The type is saved only together with a non-empty token. It can be null when
                    // the JSON had no "type" field, because Gson leaves absent fields null.
                    AuthenticationStore.saveAccessTokenType(context, legacyToken.getType());
                }

                if (!TextUtils.isEmpty(oldExpireString)) {
                    try {
                        // Only the first element of the parsed pair is stored as the expiry. The
                        // Integer element is discarded.
                        Pair<Long, Integer> oldExpireData = TimestampFormatter.fromIso8601(
                                oldExpireString);
                        AuthenticationStore.saveAccessTokenExpires(context, oldExpireData.first);
                    } catch (IllegalArgumentException e) {
                        // Expire date could not be parsed; it is not migrated.
                    }
                }
            }

            // Runs whenever a user id existed, even if the token was missing, malformed or had an
            // unparseable expiry. Any legacy data that could not be migrated is therefore dropped.
            cleanUp(context);

            migratedUserToken = true;
        }

        return migratedUserToken;

    }


    /**
     * Removes the old credentials from the SharedPreferences' storage.
     * This method should only be invoked after the credentials has been
     * migrated to the AuthenticationStore.
     *
     * @see #migrate(android.content.Context)
     * @param context The context of the old shared preferences.
     */
    private static void cleanUp(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(MIGRATE_USER_ID_PREFERENCE_KEY);
        editor.remove(MIGRATE_ACCESS_TOKEN_PREFERENCE_KEY);
        editor.remove(MIGRATE_YAUTH_PREFERENCE_LEGACY_KEY);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // later reads in this process already see the keys removed.
        editor.apply();
    }

    private static Token getLegacyAccessToken(Context context) {
        Token result = null;

        SharedPreferences prefs = getAppSharedPreferences(context);

        String oldToken = MIGRATE_ACCESS_TOKEN_PREFERENCE_KEY;
        // This checks that the key is present, not that its value is non-empty. An empty value
        // under this key therefore stops the fallback to the oldest format, and the result is
        // null.
        if (prefs.contains(oldToken)) {
            // new format
            String json = prefs.getString(oldToken, "");
            if (!TextUtils.isEmpty(json)) {
                // Have access token, try to deserialize
                try {
                    // Malformed JSON is logged and treated as no token. A stored JSON null also
                    // yields null.
                    result = new GsonBuilder().create()
                            .fromJson(json, Token.class);
                } catch (JsonSyntaxException e) {
                    Logger.d("getAccessToken results in JsonSyntaxException: ", e);
                    result = null;
                }
            }
        } else if (prefs.contains(MIGRATE_YAUTH_PREFERENCE_LEGACY_KEY)) {
            // oldest format.
            String json = prefs.getString(MIGRATE_YAUTH_PREFERENCE_LEGACY_KEY, "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    YAuth yAuth = new GsonBuilder().create().fromJson(json, YAuth.class);
                    // If the wrapper has no "token" field, this yields null, just as when no token
                    // was found.
                    result = yAuth.getToken();
                } catch (JsonSyntaxException e) {
                    Logger.d("getAccessToken results in JsonSyntaxException: ", e);
                    result = null;
                }
            }
        }
        return result;
    }


    private static String getUserId(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        // A null default lets migrate treat a missing id the same as an empty one through
        // TextUtils.isEmpty.
        return prefs.getString(MIGRATE_USER_ID_PREFERENCE_KEY, null);
    }

    private static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences(MIGRATE_MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
    }

    private static class YAuth {
        @SerializedName("token")
        private Token mToken;

        public Token getToken() {
            return mToken;
        }
    }

    /**
     * Field names map to the JSON keys "token", "type" and "expires". The expiry stays a string
     * until migrate parses it.
     */
    private static class Token {

        @SerializedName("token")
        private String mToken;
        @SerializedName("type")
        private String mType;
        @SerializedName("expires")
        private String mExpireDate;

        public String getToken() {
            return mToken;
        }

        public String getType() {
            return mType;
        }

        public String getExpireDate() {
            return mExpireDate;
        }
    }

}
