package com.velnenor.lifelog.logger.setting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Pair;

import com.velnenor.lifelog.activityengine.authentication.AES;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.activityengine.authentication.Decryptor;
import com.velnenor.lifelog.activityengine.authentication.RSA;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.provider.AuthenticationProvider;

import java.util.TimeZone;

/**
 * The static facade used to store/remove entries for Oauth token.
 */
public class AuthenticationStore {
    /**
     * Value used when no time is available.
     */
    public static final long NO_TIME = -1L;
    /**
     * Each array holds the matching KEY_ value as the only argument for STRING_SELECTION. A
     * renamed key must change in both places, or reads and deletes miss the rows that saves write.
     */
    private static final String[] SELECTION_ARGS_USER_ID = {"userId"};
    private static final String[] SELECTION_ARGS_ACCESS_TOKEN = {"accessToken"};
    private static final String[] SELECTION_ARGS_ACCESS_TOKEN_TYPE = {"accessTokenType"};
    private static final String[] SELECTION_ARGS_ACCESS_TOKEN_EXPIRES = {"accessTokenExpires"};
    private static final String[] SELECTION_ARGS_AES_REFRESH_TOKEN = {"primaryRefreshToken"};
    private static final String[] SELECTION_ARGS_AES_REFRESH_TOKEN_IV = {"primaryRefreshTokenIV"};
    private static final String[] SELECTION_ARGS_RSA_REFRESH_TOKEN = {"secondaryRefreshToken"};
    private static final String[] SELECTION_ARGS_REFRESH_TOKEN_EXPIRES = {"refreshTokenExpires"};
    /**
     * The selection on the column that contains the key.
     */
    private static final String STRING_SELECTION = "key = ?";
    /**
     * The key in the database for user ID string entry.
     */
    private static final String KEY_USER_ID = "userId";
    /**
     * The key in the database for access token string entry.
     */
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    /**
     * The key in the database for access token type string entry.
     */
    private static final String KEY_ACCESS_TOKEN_TYPE = "accessTokenType";
    /**
     * The key in the database for access token expires string entry.
     */
    private static final String KEY_ACCESS_TOKEN_EXPIRES = "accessTokenExpires";
    /**
     * The key in the database for refresh token string entry.
     */
    private static final String KEY_AES_REFRESH_TOKEN = "primaryRefreshToken";
    /**
     * The key in the database for refresh token string entry.
     */
    private static final String KEY_RSA_REFRESH_TOKEN = "secondaryRefreshToken";
    /**
     * The key in the database for primary refresh token iv string entry.
     */
    private static final String KEY_AES_REFRESH_TOKEN_IV = "primaryRefreshTokenIV";
    /**
     * The key in the database for refresh token expires string entry.
     */
    private static final String KEY_REFRESH_TOKEN_EXPIRES = "refreshTokenExpires";
    /**
     * The alias for the key used in primary encrypt way.
     */
    private static final String AES_KEY_ALIAS = "AuthenticationAESKey";
    /**
     * The alias for the key used in secondary encrypt way.
     */
    private static final String RSA_KEY_ALIAS = "AuthenticationRSAKey";

    /**
     * Hidden constructor.
     */
    private AuthenticationStore() {
    }

    /**
     * Loads a user ID from the Authentication storage.
     * If there is no entry for id in AuthenticationProvider then an attempt
     * to migrate from the AuthenticationManager will be made.
     * Blocking IO will be performed. Call in off UI thread context.
     *
     * @param context  Context used to access storage.
     * @return  User ID for current login, or null if there is none.
     */
    @WorkerThread
    public static String loadUserId(Context context) {
        // Migration runs only when no user id row exists, and a stored empty string is returned as
        // is. After a successful migration the value is read again from the provider.
        String userId = getStringValue(context, SELECTION_ARGS_USER_ID);
        if (userId == null && AuthenticationMigration.migrate(context)) {
            userId = getStringValue(context, SELECTION_ARGS_USER_ID);
        }
        return userId;
    }

    /**
     * Stores a user ID to Authentication storage.
     * @param context  Context used to access storage.
     * @param userId   User ID to store.
     * @throws IllegalArgumentException  If {@code userId} is {@code null}.
     */
    @WorkerThread
    public static void saveUserId(Context context, String userId) throws IllegalArgumentException {
        if (userId == null) {
            throw new IllegalArgumentException("userId must not be null");
        }
        setStringValue(context, KEY_USER_ID, userId);
    }

    /**
     * Removes the entry containing the user ID from the Authentication storage.
     * @param context  Context used to access storage.
     */
    @WorkerThread
    public static void deleteUserId(Context context) {
        deleteStringValue(context, SELECTION_ARGS_USER_ID);
    }

    /**
     * Loads an access token from the Authentication storage.
     * If there is no entry for id in AuthenticationProvider then an attempt
     * to migrate from the AuthenticationManager will be made.
     * Blocking IO will be performed. Call in off UI thread context.
     *
     * @param context  Context used to access storage.
     * @return         Access token for current login, or null if there is none.
     */
    @WorkerThread
    public static String loadAccessToken(Context context) {
        String accessToken = getStringValue(context, SELECTION_ARGS_ACCESS_TOKEN);
        // Same pattern as loadUserId: migrate on a missing row, then read again.
        if (accessToken == null && AuthenticationMigration.migrate(context)) {
            accessToken = getStringValue(context, SELECTION_ARGS_ACCESS_TOKEN);
        }
        return accessToken;
    }

    /**
     * Stores an accessToken to Authentication storage.
     * @param context      Context used to access storage.
     * @param accessToken  Access token to store.
     * @throws IllegalArgumentException  If {@code accessToken} is {@code null}.
     */
    @WorkerThread
    public static void saveAccessToken(Context context, String accessToken) throws IllegalArgumentException {
        if (accessToken == null) {
            throw new IllegalArgumentException("accessToken must not be null");
        }
        setStringValue(context, KEY_ACCESS_TOKEN, accessToken);
    }

    /**
     * Removes the entry containing the access token from the Authentication
     * storage.
     * @param context  Context used to access storage.
     */
    @WorkerThread
    public static void deleteAccessToken(Context context) {
        deleteStringValue(context, SELECTION_ARGS_ACCESS_TOKEN);
    }

    /**
     * Loads an access token type from the Authentication storage.
     * If there is no entry for id in AuthenticationProvider then an attempt
     * to migrate from the AuthenticationManager will be made.
     * Blocking IO will be performed. Call in off UI thread context.
     *
     * @param context  Context used to access storage.
     * @return  Access token type for current login, or null if there is none.
     */
    @WorkerThread
    public static String loadAccessTokenType(Context context) {
        String accessTokenType = getStringValue(context, SELECTION_ARGS_ACCESS_TOKEN_TYPE);
        if (accessTokenType == null && AuthenticationMigration.migrate(context)) {
            accessTokenType = getStringValue(context, SELECTION_ARGS_ACCESS_TOKEN_TYPE);
        }
        return accessTokenType;
    }

    /**
     * Stores an accessTokenType to Authentication storage.
     * @param context          Context used to access storage.
     * @param accessTokenType  Access token type to store.
     * @throws IllegalArgumentException  If {@code accessTokenType} is {@code null}.
     */
    @WorkerThread
    public static void saveAccessTokenType(Context context, String accessTokenType) throws IllegalArgumentException {
        if (accessTokenType == null) {
            throw new IllegalArgumentException("accessTokenType must not be null");
        }
        setStringValue(context, KEY_ACCESS_TOKEN_TYPE, accessTokenType);
    }

    /**
     * Removes the entry containing the access token type from the Authentication
     * storage.
     * @param context  Context used to access storage.
     */
    @WorkerThread
    public static void deleteAccessTokenType(Context context) {
        deleteStringValue(context, SELECTION_ARGS_ACCESS_TOKEN_TYPE);
    }

    /**
     * Loads an access token expires time from the Authentication storage.
     * If there is no entry for id in AuthenticationProvider then an attempt
     * to migrate from the AuthenticationManager will be made.
     * Blocking IO will be performed. Call in off UI thread context.
     *
     * @param context  Context used to access storage.
     * @return  Time of access token expiry as ms since epoch, or -1 if there is none.
     */
    @WorkerThread
    public static long loadAccessTokenExpires(Context context) {
        String timeString = getStringValue(context, SELECTION_ARGS_ACCESS_TOKEN_EXPIRES);

        if (timeString == null && AuthenticationMigration.migrate(context)) {
            timeString = getStringValue(context, SELECTION_ARGS_ACCESS_TOKEN_EXPIRES);
        }

        // NO_TIME is returned only for a missing entry. Any exception from parsing a stored string
        // reaches the caller.
        return timeString != null ? timeFromString(timeString) : NO_TIME;
    }

    /**
     * Stores an accessToken expires time to Authentication storage.
     * @param context  Context used to access storage.
     * @param expires  Expires time as ms since epoch when access token is invalid.
     * @throws IllegalArgumentException  If {@code expires} is negative.
     */
    @WorkerThread
    public static void saveAccessTokenExpires(Context context, long expires) {
        // Rejects NO_TIME (-1) and anything lower, while 0 is accepted.
        if (expires <= NO_TIME) {
            throw new IllegalArgumentException("expires must not be negative");
        }
        setStringValue(context, KEY_ACCESS_TOKEN_EXPIRES, TimestampFormatter.toIso8601(expires));
    }

    /**
     * Removes the entry containing the access token expires time from the
     * Authentication storage.
     * @param context  Context used to access storage.
     */
    @WorkerThread
    public static void deleteAccessTokenExpires(Context context) {
        deleteStringValue(context, SELECTION_ARGS_ACCESS_TOKEN_EXPIRES);
    }

    /**
     * Loads a refresh token from the Authentication storage.
     *
     * @param context  Context used to access storage.
     * @return  Refresh token for current login, or null if there is none.
     */
    @WorkerThread
    public static String loadRefreshToken(Context context) {
        Decryptor decryptor = null;
        String refreshToken = null;
        // On M and later the AES entry is used only when both the ciphertext and its IV are
        // stored. If either is missing, the RSA entry is tried instead, so a value written through
        // the RSA path stays readable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            refreshToken = getStringValue(context, SELECTION_ARGS_AES_REFRESH_TOKEN);
            String iv = getStringValue(context, SELECTION_ARGS_AES_REFRESH_TOKEN_IV);
            if (iv != null && refreshToken != null) {
                decryptor = new AES.AESDecryptor(AES_KEY_ALIAS, iv);
                if (!decryptor.init()) {
                    Logger.d(
                            LogcatCategory.DEFAULT,
                            "Failed init primary decryptor",
                            decryptor.getException());
                    Logger.toAnalytics(
                            "Failed init AES decryptor " + decryptor.getException());
                    // An AES init failure returns null without falling back to the RSA entry.
                    return null;
                }
            }
        }
        // Reached on pre-M devices, or on M and later when no complete AES entry exists.
        if (decryptor == null) {
            refreshToken = getStringValue(context, SELECTION_ARGS_RSA_REFRESH_TOKEN);
            if (refreshToken != null) {
                decryptor = new RSA.RSADecryptor(RSA_KEY_ALIAS);
                if (!decryptor.init()) {
                    Logger.d(
                            LogcatCategory.DEFAULT,
                            "Failed init secondary decryptor",
                            decryptor.getException());
                    Logger.toAnalytics(
                            "Failed init RSA decryptor " + decryptor.getException());
                    return null;
                }
            }
        }

        if (decryptor != null) {
            // A failed decryption leaves refreshToken null, so the caller gets null rather than
            // the ciphertext.
            if ((refreshToken = decryptor.decrypt(refreshToken)) == null) {
                if (decryptor instanceof RSA.RSADecryptor) {
                    Logger.d(
                            LogcatCategory.DEFAULT,
                            "Failed decrypt with secondary decryptor",
                            decryptor.getException());
                } else {
                    Logger.d(
                            LogcatCategory.DEFAULT,
                            "Failed decrypt with primary decryptor",
                            decryptor.getException());
                }
            }
        }
        return refreshToken;
    }

    /**
     * Stores an refreshToken to Authentication storage.
     * @param context       Context used to access storage.
     * @param refreshToken  Refresh token to store.
     * @throws IllegalArgumentException  If {@code refreshToken} is {@code null}.
     */
    @WorkerThread
    public static void saveRefreshToken(Context context, String refreshToken) throws IllegalArgumentException {
        if (refreshToken == null) {
            throw new IllegalArgumentException("refreshToken must not be null");
        }
        // On M and later only the AES ciphertext and IV are written. An existing RSA entry is left
        // in place, and loadRefreshToken prefers the AES pair when both exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AES.AESEncryptor aesEncryptor = new AES.AESEncryptor(AES_KEY_ALIAS);
            // Init and encryption failures are only logged. Nothing is written, no exception is
            // thrown, and any refresh token stored before remains.
            if (!aesEncryptor.init()) {
                Logger.d(
                        LogcatCategory.DEFAULT,
                        "Failed init primary encryptor",
                        aesEncryptor.getException());
                Logger.toAnalytics(
                        "Failed init AES encryptor " + aesEncryptor.getException());
            } else {
                String iv = aesEncryptor.getIV();
                String refreshTokenCrypt = aesEncryptor.encrypt(refreshToken);

                if (iv != null && refreshTokenCrypt != null) {
                    // Ciphertext and IV are written as two separate inserts. The stored IV must
                    // belong to this ciphertext for loadRefreshToken to decrypt it.
                    setStringValue(context, KEY_AES_REFRESH_TOKEN, refreshTokenCrypt);
                    setStringValue(context, KEY_AES_REFRESH_TOKEN_IV, iv);
                } else {
                    Logger.d(
                            LogcatCategory.DEFAULT,
                            "Failed encrypt with primary encryptor",
                            aesEncryptor.getException());
                }
            }
        } else {
            RSA.RSAEncryptor encryptor = new RSA.RSAEncryptor(RSA_KEY_ALIAS, context);
            if (!encryptor.init()) {
                Logger.d(
                        LogcatCategory.DEFAULT,
                        "Failed init secondary encryptor",
                        encryptor.getException());
                Logger.toAnalytics(
                        "Failed init RSA encryptor " + encryptor.getException());
            } else {
                String refreshTokenCrypt = encryptor.encrypt(refreshToken);
                if (refreshTokenCrypt != null) {
                    setStringValue(context, KEY_RSA_REFRESH_TOKEN, refreshTokenCrypt);
                } else {
                    Logger.d(
                            LogcatCategory.DEFAULT,
                            "Failed encrypt with  secondary encryptor",
                            encryptor.getException());
                }
            }
        }
    }

    /**
     * Removes the entry containing the refresh token from the Authentication storage.
     * @param context  Context used to access storage.
     */
    @WorkerThread
    public static void deleteRefreshToken(Context context) {
        // All three entries are removed regardless of API level. The refresh token expiry is a
        // separate entry that only deleteRefreshTokenExpires removes.
        deleteStringValue(context, SELECTION_ARGS_AES_REFRESH_TOKEN);
        deleteStringValue(context, SELECTION_ARGS_AES_REFRESH_TOKEN_IV);
        deleteStringValue(context, SELECTION_ARGS_RSA_REFRESH_TOKEN);
    }

    /**
     * Loads a refresh token expires time from the Authentication storage.
     *
     * @param context  Context used to access storage.
     * @return  Time of refresh token expiry as ms since epoch,
     *          or -1 if there is none.
     */
    @WorkerThread
    public static long loadRefreshTokenExpires(Context context) {
        // No migration is attempted here because migrate writes no refresh token data.
        String timeString = getStringValue(context, SELECTION_ARGS_REFRESH_TOKEN_EXPIRES);
        return timeString != null ? timeFromString(timeString) : NO_TIME;
    }

    /**
     * Stores an refresh token expires time to Authentication storage.
     * @param context  Context used to access storage.
     * @param expires  Expires time as ms since epoch when refresh token is invalid.
     * @throws IllegalArgumentException  If {@code expires} is negative.
     */
    @WorkerThread
    public static void saveRefreshTokenExpires(Context context, long expires) {
        if (expires <= NO_TIME) {
            throw new IllegalArgumentException("expires must not be negative");
        }
        setStringValue(context, KEY_REFRESH_TOKEN_EXPIRES, TimestampFormatter.toIso8601(expires));
    }

    /**
     * Removes the entry containing the refresh token expires time from the Authentication storage.
     * @param context  Context used to access storage.
     */
    @WorkerThread
    public static void deleteRefreshTokenExpires(Context context) {
        deleteStringValue(context, SELECTION_ARGS_REFRESH_TOKEN_EXPIRES);
    }

    /**
     * Loads {@linkplain Authentication} object from Authentication.
     * This method handles migration from AuthenticationManager.
     * Blocking IO will be performed. Call in off UI thread context.
     *
     * @param context  Context used to access storage.
     * @return         The current {@link Authentication}
     *                 (same as {@link #loadAuthenticationFromProvider}), the
     *                 available data will be migrated and the data is reloaded
     *                 if Authentication is not complete, meaning any parts of
     *                 userId, accessToken and expiration time are missing.
     *
     * @see AuthenticationStore#loadAuthenticationFromProvider
     */
    @WorkerThread
    public static Authentication loadAuthentication(Context context) {
        Authentication authentication = loadAuthenticationFromProvider(context);
        // A missing user id, access token or expiry triggers migration and a second read. The
        // reload happens even when migrate() returns false. Because the expiry counts, a store
        // with no expiry runs the legacy check on every call.
        if (authentication.getUserId() == null
                || authentication.getAccessToken() == null
                || authentication.getExpirationTime() == NO_TIME) {
            // We have no complete authentication data
            AuthenticationMigration.migrate(context);
            authentication = loadAuthenticationFromProvider(context);
        }
        return authentication;
    }

    /**
     * Deletes all values from the Authentication storage and removes the
     * keys used for encryption.
     * @param context  Context used to access storage.
     */
    public static void clearStore(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // No selection is passed, so every row is targeted, refresh token entries included, before
        // the cipher keys are removed.
        contentResolver.delete(AuthenticationProvider.URI_STRINGS, null, null);
        clearKeys();
    }

    /**
     * The current authentication is delivered in form of a
     * Authentication object which holds
     * the current Lifelog API user id from the {@code userId},
     * access token string from {@code accessToken},
     * access token type from {@code accessTokenType} and
     * access token expiration in time as milliseconds since epoch from
     * {@code accessTokenExpires}.
     *
     * @param context  Context used to access storage.
     * @return         The current {@link Authentication}.
     */
    private static Authentication loadAuthenticationFromProvider(Context context) {
        String userId = null;
        String accessToken = null;
        String accessTokenType = null;
        String expiresString = null;
        ContentResolver contentResolver = context.getContentResolver();
        // One query reads all rows and keeps only the four access-token keys. Other keys, such as
        // the refresh token rows, are ignored, and if a key appears twice the last row wins.
        // try-with-resources skips close() for a null cursor, which leaves every field null and
        // the expiry at NO_TIME.
        try (Cursor cursor = contentResolver.query(
                AuthenticationProvider.URI_STRINGS,
                null,
                null,
                null,
                null)) {
            if (cursor != null) {
                int keyIndex = cursor.getColumnIndexOrThrow("key");
                int valueIndex = cursor.getColumnIndexOrThrow("value");
                String key;
                while (cursor.moveToNext()) {
                    key = cursor.getString(keyIndex);
                    if (key != null) {
                        switch (key) {
                            case KEY_USER_ID:
                                userId = cursor.getString(valueIndex);
                                break;
                            case KEY_ACCESS_TOKEN:
                                accessToken = cursor.getString(valueIndex);
                                break;
                            case KEY_ACCESS_TOKEN_TYPE:
                                accessTokenType = cursor.getString(valueIndex);
                                break;
                            case KEY_ACCESS_TOKEN_EXPIRES:
                                expiresString = cursor.getString(valueIndex);
                                break;
                        }
                    }
                }
            }
        }
        long expires = NO_TIME;
        if (expiresString != null) {
            expires = timeFromString(expiresString);
        }
        return new AuthenticationImpl(userId, accessToken, accessTokenType, expires);
    }

    /**
     * Removes the offset parsed from the string and adds the device's zone offset at the moment of
     * the call, not at the stored time. Example: time 10,000,000, parsed offset 3,600,000 and
     * local offset 7,200,000 give 13,600,000.
     */
    private static long timeFromString(String iso8601) {
        // We need to get the local time here
        Pair<Long, Integer> timeAndOffset = TimestampFormatter.fromIso8601(iso8601);
        return timeAndOffset.first
                - timeAndOffset.second
                + TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Gets a string value from AuthenticationProvider.
     *
     * @param context  Context used to access storage.
     * @param key      Key to use for query to AuthenticationProvider.
     * @return         Value in AuthenticationProvider for given {@code key}.
     */
    private static String getStringValue(Context context, String[] key) {
        String value = null;
        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = contentResolver.query(
                AuthenticationProvider.URI_STRINGS,
                null,
                STRING_SELECTION,
                key,
                null)) {
            // Only the first matching row is read. No row or a null cursor gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int valueIndex = cursor.getColumnIndexOrThrow("value");
                value = cursor.getString(valueIndex);
            }
        }
        return value;
    }

    /**
     * Set a string value in AuthenticationProvider.
     *
     * @param context     Context used to access storage.
     * @param key         Key to use for setting the value in AuthenticationProvider.
     * @param stringValue Value to save for {@code key}.
     */
    private static void setStringValue(Context context, String key, String stringValue) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", stringValue);
        // Writes through insert. Whether an existing row for the key is replaced is up to
        // AuthenticationProvider, and getStringValue reads only the first match.
        contentResolver.insert(AuthenticationProvider.URI_STRINGS, values);
    }

    /**
     * Deletes saved string value with given key.
     *
     * @param context     Context used to access storage.
     * @param key         Key to use for deleting row.
     */
    private static void deleteStringValue(Context context, String[] key) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(AuthenticationProvider.URI_STRINGS, STRING_SELECTION, key);
    }

    /**
     * Removes the keys used by the primary and secondary cryptors.
     */
    private static void clearKeys() {
        // Both removals are attempted and failures are only logged, so clearStore does not report
        // whether the keys are gone.
        if (!AES.clear(AES_KEY_ALIAS)) {
            Logger.d(LogcatCategory.DEFAULT, "Failed remove key used by primary cryptor");
        }
        if (!RSA.clear(RSA_KEY_ALIAS)) {
            Logger.d(LogcatCategory.DEFAULT, "Failed remove key used by secondary cryptor");
        }
    }

    /**
     * Authentication object that contains all Authentication
     * information.
     */
    private static class AuthenticationImpl implements Authentication {
        /**
         * An immutable snapshot of one read. Any of the strings may be null and the expiry may be
         * NO_TIME.
         */
        private final String mUserId;
        private final String mAccessToken;
        private final String mAccessTokenType;
        private final long mExpirationTime;

        private AuthenticationImpl(
                String userId,
                String accessToken,
                String accessTokenType,
                long time) {
            mUserId = userId;
            mAccessToken = accessToken;
            mAccessTokenType = accessTokenType;
            mExpirationTime = time;
        }

        @Override
        public String getUserId() {
            return mUserId;
        }

        @Override
        public String getAccessToken() {
            return mAccessToken;
        }

        @Override
        public String getAccessTokenType() {
            return mAccessTokenType;
        }

        @Override
        public long getExpirationTime() {
            return mExpirationTime;
        }

        @Override
        public boolean isValid() {
            // NO_TIME counts as not expired, so a non-empty token with an unknown expiry is valid.
            // The user id is not checked. Example: expiry 1,000 is still valid at time 1,000 and
            // expired at 1,001.
            boolean isExpired = mExpirationTime != NO_TIME
                    && mExpirationTime < System.currentTimeMillis();
            Logger.d(LogcatCategory.LOGIN, "AuthenticationStore.AuthenticationImpl#isValid, "
                    + "isExpired: " + isExpired + " mExpirationTime: "
                    + mExpirationTime);
            return !(isExpired || TextUtils.isEmpty(mAccessToken));
        }
    }
}
