/*
 * Builds and caches TLS SSLContexts that trust the certificate read from an asset file. On a cache
 * miss, getSslContext opens the asset and hands the stream to createSslContext, which chains
 * createCertificate, createKeyStore and createTrustManagerFactory. Each step logs its checked
 * exceptions and returns null, and a null result stops the chain. Only non-null contexts are
 * cached, so a path that failed is tried again on the next call.
 */
package com.velnenor.lifelog.logger.util;

import android.content.res.AssetManager;

import com.velnenor.lifelog.activityengine.logging.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Utility for SSL Certificate.
 */
public class SslCertificateUtils {

    /**
     * Keyed by asset path. It is a plain HashMap, read and written only inside the synchronized
     * getSslContext.
     */
    private static final Map<String, SSLContext> sSslContextMap = new HashMap<String, SSLContext>();

    private SslCertificateUtils() { }

    /**
     * Get SSLContext with certificate file path specified.
     * 
     * @param path - certificate file path
     * @param assetManager - Asset Manager
     * @return a cached or new instance of SSLContext, or null if it could not be created
     */
    public synchronized static SSLContext getSslContext(String path, AssetManager assetManager) {
        // Both arguments are required; a null argument throws instead of returning null.
        if (path == null || assetManager == null) {
            throw new IllegalArgumentException("param is null");
        }
        SSLContext sslContext = sSslContextMap.get(path);
        if (sslContext == null) {
            try {
                // createCertificate closes this stream whatever happens, so it is not closed here.
                InputStream is = assetManager.open(path);
                sslContext = createSslContext(is);
            } catch (IOException e) {
                // When the asset cannot be opened, the context stays null and nothing is cached.
                Logger.e(e.getMessage());
            }
            if (sslContext == null) {
                sslContext = null;
            } else {
                // Cached only on success; later calls with the same path return this same
                // instance.
                sSslContextMap.put(path, sslContext);
            }
        }
        return sslContext;
    }

    private static SSLContext createSslContext(InputStream inputStream) {

        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream is null");
        }

        SSLContext sslContext = null;
        try {
            Certificate ca = createCertificate(inputStream);
            if (ca == null) {
                // Do nothing
            } else {
                KeyStore keyStore = createKeyStore(ca);
                if (keyStore == null) {
                    // Do nothing
                } else {
                    TrustManagerFactory tmf = createTrustManagerFactory(keyStore);
                    if (tmf == null) {
                        // Do nothing
                    } else {
                        // The context gets no key managers, so it presents no client certificate;
                        // it uses the trust managers built from the one-entry keystore and the
                        // default source of randomness.
                        sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, tmf.getTrustManagers(), null);
                    }
                }
            }
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Logger.e(e.getMessage());
        }
        return sslContext;
    }

    private static Certificate createCertificate(InputStream inputStream) {

        if (inputStream == null) {
            throw new IllegalArgumentException("param is null");
        }

        BufferedInputStream bis = new BufferedInputStream(inputStream);

        CertificateFactory cf = null;
        Certificate result = null;

        try {
            cf = CertificateFactory.getInstance("X.509");
            // Reads a single certificate from the start of the stream; a parse failure is logged
            // and yields null.
            result = cf.generateCertificate(bis);
        } catch (CertificateException e) {
            Logger.e(e.getMessage());
            result = null;
        } finally {
            // Both streams are closed in the finally block whatever the outcome, so a caller
            // cannot reuse the stream it passed in.
            try {
                bis.close();
            } catch (IOException e) {
                Logger.e(e.getMessage());
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.e(e.getMessage());
            }
        }
        return result;
    }

    private static KeyStore createKeyStore(Certificate ca) {
        if (ca == null) {
            throw new IllegalArgumentException("ca is null");
        }

        KeyStore keyStore;
        try {
            String keyStoreType = KeyStore.getDefaultType();
            keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty keystore, which must be loaded before
            // setCertificateEntry can add to it.
            keyStore.load(null, null);
            // The keystore holds this single certificate under the alias "ca".
            keyStore.setCertificateEntry("ca", ca);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            Logger.e(e.getMessage());
            keyStore = null;
        }
        return keyStore;
    }

    private static TrustManagerFactory createTrustManagerFactory(KeyStore keyStore) {
        if (keyStore == null) {
            throw new IllegalArgumentException("keyStore is null");
        }

        TrustManagerFactory tmf;

        try {
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Initialising with this keystore makes its one certificate the trust anchor in place
            // of the system defaults.
            tmf.init(keyStore);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Logger.e(e.getMessage());
            tmf = null;
        }
        return tmf;
    }
}
