package com.velnenor.lifelog.service;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.ServerTokenData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Retrieves and refreshes server token.
 */
public class ServerAuth {

    /**
     * Handles the token endpoint, which is sent client Basic credentials, and the connections
     * endpoint, which is sent the user's bearer token.
     */
    public static final MediaType JSON  = MediaType.parse("application/json; charset=utf-8");

    private final static String OAUTH2_TOKEN_PATH = "oauth/2/token";
    private final static String ME_CONNECTIONS_PATH = "users/me/connections";

    // Components of client authentication
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * The Basic value is the base64 of "id:secret". For example, "id:secret" encodes to
     * "aWQ6c2VjcmV0".
     */
    private static final String CLIENT_CREDENTIALS = CLIENT_ID + ":" + CLIENT_SECRET;
    private static final String BASIC = "Basic";
    private static final String UTF_8 = "utf-8";
    private static final String GRANT_TYPE_KEY = "grant_type";
    private static final String PROVIDER_AUTHENTICATION_KEY = "provider_authentication";
    /**
     * The grant type value matches the form key name "provider_authentication".
     */
    private static final String GRANT_TYPE_AUTHENTICATION = "provider_authentication";
    private static final String PROVIDER_TYPE_GOOGLE_ID_TOKEN = "google_id_token";
    private static final String PROVIDER_TYPE_SNEI_TOKEN = "sen_code";
    private static final String SCOPE_KEY = "scope";
    private static final String SCOPE_READ_WRITE = "read write";
    private static final String PROVIDER_TYPE_KEY = "provider_type";
    private static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String TOKEN_TYPE_BEARER = "bearer";

    private final Context mContext;

    /**
     * Constructs ServerAuth object.
     * @param context Android context
     */
    public ServerAuth(Context context) {
        mContext = context;
    }

    /**
     * Retrieves the API token by submitting the third party authentication token.
     * @param thirdPartyToken Third party authentication token used for server login
     * @param provider Name of the authentication provider
     * @return API Token together with token type, expiration date and refresh token
     */
    public ServerTokenData getServerTokenData(String thirdPartyToken, String provider) {
        ServerError error = new ServerError();
        ServerTokenData serverTokenData = null;
        // Any provider other than Google's, including null, is sent as sen_code. equals is called
        // on the Google provider string, so a null provider does not throw here.
        String providerFormKey = PROVIDER_TYPE_SNEI_TOKEN;
        if (Authenticator.GOOGLE.getProvider().equals(provider)) {
            providerFormKey = PROVIDER_TYPE_GOOGLE_ID_TOKEN;
        }

        String encode = encodedBase64BasicHeader();
        RequestBody formBody = new FormBody.Builder()
                .add(SCOPE_KEY, SCOPE_READ_WRITE)
                .add(GRANT_TYPE_KEY, GRANT_TYPE_AUTHENTICATION)
                .add(PROVIDER_TYPE_KEY, providerFormKey)
                .add(PROVIDER_AUTHENTICATION_KEY, thirdPartyToken)
                .build();

        Response response = executePost(OAUTH2_TOKEN_PATH, encode, formBody, error);
        try {
            if (response != null && response.isSuccessful()) {
                String responseBody = response.body().string();
                serverTokenData = ServerTokenData.parseServerTokenData(responseBody);
            }
        } catch (IOException e) {
            Logger.d("ServerAuth.executePost results in IOException: ", e);
        }


        // A non-bearer token type is reported to analytics only on non-LIVE builds. The token is
        // returned either way.
        if (serverTokenData != null && !TOKEN_TYPE_BEARER.equals(serverTokenData.getTokenType())
                && Config.RELEASE_TYPE != ReleaseType.LIVE) {
            Event event = EventFactory.createEvent(EventCategory.AUTHENTICATION,
                    EventAction.ERROR,
                    "ServerAccount#getServerTokenData - Invalid token type: " + serverTokenData
                            .getTokenType());
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();
        }

        return serverTokenData;
    }

    /**
     * Retrieves the API token by submitting the API refresh token.
     *
     * @return API Token together with token type, expiration date and refresh token
     */
    public ServerTokenData refreshServerToken() {
        ServerError error = new ServerError();
        ServerTokenData serverTokenData = null;
        // The expiry is in epoch milliseconds. A stored value of -1 is treated as never expiring.
        long refreshTokenExpires = AuthenticationStore.loadRefreshTokenExpires(mContext);
        String refreshToken = AuthenticationStore.loadRefreshToken(mContext);
        boolean isExpired = refreshTokenExpires < System.currentTimeMillis();

        // If the refresh token is missing or expired, this returns null without a network call.
        if (refreshToken != null && (refreshTokenExpires == -1L
                || !isExpired)) {
            String encode = encodedBase64BasicHeader();
            RequestBody formBody = new FormBody.Builder()
                    .add(GRANT_TYPE_KEY, GRANT_TYPE_REFRESH_TOKEN)
                    .add(REFRESH_TOKEN_KEY, refreshToken)
                    .build();

            Response response = executePost(OAUTH2_TOKEN_PATH, encode, formBody, error);
            try {
                if (response != null && response.isSuccessful()) {
                    String responseBody = response.body().string();
                    serverTokenData = ServerTokenData.parseServerTokenData(responseBody);
                }
            } catch (IOException e) {
                Logger.d("ServerAuth.executePost results in IOException: ", e);
            }
        }
        return serverTokenData;
    }

    /**
     * Add third party connected account for user.
     * @param accessToken Access token
     * @param provider Third party connection
     * @param thirdPartyToken Third party token
     * @param serverError Server error
     */
    public void addServerConnection(String accessToken, Authenticator provider,
                                    String thirdPartyToken, ServerError serverError) {
        String providerFormKey = PROVIDER_TYPE_SNEI_TOKEN;
        if (Authenticator.GOOGLE.equals(provider)) {
            providerFormKey = PROVIDER_TYPE_GOOGLE_ID_TOKEN;
        }
        RequestBody formBody = new FormBody.Builder()
                .add(GRANT_TYPE_KEY, GRANT_TYPE_AUTHENTICATION)
                .add(PROVIDER_TYPE_KEY, providerFormKey)
                .add(PROVIDER_AUTHENTICATION_KEY, thirdPartyToken)
                .build();

        // This call authorizes with "bearer <accessToken>" instead of the client credentials. The
        // response is discarded, so only serverError reports a failure.
        StringBuilder sb = new StringBuilder();
        sb.append(TOKEN_TYPE_BEARER).append(" ").append(accessToken);
        executePost(ME_CONNECTIONS_PATH, sb.toString(), formBody, serverError);
    }

    /**
     * Sends POST request to get a response.
     * @param path Path extension of the base URI
     * @param auth Authorization header value
     * @param form Data to be posted
     * @param error Server error which will be set in case of an error
     * @return Server response or null if there was an error
     */
    private Response executePost(String path, String auth, RequestBody form, ServerError error) {
        // Unsuccessful responses are returned as well, so callers must check isSuccessful. Null
        // means no response or an IOException, and in that case error is left untouched.
        Response response = null;
        Uri uri = Uri.parse(ServerCommon.getServerUrl())
                .buildUpon()
                .appendEncodedPath(path)
                .appendQueryParameter("v", "3")
                .appendQueryParameter("sw", "6bb74430f2afb6e0698cc9e50a434d114fada129")
                .build();

        try {
            Request request = new Request.Builder()
                    .header("Authorization", auth)
                    .url(uri.toString())
                    .post(form)
                    .build();

            Logger.d(LogcatCategory.LOGIN, getRequestAsString(request));

            response = ServerCommon.executeHttpClientRequest(mContext, request);

            if (response != null) {
                Logger.d(LogcatCategory.LOGIN, "ServerAuth#response " + response.toString());

                // The body is only read for unsuccessful responses
                if (!response.isSuccessful()) {
                    response.body().string();
                    error.setMessage(response.message());
                    error.setCode(response.code());
                }
            }
        } catch (IOException e) {
            Logger.d("ServerAuth.executePost results in IOException: ", e);
            response = null;
        }
        return response;
    }

    /**
     * Creates the encoded base64 basic header value which is used as authorization header.
     *
     * @return Authorization header value or null if there was an encoding error
     */
    private static String encodedBase64BasicHeader() {
        String encodedHeader = null;
        try {
            // NO_WRAP keeps the value on one line. Without it, the encoder appends a line feed
            // that would end up inside the header.
            byte[] encodedBytes = Base64.encode(CLIENT_CREDENTIALS.getBytes(UTF_8), Base64.NO_WRAP);
            encodedHeader = BASIC + " " + new String(encodedBytes, UTF_8);
        } catch (UnsupportedEncodingException e) {
            Logger.d("ServerAuth.encodedBase64BasicHeader: UnsupportedEncodingException: ", e);
        }
        return encodedHeader;
    }

    /**
     * Format the request as a string, leaving out headers and body since they carry credentials.
     *
     * @param request The request
     * @return request as string
     */
    private String getRequestAsString(Request request) {
        return "ServerAuth#request        " + request;
    }
}
