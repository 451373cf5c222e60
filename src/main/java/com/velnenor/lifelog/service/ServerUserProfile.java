/*
 * Wraps three calls on the user resource of the app's server. newRequest builds every request from
 * the server URL, an encoded path, the API version query parameter v and the bearer header; with
 * no method set, the request is a GET. execute runs the profile requests and parses a successful
 * body into a UserResponse, while getNameAvailable reads only the status code. Failures never
 * throw: they write a code into the caller's ServerError, plus the status message for HTTP errors,
 * and return null or ERROR.
 */
package com.velnenor.lifelog.service;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.UserResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The signed-in user's profile on the app's server: read it, write it, and check whether a user
 * name is free. Every call runs on the calling thread, through ServerCommon, with the bearer
 * access token.
 */
public class ServerUserProfile {

    /**
     * Whether a user name can be taken.
     */
    public enum NameAvailability {
        AVAILABLE,
        ALREADY_TAKEN,
        ERROR
    }

    private static final String PROFILE_PATH = "users/me";
    private static final String NAME_PATH = "users/names";

    private final Context mContext;

    public ServerUserProfile(Context context) {
        mContext = context;
    }

    /**
     * Asks the server whether the name is free: 200 means it is, 409 that it is taken.
     */
    public NameAvailability getNameAvailable(String name, String accessToken, ServerError error) {
        // The name is encoded with Uri.encode because appendEncodedPath adds it unchanged. A name
        // such as "a b/c" becomes the single segment "a%20b%2Fc".
        Request request = newRequest(NAME_PATH + "/" + Uri.encode(name), accessToken).build();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = ServerCommon.executeHttpClientRequest(mContext, request)) {
            if (response.isSuccessful()) {
                return NameAvailability.AVAILABLE;
            }
            if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                return NameAvailability.ALREADY_TAKEN;
            }
            // Any other status, such as 401 or 500, is copied into the error with its reason
            // phrase and gives ERROR.
            error.setCode(response.code());
            error.setMessage(response.message());
        } catch (IOException e) {
            Logger.d("ServerUserProfile.getNameAvailable: ", e);
            // A network failure has no response, so 503 is set as the code and the message is left
            // as it was.
            error.setCode(HttpURLConnection.HTTP_UNAVAILABLE);
        }
        return NameAvailability.ERROR;
    }

    /**
     * The stored profile, or null on failure, with the error filled in.
     */
    public UserResponse getProfileUserData(String accessToken, ServerError error) {
        return execute(newRequest(PROFILE_PATH, accessToken).build(), error);
    }

    /**
     * Sends the new profile; returns the profile the server stored, or null on failure.
     */
    public UserResponse setProfileUserData(String accessToken, User.UserRequest userRequest,
            ServerError error) {
        RequestBody body = RequestBody.create(ServerCommon.JSON, new Gson().toJson(userRequest));
        return execute(newRequest(PROFILE_PATH, accessToken).put(body).build(), error);
    }

    private Request.Builder newRequest(String path, String accessToken) {
        Uri uri = Uri.parse(ServerCommon.getServerUrl()).buildUpon()
                .appendEncodedPath(path)
                .appendQueryParameter("v", ServerCommon.SERVER_API_ID)
                .build();
        return new Request.Builder()
                .url(uri.toString())
                .header("Authorization", "bearer " + accessToken);
    }

    private UserResponse execute(Request request, ServerError error) {
        try (Response response = ServerCommon.executeHttpClientRequest(mContext, request)) {
            if (response.isSuccessful()) {
                // The whole body is read into a string first. Malformed JSON throws
                // JsonSyntaxException, which is caught below just like an I/O failure.
                return new Gson().fromJson(response.body().string(), UserResponse.class);
            }
            error.setCode(response.code());
            error.setMessage(response.message());
        } catch (IOException | JsonSyntaxException e) {
            Logger.d("ServerUserProfile request failed: ", e);
            error.setCode(HttpURLConnection.HTTP_UNAVAILABLE);
        }
        return null;
    }
}
