/*
 * Static helpers for the login flow: getting a usable Authentication, exchanging or refreshing
 * tokens with the server, storing what the server returns, and some network, analytics and
 * API-version checks. Token handling follows one path. getValidAuthentication falls back to
 * getAccessTokenFromRefreshToken, which, like getServerTokenData, gets a ServerTokenData from
 * ServerAuth and passes it to persistServerTokenData to write into AuthenticationStore. Callers
 * then reread the store instead of using the returned data, so the store is the state these
 * methods share. When no valid authentication can be had, getUserNameAvailability starts the login
 * service instead of asking the server.
 */
package com.velnenor.lifelog.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.HeartbeatEvent;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.AccountType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.build.ApiVersion;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.Connections;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.ServerTokenData;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.service.ServerAPIChecker;
import com.velnenor.lifelog.service.ServerAuth;
import com.velnenor.lifelog.service.ServerUserProfile;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.concurrent.TimeUnit;

public class LoginUtils {

    static final String SHOULD_TRY_LOGIN = "attempt_login";
    /**
     * Intent extra key that the web login activity reads as a boolean, to decide whether to open
     * further account screens after a login.
     */
    public static final String START_UI_EXTRA = "start_ui_extra";

    /**
     * Returns the stored authentication if it is valid. Otherwise it tries one refresh and reloads
     * the store, because the refresh writes the new tokens there instead of returning them.
     * Returns null when the refresh fails, so callers must check for null.
     */
    public static Authentication getValidAuthentication(Context context) {
        Authentication authentication = AuthenticationStore.loadAuthentication(context);
        if (!authentication.isValid()) {
            if (!getAccessTokenFromRefreshToken(context)) {
                return null;
            }
            authentication = AuthenticationStore.loadAuthentication(context);
        }
        return authentication;
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; in that case, as with no active network, the device
        // counts as offline.
        NetworkInfo networkInfo = connectivityManager != null
                ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The intent is limited to this app's package, so only a service in this app can receive the
     * LOGIN action. It is started through IntentUtils.startServiceWithExceptionHandling instead of
     * directly.
     */
    public static void startLoginService(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.velnenor.lifelog.LOGIN");
        intent.setPackage(context.getPackageName());

        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /**
     * Builds the account-type heartbeat from the provider of the stored authenticator and from
     * whether the user has more than one connection.
     */
    public static HeartbeatEvent createAccountTypeHeartbeatEvent(Context context) {
        Authenticator authenticator = SharedPreferencesHelper.getAuthenticator(context);
        AccountType accountType = Authenticator.translate(authenticator.getProvider());

        // On internal builds, an unrecognised provider is also reported to analytics.
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL && accountType == AccountType.UNKNOWN) {
            Logger.toAnalytics("Unrecognised login method : " + accountType);
        }

        User user = User.getUser(context, true);
        Connections[] connections = user.getConnections();
        // Zero or one connection counts as a single account; for example, 2 connections gives
        // true.
        boolean isConnectedToMultipleAccounts = !(connections.length <= 1);

        return EventFactory.createAccountTypeHeartbeatEvent(accountType.name(),
                isConnectedToMultipleAccounts);
    }
    
    /**
     * Exchanges the stored refresh token for a new access token and stores the result. A stored
     * expiry of -1 means no expiry; any other value must not be in the past. When there is no
     * refresh token, or it has expired, the method returns false without calling the server.
     */
    public static boolean getAccessTokenFromRefreshToken(Context context) {
        boolean refreshTokenResult = false;
        String refreshToken = AuthenticationStore.loadRefreshToken(context);
        long refreshTokenExpires = AuthenticationStore.loadRefreshTokenExpires(context);
        // For example, a stored expiry of 1000 ms with the current time at 2000 ms gives
        // hasExpired true.
        boolean hasExpired = refreshTokenExpires < System.currentTimeMillis();

        if (refreshToken != null && (refreshTokenExpires == -1 || !hasExpired)) {
            // refresh token has not expired, try to get a new access token
            ServerAuth serverAuth = new ServerAuth(context);
            ServerTokenData data = serverAuth.refreshServerToken();

            refreshTokenResult = persistServerTokenData(data, context);
        }
        return refreshTokenResult;
    }

    /**
     * Exchanges a sign-in provider's id token for server tokens and stores them if they are
     * complete. The raw data is returned whether or not storing succeeded, because the storing
     * result is ignored here.
     */
    public static ServerTokenData getServerTokenData(String idToken, String signInProvider,
            Context context) {
        ServerAuth auth = new ServerAuth(context);
        ServerTokenData data = auth.getServerTokenData(idToken, signInProvider);

        persistServerTokenData(data, context);

        return data;
    }

    public static ServerUserProfile.NameAvailability getUserNameAvailability(String name,
            Context context) {
        // Starts as ERROR and is replaced by the server's answer only when a valid authentication
        // exists. Without one, the login service is started and ERROR is returned. The ServerError
        // passed in is not read afterwards.
        ServerUserProfile.NameAvailability result = ServerUserProfile.NameAvailability.ERROR;
        Authentication authentication = LoginUtils.getValidAuthentication(context);
        if (authentication != null) {
            ServerUserProfile savedProfile = new ServerUserProfile(context);
            String serverAccessToken = authentication.getAccessToken();
            ServerError error = new ServerError();
            result = savedProfile.getNameAvailable(name, serverAccessToken, error);
        } else {
            startLoginService(context);
        }
        return result;
    }

    /**
     * Writes the tokens into AuthenticationStore and reports whether the access expiry parsed.
     * Returns false for null data, or when the access token, the token type or the access expiry
     * is empty.
     */
    private static boolean persistServerTokenData(ServerTokenData tokenData, Context context) {
        boolean result = false;

        if (tokenData != null) {
            // Check for mandatory fields
            String accessToken = tokenData.getAccessToken();
            String accessTokenType = tokenData.getTokenType();
            String accessTokenExpire = tokenData.getAccessTokenExpiresIn();

            // All three fields must be non-empty; otherwise nothing at all is written.
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(accessTokenType)
                    && !TextUtils.isEmpty(accessTokenExpire)) {
                // Access token and type is required and is therefore always present
                AuthenticationStore.saveAccessToken(context, tokenData.getAccessToken());
                AuthenticationStore.saveAccessTokenType(context, tokenData.getTokenType());

                // The refresh token is saved even when it is null or empty, because it is not
                // among the checked fields.
                AuthenticationStore.saveRefreshToken(context, tokenData.getRefreshToken());

                long now = System.currentTimeMillis();

                // The tokens are saved before the expiries are parsed. A parse failure therefore
                // leaves the new tokens stored with the old expiry values, and the method returns
                // false.
                try {
                    long accessTokenExpires = Long.parseLong(accessTokenExpire);
                    // The server gives expiries as relative seconds, and they are turned into
                    // absolute epoch milliseconds. For example, 3600 with now at 1,000,000 ms
                    // gives 4,600,000.
                    accessTokenExpires = now + TimeUnit.SECONDS.toMillis(accessTokenExpires);
                    AuthenticationStore.saveAccessTokenExpires(context, accessTokenExpires);

                    String refreshTokenExpire = tokenData.getRefreshTokenExpiresIn();
                    // Long.parseLong throws NumberFormatException, a subclass of
                    // IllegalArgumentException, for null or non-numeric text, and the catch below
                    // handles it.
                    long refreshTokenExpires = Long.parseLong(refreshTokenExpire);
                    // A value of zero or below leaves the stored refresh expiry unchanged,
                    // although result still becomes true.
                    if (refreshTokenExpires > 0) {
                        refreshTokenExpires = now + TimeUnit.SECONDS.toMillis(refreshTokenExpires);

                        AuthenticationStore.saveRefreshTokenExpires(context, refreshTokenExpires);
                    }

                    result = true;

                } catch (IllegalArgumentException e) {
                    // A parse failure is reported to analytics as an authentication error event,
                    // and result stays false.
                    final Event event = EventFactory.createEvent(EventCategory.AUTHENTICATION,
                            EventAction.ERROR,
                            "LogintUtils#persistServerTokenData - Failed parsing token expire time");
                    Analytics.createBuilder(AnalyticService.GOOGLE)
                            .setAccountType(com.velnenor.lifelog.activityengine.analytics.google.AccountType.CLIENT)
                            .addUserEvent(event)
                            .reportEvents();
                }
            }
        }
        Logger.d(LogcatCategory.LOGIN,
                "LogintUtils#persistServerTokenData, result:" + result);
        return result;
    }

    public static ApiVersion checkAPIVersion(Context context) {
        ApiVersion result;
        // A debug override for the API-version result takes precedence over asking the server.
        if (DebugUtils.isApiVersionResultSet()) {
            result = DebugUtils.getApiVersionResult();
        } else {
            ServerAPIChecker checker = new ServerAPIChecker(context);
            ServerError error = new ServerError();
            result = checker.checkAPIVersion(error);
        }
        return result;
    }
}
