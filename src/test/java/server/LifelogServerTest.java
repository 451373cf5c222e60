/*
 * Runs LifelogServer in-process and drives its token endpoint and users/me over HTTP with
 * HttpURLConnection. setUp starts a new server for each test and tearDown stops it. tokens posts a
 * form to oauth/2/token with the client's Basic credentials and parses the JSON reply. request
 * makes any call and leaves the status in mStatus for the assertions that follow it.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class LifelogServerTest {

    /**
     * HTTP Basic credentials, the base64 of an id and a secret joined by a colon; only the token
     * endpoint gets this header, the other calls a bearer token.
     */
    private static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString(
            "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(StandardCharsets.UTF_8));

    private LifelogServer mServer;
    private String mBaseUrl;
    /**
     * Status of the last request; the next call overwrites it, so each check must follow the call
     * it is about.
     */
    private int mStatus;

    @Before
    public void setUp() throws IOException {
        mServer = new LifelogServer();
        // The returned base is joined directly to paths such as users/me, so it has to end in a
        // slash.
        mBaseUrl = mServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void grantThenRefreshGivesNewTokensAndTheUsedRefreshTokenIsRefused() throws IOException {
        // Three dot-separated parts: a fixed first part, the claims JSON with sub and email in
        // unpadded base64url, and an empty third part.
        String idToken = "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"42\",\"email\":\"a@example.com\"}"
                        .getBytes(StandardCharsets.UTF_8)) + ".";
        Map<?, ?> granted = tokens("grant_type=provider_authentication&scope="
                + enc("read write") + "&provider_type=google_id_token&provider_authentication="
                + enc(idToken));
        assertEquals(200, mStatus);
        assertEquals("bearer", granted.get("token_type"));

        // Kept as a string so the same form can be sent again at the end, to check that its
        // refresh token is refused.
        String refresh = "grant_type=refresh_token&refresh_token="
                + enc((String) granted.get("refresh_token"));
        Map<?, ?> refreshed = tokens(refresh);
        assertEquals(200, mStatus);
        assertNotEquals(granted.get("access_token"), refreshed.get("access_token"));

        // The new access token is the same account's: writing its profile then reading it back.
        request("PUT", "users/me", "bearer " + refreshed.get("access_token"), "{\"username\":\"ann\"}");
        assertEquals(200, mStatus);
        Map<?, ?> profile = (Map<?, ?>) LifelogServer.Json.parse(request("GET", "users/me",
                "bearer " + refreshed.get("access_token"), null));
        assertEquals("ann", profile.get("username"));

        // A refresh token is good once.
        assertEquals("invalid_grant", tokens(refresh).get("error"));
        assertEquals(400, mStatus);
    }

    @Test
    public void refusesAnIdTokenWithoutSubjectAndTheOldAccessTokenAfterExpiry() throws IOException {
        String noSubject = "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"email\":\"a@example.com\"}".getBytes(StandardCharsets.UTF_8))
                + ".";
        assertEquals("invalid_grant", tokens("grant_type=provider_authentication"
                + "&provider_type=google_id_token&provider_authentication=" + enc(noSubject))
                .get("error"));

        // A first lifetime of -1 makes the next grant's access token already expired, as the 401
        // below shows; the refresh token from that grant still yields a new one.
        mServer.setTokenLifetimes(-1, 60);
        Map<?, ?> granted = tokens("grant_type=provider_authentication"
                + "&provider_type=sen_code&provider_authentication=code1");
        request("GET", "users/me", "bearer " + granted.get("access_token"), null);
        assertEquals(401, mStatus);
        assertTrue(tokens("grant_type=refresh_token&refresh_token="
                + enc((String) granted.get("refresh_token"))).containsKey("access_token"));
    }

    private Map<?, ?> tokens(String form) throws IOException {
        return (Map<?, ?>) LifelogServer.Json.parse(request("POST", "oauth/2/token?v=3", CLIENT,
                form));
    }

    private String request(String method, String path, String auth, String body)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + path)
                .openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", auth);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        mStatus = connection.getResponseCode();
        // getInputStream throws for statuses of 400 and up, so error replies are read from
        // getErrorStream, which may give null when there is no body.
        InputStream in = mStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int read;
        while (in != null && (read = in.read()) != -1) {
            bytes.write(read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String enc(String value) throws IOException {
        // Form encoding turns a space into a plus, so read write travels as read+write.
        // IOException is declared because the charset-name overload throws a checked exception.
        return URLEncoder.encode(value, "UTF-8");
    }
}
