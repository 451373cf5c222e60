package com.velnenor.lifelog.login.web;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.service.LoginHandler;

/**
 * Builds the QQ OAuth login URL and takes the access token from the redirect that the web view
 * intercepts.
 */
public class QQController {

    private static final String LOG_TAG = QQController.class.getName();
    private static final boolean DEBUG = false;

    private static final String BASE_URL = "https://graph.qq.com";
    private static final String AUTH_URL = BASE_URL + "/oauth2.0/authorize";
    private static final String QQ_OAUTH_PAGE_URI = "http://xui.ptlogin2.qq.com";

    private static final String RESPONSE_TYPE = "token";
    private static final String CLIENT_ID = "YOUR_QQ_CLIENT_ID";
    private static final String REDIRECT_URI = "www.qq.com";
    /**
     * shouldHandleUrl matches redirects by this prefix, so it must stay in step with REDIRECT_URI.
     */
    private static final String REDIRECT_CHECK_URI = "http://" + REDIRECT_URI;
    private static final String SCOPE = "get_user_info";

    private QQController() {
    }


    protected enum ErrorCode {
        SUCCESS, NETWORK_ERROR, GENERAL_ERROR
    }


    /**
     * Returns null unless the redirect has no error, a non-empty token and the same state that was
     * sent.
     */
    public static String getToken(Context context, String url, String state) {
        RedirectResponse response = parseRedirectUrl(url, state);
        return response.getToken();
    }


    /**
     * A null token starts no login, so no listener callback follows.
     */
    public static void login(Context context, String oauthToken) {
        if (oauthToken != null) {
            LoginHandler.loginExistingUser(Authenticator.WEB_QQ.getProvider(),
                    oauthToken, context);
        }
    }


    protected static String getLoginUrl(String state) {

        Uri uri = Uri.parse(AUTH_URL);

        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("response_type", RESPONSE_TYPE);
        builder.appendQueryParameter("client_id", CLIENT_ID);
        builder.appendQueryParameter("redirect_uri", REDIRECT_URI);
        builder.appendQueryParameter("scope", SCOPE);
        builder.appendQueryParameter("state", state);

        return builder.toString();
    }


    protected static boolean shouldHandleUrl(String url) {
        return url.startsWith(REDIRECT_CHECK_URI);
    }


    /**
     * Progress shows while the authorize page loads and is dismissed once a page under
     * QQ_OAUTH_PAGE_URI finishes.
     */
    protected static boolean shouldDisplayProgress(String url) {
        return url.startsWith(AUTH_URL);
    }


    protected static boolean shouldDismissProgress(String url) {
        return url.startsWith(QQ_OAUTH_PAGE_URI);
    }


    private static RedirectResponse parseRedirectUrl(String url, String state) {
        RedirectResponse.ErrorBuilder errorBuilder = new RedirectResponse.ErrorBuilder();
        // Turn "?#" into "?" so the fragment values can be read as query parameters
        Uri uri = Uri.parse(url.replaceFirst("\\?#", "?"));
        // Any error parameter fails the response, even an empty one, because only its absence
        // gives null.
        String errorDescription = uri.getQueryParameter("error");
        if (errorDescription != null) {
            errorBuilder.errorCode = ErrorCode.GENERAL_ERROR;
        } else {
            errorBuilder.errorCode = ErrorCode.SUCCESS;
        }
        errorBuilder.token = uri.getQueryParameter("access_token");
        errorBuilder.state = uri.getQueryParameter("state");

        return new RedirectResponse(errorBuilder, state);
    }

    private static class RedirectResponse {

         private final String mToken;

        private RedirectResponse(ErrorBuilder builder, String state) {
            // All three must hold or the token is dropped. A redirect whose state differs from
            // this request is rejected. state must not be null here, or equals throws.
            if (ErrorCode.SUCCESS.equals(builder.errorCode) &&
                    !TextUtils.isEmpty(builder.token) && state.equals(builder.state)) {
                mToken = builder.token;
            } else {
                mToken = null;
            }
        }

        private String getToken() {
            return mToken;
        }

         private static class ErrorBuilder {
             private ErrorCode errorCode;
             private String token;
             private String state;
         }
    }
}
