package com.velnenor.lifelog.logger.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The server's answer to an HttpRequest, read from its connection. Written from its caller,
 * LifelogApi.
 */
public class HttpResponse {

    /** getRetryAfter's value when the server sent no Retry-After. */
    public static final long NO_RETRY_AFTER = 0L;

    private final HttpURLConnection mConnection;

    HttpResponse(HttpURLConnection connection) {
        mConnection = connection;
    }

    public int getStatusCode() throws IOException {
        return mConnection.getResponseCode();
    }

    /**
     * The body of an error response as text, or null when there is none.
     */
    public String getErrorAsString() throws IOException {
        InputStream in = mConnection.getErrorStream();
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The Retry-After header in seconds, or NO_RETRY_AFTER when it is missing or not a number.
     */
    public long getRetryAfter() {
        String value = mConnection.getHeaderField("Retry-After");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // An HTTP date instead of seconds; treated as no hint.
            }
        }
        return NO_RETRY_AFTER;
    }

    public void disconnect() {
        mConnection.disconnect();
    }
}
