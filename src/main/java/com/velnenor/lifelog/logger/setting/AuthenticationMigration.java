package com.velnenor.lifelog.logger.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.TimeZone;

/**
 * Migration of preference based authentication to AuthenticationStore.
 */
class AuthenticationMigration {
    /**
     * The legacy AuthenticationManager's identifier of the access token object,
     * {@link android.content.SharedPreferences} access token key. Value returned
     * will be a JSON serialization of {@link Token}.
     */
    private static final String MIGRATE_ACCESS_TOKEN_PREFERENCE_KEY =
            "access_token";

    /**
     * The legacy AuthenticationManager's identifier of the Lifelog API user id,
     * {@link SharedPreferences} user ID key.
     */
    private static final String MIGRATE_USER_ID_PREFERENCE_KEY =
            "user_id";

    /**
     * The legacy AuthenticationManager's identifier of old access token object,
     * {@link SharedPreferences} access token key. Value returned will be JSON
     * serialization of {@link YAuth} object.
     * This is only used in migration.
     */
    private static final String MIGRATE_YAUTH_PREFERENCE_LEGACY_KEY =
            "access";

    /**
     * The legacy AuthenticationManager's {@link SharedPreferences} name.
     */
    private static final String MIGRATE_MOVE_ACCESS_PREFERENCE =
            "move_access_prefs";

    private AuthenticationMigration() {
    }

    /**
     * Migrate AuthenticationManager to AuthenticationStore.
     *
     * @param context Application context.
     * @return        {@code true} if migration have taken place.
     */
    static boolean migrate(Context context) {
        Token token = getLegacyAccessToken(context);
        String userId = getUserId(context);
        boolean migrated = false;

        // Nothing is migrated and the legacy preferences are kept unless a non-empty user id
        // exists. A legacy token without a user id is therefore never moved, and each later call
        // reads the preferences again. The result is true even when no token was stored.
        if (!TextUtils.isEmpty(userId)) {
            migrated = true;
            AuthenticationStore.saveUserId(context, userId);
            if (token != null) {
                String accessToken = token.getToken();
                String expires = token.getExpireDate();
                if (!TextUtils.isEmpty(accessToken)) {
                    AuthenticationStore.saveAccessToken(context, accessToken);
                    AuthenticationStore.saveAccessTokenType(
                            context,
                            token.getType());
                }
                if (!TextUtils.isEmpty(expires)) {
                    try {
                        // This removes the offset written in the string and adds the device's
                        // current zone offset, the same as timeFromString in AuthenticationStore.
                        // Example: time 10,000,000, parsed offset 3,600,000 and local offset
                        // 7,200,000 give 13,600,000. The catch below also drops the
                        // IllegalArgumentException that saveAccessTokenExpires throws when the
                        // result is -1 or lower.
                        Pair<Long, Integer> timeAndOffset =
                                TimestampFormatter.fromIso8601(expires);
                        // We need to get the local time here
                        long localExpiresTime = timeAndOffset.first
                                + TimeZone.getDefault()
                                .getOffset(System.currentTimeMillis())
                                - timeAndOffset.second;
                        AuthenticationStore.saveAccessTokenExpires(
                                context,
                                localExpiresTime);
                    } catch (IllegalArgumentException e) {
                        // Ignore not ISO 8601 time
                    }
                }
            }
            // Both token keys are removed even when the token was unreadable or had no parseable
            // expiry, so a failed part is not retried on a later call. apply() writes
            // asynchronously.
            cleanUp(context);
        }
        return migrated;
    }

    /**
     * Clean up residue from migration.
     * This is done when the new user id has been saved.
     */
    private static void cleanUp(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(MIGRATE_USER_ID_PREFERENCE_KEY);
        editor.remove(MIGRATE_ACCESS_TOKEN_PREFERENCE_KEY);
        editor.remove(MIGRATE_YAUTH_PREFERENCE_LEGACY_KEY);
        editor.apply();
    }

    /**
     * Get the current access token from preferences. In authentication storage
     * the access token is stored as a json object using following strategy:
     * - get access token (called "token") from json
     * - convert access token into json. That object includes token ("token")
     *   type ("type") expires ("expires")
     *
     * @param context Application context.
     * @return        Lifelog API access token.
     */
    private static Token getLegacyAccessToken(final Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        Token token = null;
        // Try the newer accessToken preference
        if (prefs.contains(MIGRATE_ACCESS_TOKEN_PREFERENCE_KEY)) {
            String accessTokenString = prefs.getString(
                    MIGRATE_ACCESS_TOKEN_PREFERENCE_KEY, "");
            if (!TextUtils.isEmpty(accessTokenString)) {
                try {
                    Gson gson = new GsonBuilder().create();
                    token = gson.fromJson(accessTokenString, Token.class);
                } catch (JsonSyntaxException e) {
                    Logger.d(
                            "getAccessToken results in JsonSyntaxException: ",
                            e);
                }
            }
        } else if (prefs.contains(MIGRATE_YAUTH_PREFERENCE_LEGACY_KEY)) {
            // Try the older legacy (Y) accessToken preference
            String yAuthString = prefs.getString(
                    MIGRATE_YAUTH_PREFERENCE_LEGACY_KEY, "");
            if (!TextUtils.isEmpty(yAuthString)) {
                try {
                    Gson gson = new GsonBuilder().create();
                    // The legacy value wraps a Token under its own "token" field, so the same
                    // mapping is reused one level down.
                    YAuth yAuth = gson.fromJson(yAuthString, YAuth.class);
                    token = yAuth.getToken();
                } catch (JsonSyntaxException e) {
                    Logger.d(
                            "getAccessToken results in JsonSyntaxException: ",
                            e);
                }
            }
        }
        return token;
    }

    /**
     * Gets the current persisted user ID from the "user_id" preference.
     * @param context Application context.
     * @return Lifelog API user ID.
     */
    private static String getUserId(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        // Returns null when the key is absent. migrate treats an empty stored string the same as
        // absence.
        return prefs.getString(MIGRATE_USER_ID_PREFERENCE_KEY, null);
    }

    private static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences(
                MIGRATE_MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
    }

    /**
     * JSON object mapping for access token data structure.
     * Not used outside of this class.
     */
    private static class Token {
        /**
         * Gson fills these fields through the names below. A key missing from the JSON leaves its
         * field null, so every getter may return null.
         */
        @SerializedName("token")
        private String mToken;

        @SerializedName("type")
        private String mType;

        @SerializedName("expires")
        private String mExpireDate;

        /**
         * Gets the access token.
         * @return the access token.
         */
        public String getToken() {
            return mToken;
        }

        /**
         * Gets the type of access token.
         * @return the access token type or null if not known.
         */
        public String getType() {
            return mType;
        }

        /**
         * Gets the expire date of access token, e.g.
         * "2012-07-23T12:35:56+00:00".
         * @return the expire date or null if not known.
         */
        public String getExpireDate() {
            return mExpireDate;
        }
    }

    /**
     * JSON object mapping for Y authentication wrapper. This class (and
     * subclass {@link Token}) is only used in migration.
     */
    private static class YAuth {
        @SerializedName("token")
        private Token mToken;

        /**
         * Gets the access token wrapper.
         * @return The token object which holds the access token, token type and
         *         expire date/time.
         */
        public Token getToken() {
            return mToken;
        }
    }

}
