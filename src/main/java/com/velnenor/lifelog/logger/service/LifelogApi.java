package com.velnenor.lifelog.logger.service;

import android.content.Context;
import android.content.res.AssetManager;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.http.HttpClient;
import com.velnenor.lifelog.logger.http.HttpRequest;
import com.velnenor.lifelog.logger.http.HttpResponse;
import com.velnenor.lifelog.logger.service.content.BookmarkAttachment;
import com.velnenor.lifelog.logger.service.content.Logs;
import com.velnenor.lifelog.logger.service.content.UploadContent;
import com.velnenor.lifelog.logger.util.SslCertificateUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A Api client that uses the Lifelog Api.
 */
public class LifelogApi {
    private static final String GZIP = "gzip";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Both timeouts are in milliseconds: 60000 ms is 60 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;
    /**
     * Compared with the JSON string's character count, not its byte count.
     */
    private static final int UNCOMPRESSED_MAX_SIZE = 1024;

    /**
     * A client for communicating with the Lifelog Api.
     */
    private final MonitorableHttpClient mClient = new MonitorableHttpClient();

    /**
     * Creates a new instance of the LifelogApi client.
     */
    public LifelogApi(Context context) {
        HttpClient.Configuration config = new HttpClient.ConfigurationBuilder()
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setReadTimeout(READ_TIMEOUT)
                .build();
        mClient.setConfiguration(config);
        AssetManager assetManager = context.getAssets();
        // The client's SSL context is built from a certificate file shipped in the app's assets.
        SSLContext sslContext = SslCertificateUtils
                .getSslContext("certificates/DigiCertSHA2HighAssuranceServerCA.crt", assetManager);
        mClient.setSslContext(sslContext);
    }

    /**
     * Told the size of each request body sent; null stops the telling.
     */
    public void setTrafficObserver(TrafficObserver observer) {
        mClient.setTrafficObserver(observer);
    }

    /**
     * Replaces the SSL context used for https requests.
     */
    public void setSslContext(SSLContext sslContext) {
        mClient.setSslContext(sslContext);
    }

    /**
     * Uploads log content to the Lifelog Api.
     *
     * @param content The content to be uploaded.
     *
     * @return A LifeLogResponse containing status codes and any error
     *         messages returned by the server.
     *
     * @throws InterruptedException
     *             if the upload is interrupted
     * @throws IOException
     *             if an IO error occurs
     * @throws JSONException
     *             if the request cannot be constructed as a valid Json object
     */
    public LifelogResponse uploadContent(Authentication authData, String guid, Logs content)
            throws InterruptedException, IOException, JSONException {

        final JSONArray jsonArray = content.toUploadContent();

        // The indented dump runs only in internal builds; the logged size is the length of the
        // compact string.
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Logger.d(LogcatCategory.LOGGER_UPLOAD, "Uploading log " + jsonArray.toString(2)
                    + " Upload size is " + jsonArray.toString().length());
        }

        final String urlString = Lifelog.getEndpoint(Lifelog.RequestType.UPLOAD_LOG, guid);
        return uploadContent(authData.getAccessTokenType() + " " + authData.getAccessToken(),
                urlString, jsonArray);
    }

    /**
     * Uploads the phone's log rows (a Logs made with phone info) to the logs endpoint of the user
     * (older upload path, DataUploader).
     */
    public LifelogResponse uploadLogs(AccessToken token, String guid, UploadContent content)
            throws InterruptedException, IOException, JSONException {
        final JSONArray jsonArray = ((Logs) content).toUploadContent();
        final String urlString = Lifelog.getEndpoint(Lifelog.RequestType.UPLOAD_LOG, guid);
        return uploadContent(token.getAsHeader(), urlString, jsonArray);
    }

    /**
     * Uploads bookmarks with an attachment (a BookmarkAttachment) to the logs endpoint of the user
     * (older upload path, DataUploader).
     */
    public LifelogResponse uploadAttachment(AccessToken token, String guid, UploadContent content)
            throws InterruptedException, IOException, JSONException {
        final JSONArray jsonArray = ((BookmarkAttachment) content).toJSONArray();
        final String urlString = Lifelog.getEndpoint(Lifelog.RequestType.UPLOAD_LOG, guid);
        return uploadContent(token.getAsHeader(), urlString, jsonArray);
    }

    private LifelogResponse uploadContent(String authorization, String urlString,
            JSONArray jsonArray)
            throws InterruptedException, IOException {
        HttpResponse response = null;

        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", authorization);
            headers.put("Content-Type", APPLICATION_JSON);

            // A 1500-character body is sent gzipped and a 1024-character one is not; the header
            // and the flag passed to HttpRequest must agree.
            boolean gzip = jsonArray.toString().length() > UNCOMPRESSED_MAX_SIZE;
            if (gzip) {
                headers.put("Content-Encoding", GZIP);
            }

            // Build the post request
            HttpRequest request = new HttpRequest(new URL(urlString), headers, jsonArray, gzip);

            // Checked before the network call, so an already interrupted thread never starts the
            // upload.
            throwInterruptedExceptionIfNeeded();

            response = mClient.execute(request);

            int statusCode = response.getStatusCode();
            // Checked again after the call, so a response that arrives after an interrupt is
            // dropped and the caller gets InterruptedException instead.
            throwInterruptedExceptionIfNeeded();

            return new LifelogResponse(statusCode, response.getErrorAsString(),
                    response.getRetryAfter());

        } catch (IOException e) {
            Logger.d(LogcatCategory.LOGGER_UPLOAD, "Failed to upload", e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;

        } finally {
            // The response stays null if anything throws before execute returns, and then there is
            // nothing to disconnect.
            if (response != null) {
                response.disconnect();
            }
        }
    }

    /**
     * Thread.interrupted() clears the interrupt flag, so the exception thrown here is the only
     * remaining signal.
     */
    private void throwInterruptedExceptionIfNeeded() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("thread interrupted : "
                    + Thread.currentThread().getName());
        }
    }
}
