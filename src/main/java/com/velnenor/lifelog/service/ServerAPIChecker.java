/*
 * Asks the server whether this app build is still supported and maps the reply to an ApiVersion
 * verdict: VALID, OUTDATED, or INVALID for every other outcome. The request is a GET to the
 * is_compatible path on the server base URL with fixed version query parameters. A failed HTTP
 * status copies its message and code into the caller's ServerError.
 */
package com.velnenor.lifelog.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.lifelog.BuildConfig;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.build.ApiVersion;
import com.velnenor.lifelog.model.ServerError;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * ServerAPIChecker call the Server's method to check if the current Life Log Version is valid
 */
public class ServerAPIChecker {

    private final static String IS_COMPATIBLE_PATH = "apps/lifelog-android/is_compatible";

    private final Context mContext;

    /**
     * Class constructor
     * @param context the context
     */
    public ServerAPIChecker(Context context) {
        mContext = context;
    }

    /**
     * Tries to call server with the current API version and
     * returns the checked version verdict
     *
     * @param serverError ServerError object to be populated
     * @return ApiVersion the API version verdict
     */
    public ApiVersion checkAPIVersion(ServerError serverError) {
        Response response;
        try {
            // appendEncodedPath adds the path as written, while appendQueryParameter
            // percent-encodes each value.
            Uri isComptaibleURI = Uri.parse(ServerCommon.getServerUrl())
                    .buildUpon()
                    .appendEncodedPath(IS_COMPATIBLE_PATH)
                    .appendQueryParameter("v", "3")
                    .appendQueryParameter("version", "4.0.A.0.22")
                    .appendQueryParameter("version_code",
                            String.valueOf(8388630))
                    .appendQueryParameter("flavor_version",
                            String.valueOf(BuildConfig.FLAVOR_VERSION))
                    .appendQueryParameter("flavor_name", "googlePlayLive")
                    .build();

            Request request = new Request.Builder()
                    .url(isComptaibleURI.toString())
                    .build();

            response = ServerCommon.executeHttpClientRequest(mContext, request);

            // A null response falls through to INVALID without touching serverError.
            if (response != null) {
                String responseBody = response.body().string();

                if (response.isSuccessful() && !TextUtils.isEmpty(responseBody)) {
                    // This is a substring match, not JSON parsing. A body containing "true" is
                    // VALID even if it also contains "false", since that check comes first. A
                    // successful body with neither word yields INVALID and leaves serverError
                    // unset.
                    if (responseBody.contains("true")) {
                        return ApiVersion.VALID;
                    } else if (responseBody.contains("false")) {
                        return ApiVersion.OUTDATED;
                    }
                } else {
                    serverError.setMessage(response.message());
                    serverError.setCode(response.code());
                }
            }
        } catch (IOException exception) {
            // An IOException, including one from reading the body, is logged and yields INVALID.
            Logger.d("ServerAPIChecker.checkAPIVersion results in IOException: ", exception);
        }

        return ApiVersion.INVALID;
    }
}
