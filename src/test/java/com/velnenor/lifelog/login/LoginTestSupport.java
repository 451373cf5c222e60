/*
 * Shared helpers for the login tests. They start and stop the local LifelogServer, publish its
 * base URL in the lifelog.server system property (which points the app at it and which request
 * also reads), and reset stored sign-in data. request sends raw HTTP to that server: tests use it
 * to set up server state first (provider sign-in, profile write) and to check it afterwards, and
 * it keeps the last status in sStatus. waitFor lets background work post back to the paused main
 * looper. startServer must run before anything else reaches the server.
 */
package com.velnenor.lifelog.login;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import server.LifelogServer;

/**
 * Test support, not a test: the local server the sign-in talks to, and what a test does on the
 * server beside the app (an account and profile made there first).
 */
public final class LoginTestSupport {

    /**
     * HTTP Basic client credentials for the token endpoint, Base64-encoded with NO_WRAP so the
     * header value contains no line break.
     */
    public static final String CLIENT = "Basic " + android.util.Base64.encodeToString(
            "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(StandardCharsets.UTF_8),
            android.util.Base64.NO_WRAP);

    /**
     * Status of the most recent request. It is one static shared by every caller, so read it right
     * after the call.
     */
    public static int sStatus;

    private LoginTestSupport() {
    }

    /** Starts the server, points the app at it and clears what an earlier test signed in. */
    public static LifelogServer startServer(Context context) throws IOException {
        // The key store provider must be in place before AuthenticationStore touches any key,
        // including in clearStore below.
        FakeAndroidKeyStore.install();
        LifelogServer server = new LifelogServer();
        // request appends paths such as users/me directly to this value, so the base URL carries
        // its own trailing slash.
        System.setProperty("lifelog.server", server.start(0));
        // Clears tokens and user data that an earlier test in the same JVM may have left behind.
        AuthenticationStore.clearStore(context);
        SharedPreferencesHelper.clearUserData(context);
        return server;
    }

    public static void stopServer(LifelogServer server) {
        server.stop();
        System.clearProperty("lifelog.server");
    }

    /** The ID token the Google sign-in stand-in gives for the device's Google account. */
    public static String googleIdToken(Context context) {
        GoogleApiClient client = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API).build();
        // Builds the sign-in intent and reads its account at once, with no activity involved;
        // tests compare this token with the one the app sends.
        Intent signIn = Auth.GoogleSignInApi.getSignInIntent(client);
        return Auth.GoogleSignInApi.getSignInResultFromIntent(signIn).getSignInAccount()
                .getIdToken();
    }

    /** Signs in on the server with a provider token; returns the access token. */
    public static String serverAccessToken(String providerType, String providerToken)
            throws IOException, JSONException {
        // Scope and provider token are URL-encoded, so "read write" becomes read+write.
        // provider_type is appended as given, so it must not need encoding.
        String form = "grant_type=provider_authentication&scope=" + enc("read write")
                + "&provider_type=" + providerType + "&provider_authentication="
                + enc(providerToken);
        return new JSONObject(request("POST", "oauth/2/token", CLIENT, form,
                "application/x-www-form-urlencoded")).getString("access_token");
    }

    /** Writes the profile of the account the access token belongs to; returns what is stored. */
    public static JSONObject putProfile(String accessToken, String json)
            throws IOException, JSONException {
        return new JSONObject(request("PUT", "users/me", "bearer " + accessToken, json,
                "application/json"));
    }

    public static String request(String method, String path, String auth, String body,
            String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("lifelog.server") + path).openConnection();
        connection.setRequestMethod(method);
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the reply. From 400 up the body is only
        // available through getErrorStream, which can be null when there is no body.
        sStatus = connection.getResponseCode();
        InputStream in = sStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, and never 0 with a non-empty buffer, so
            // the loop reads the whole body.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        // A missing or empty body gives an empty string, which the JSONObject constructor in the
        // callers rejects.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second limit. fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs what background threads have posted to the main looper, then sleeps 10 ms to
            // let them progress. The condition is checked first, so the method returns at once if
            // it already holds.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static String enc(String value) {
        try {
            // UTF-8 is always supported, so the catch is not expected to run; it is needed only
            // because UnsupportedEncodingException is a checked IOException.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
