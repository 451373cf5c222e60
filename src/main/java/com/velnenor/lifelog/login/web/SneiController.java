/*
 * Builds the authorization URL for the Snei web login and turns the redirect that the web view
 * intercepts into an authorization code. The login URL carries a random state string. When the
 * redirect comes back, parseRedirectUrl reads the error, code and state from its query.
 * RedirectResponse keeps the code only when there was no error, the code is non-empty and the
 * returned state matches the one sent. login then passes a non-null code to LoginHandler under the
 * WEB_SNEI provider.
 */
package com.velnenor.lifelog.login.web;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.service.LoginHandler;

public class SneiController {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String REDIRECT_URI = "https://app.example/";

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = SneiController.class.getName();
    private static final String AUTH_URL = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/authorize";
    private static final String BASE_URL = "https://auth.api.sonyentertainmentnetwork.com";

    private SneiController() {
    }

    /**
     * Returns null for any redirect that failed, lacked a code or carried a different state, so
     * callers treat null as failure.
     */
    public static String getCode(String url, String state) {
        RedirectResponse response = parseRedirectUrl(url, state);
        return response.getCode();
    }

    public static void login(Context context, String code) {
        if (code != null) {
            LoginHandler.loginExistingUser(Authenticator.WEB_SNEI.getProvider(), code, context);
        }
    }

    /**
     * Authorization-code request. The server returns the state parameter in the redirect, and
     * RedirectResponse checks it there.
     */
    protected static String getLoginUrl(String stateString) {

        Uri uri = Uri.parse(AUTH_URL);

        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("response_type", "code");
        builder.appendQueryParameter("client_id", CLIENT_ID);
        builder.appendQueryParameter("redirect_uri", REDIRECT_URI);
        builder.appendQueryParameter("scope", "sso:none");
        builder.appendQueryParameter("prompt", "login");
        builder.appendQueryParameter("state", stateString);

        return builder.toString();
    }

    /**
     * Redirects are recognised by prefix, so any path or query after the redirect URI still
     * matches.
     */
    static boolean shouldHandleUrl(String url) {
        return url.startsWith(REDIRECT_URI);
    }

    private static RedirectResponse parseRedirectUrl(String url, String state) {
        RedirectResponse.ErrorBuilder eBuilder = new RedirectResponse.ErrorBuilder();
        eBuilder.errorCode = ErrorCode.NETWORK_ERROR;
        Uri uri = Uri.parse(url);

        String error = uri.getQueryParameter("error");
        // Any error parameter counts as a general error, even an empty one, because
        // getQueryParameter returns an empty string rather than null for a present but empty
        // value.
        if (error != null) {
            eBuilder.errorCode = ErrorCode.GENERAL_ERROR;
        } else {
            eBuilder.errorCode = ErrorCode.SUCCESS;
        }
        eBuilder.code = uri.getQueryParameter(("code"));
        eBuilder.state = uri.getQueryParameter(("state"));

        return new RedirectResponse(eBuilder, state);
    }

    private static class RedirectResponse {

        private final String mCode;

        private String getCode() {
            return mCode;
        }

        private RedirectResponse(ErrorBuilder eBuilder, String origRequestState) {
            // The state comparison rejects a redirect that belongs to another login attempt. For
            // example, sent state "ab12" with returned state "cd34" gives a null code.
            if (ErrorCode.SUCCESS.equals(eBuilder.errorCode) && !TextUtils.isEmpty(eBuilder.code)
                    && origRequestState.equals(eBuilder.state)) {

                mCode = eBuilder.code;

            } else {
                mCode = null;
            }
        }

        private static class ErrorBuilder {

            private ErrorCode errorCode;
            private String code;
            private String state;
        }
    }

    protected enum ErrorCode {
        SUCCESS,
        NETWORK_ERROR,
        GENERAL_ERROR
    }
}
