package com.velnenor.lifelog.logger.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sends an HttpRequest over HttpURLConnection: the configured timeouts, the SSL context for https
 * URLs, the request's headers, and its body gzipped when the request asks for it. Written from its
 * callers, LifelogApi and MonitorableHttpClient.
 */
public class HttpClient {

    /** Timeouts in milliseconds; 0 waits without limit, as HttpURLConnection does. */
    public static final class Configuration {
        private final int mConnectTimeout;
        private final int mReadTimeout;

        private Configuration(int connectTimeout, int readTimeout) {
            mConnectTimeout = connectTimeout;
            mReadTimeout = readTimeout;
        }
    }

    public static final class ConfigurationBuilder {
        private int mConnectTimeout;
        private int mReadTimeout;

        public ConfigurationBuilder setConnectTimeout(int millis) {
            mConnectTimeout = millis;
            return this;
        }

        public ConfigurationBuilder setReadTimeout(int millis) {
            mReadTimeout = millis;
            return this;
        }

        public Configuration build() {
            return new Configuration(mConnectTimeout, mReadTimeout);
        }
    }

    private Configuration mConfiguration = new ConfigurationBuilder().build();
    private SSLContext mSslContext;

    public void setConfiguration(Configuration configuration) {
        mConfiguration = configuration;
    }

    /** Used for https URLs; null keeps the platform's default. */
    public void setSslContext(SSLContext sslContext) {
        mSslContext = sslContext;
    }

    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
        if (mSslContext != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(mSslContext.getSocketFactory());
        }
        connection.setConnectTimeout(mConfiguration.mConnectTimeout);
        connection.setReadTimeout(mConfiguration.mReadTimeout);
        connection.setRequestMethod(request.getMethod().name());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            if (request.isGzip()) {
                out = new GZIPOutputStream(out);
            }
            try {
                out.write(body);
            } finally {
                out.close();
            }
            onRequestCompleted(body.length);
        }
        return new HttpResponse(connection);
    }

    /**
     * Called after a request's body is sent, with its size before compression.
     */
    protected void onRequestCompleted(int numberOfBytes) {
    }
}
