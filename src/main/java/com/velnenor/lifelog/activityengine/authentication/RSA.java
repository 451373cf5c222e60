package com.velnenor.lifelog.activityengine.authentication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Class to handle RSA encryption on the device,
 *
 * Encryption and decryption is done via {@link RSAEncryptor} and {@link RSADecryptor}.
 * These classes use the Android key store to manage RSA keys.
 */
public class RSA {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Unlike AES, each value has a plain-string fallback, so a transformation exists on every API
     * level.
     */
    private static final String ALGORITHM;
    private static final String BLOCK_MODE;
    private static final String PADDING;
    private static final String CIPHER_TRANSFORMATION;

    /**
     * InlinedApi is suppressed because the constant is only read behind the version check.
     */
    @SuppressLint ("InlinedApi")
    private static String getAlgorithm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return KeyProperties.KEY_ALGORITHM_RSA;
        } else {
            return "RSA";
        }
    }

    @SuppressLint ("InlinedApi")
    private static String getBlockMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return KeyProperties.BLOCK_MODE_ECB;
        } else {
            return "ECB";
        }
    }

    @SuppressLint ("InlinedApi")
    private static String getPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;
        } else {
            return "PKCS1Padding";
        }
    }

    static {
        ALGORITHM = getAlgorithm();
        BLOCK_MODE = getBlockMode();
        PADDING = getPadding();
        // Gives "RSA/ECB/PKCS1Padding" on every API level, since the constants equal the fallback
        // strings.
        CIPHER_TRANSFORMATION = ALGORITHM + "/" + BLOCK_MODE + "/" + PADDING;
    }

    /**
     * Clear a RSA key from the Android key store.
     * @param keyAlias Alias for the key to use when accessing it in the key store.
     * @return True on success, otherwise false.
     */
    public static boolean clear(String keyAlias) {
        boolean success = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // The Android key store must be loaded before any access. It takes no stream or
            // password.
            keyStore.load(null);
            keyStore.deleteEntry(keyAlias);
            success = true;
        } catch (KeyStoreException|CertificateException |NoSuchAlgorithmException|IOException e) {
            success = false;
        }
        return success;
    }

    /**
     * Get the RSA keypair from the Android key store, if available.
     * @param keyAlias Alias for the key to use when accessing it in the key store.
     * @return KeyPair on success, otherwise null.
     * @throws UnrecoverableEntryException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     */
    private static KeyPair getRSAKeys(String keyAlias) throws UnrecoverableEntryException,
            NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        // getEntry returns null for an unknown alias. An entry of another type under this alias
        // would fail the cast.
        KeyStore.PrivateKeyEntry privateKeyEntry =
                (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyAlias, null);

        // The public key comes from the certificate stored alongside the private key.
        return privateKeyEntry != null ?
                new KeyPair(privateKeyEntry.getCertificate().getPublicKey(),
                        privateKeyEntry.getPrivateKey()) : null;
    }

    /**
     * Generates a RSA keypair and adds it to the Android key store.
     * @param keyAlias Alias for the key to use when accessing it in the key store.
     * @param context {@link Context} to get package name for the RSA key entry.
     * @return KeyPair The generated keypair.
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    private static KeyPair generateRSAKeys(String keyAlias, Context context)
            throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        KeyPairGenerator keyGenerator =
                KeyPairGenerator.getInstance(ALGORITHM, ANDROID_KEYSTORE);

        // For alias "k" this gives "CN=k, OU=" followed by the package name. An alias containing
        // ',' or '=' changes how X500Principal parses the name.
        final String principle = String.format("CN=%s, OU=%s", keyAlias, context.getPackageName());
        final Calendar calendar = Calendar.getInstance();
        final Date startDate = calendar.getTime();
        // The self-signed certificate is valid from now until 50 years ahead.
        calendar.add(Calendar.YEAR, 50);
        final Date endDate = calendar.getTime();
        // This spec is used on every API level, so keys below API 23 are generated by the same
        // path.
        keyGenerator.initialize(new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setKeyType(ALGORITHM)
                .setKeySize(2048)
                .setSubject(new X500Principal(principle))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(startDate)
                .setEndDate(endDate)
                .build());

        final KeyPair keyPair;
        // Generate under the US locale when the default locale does not use ASCII digits
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M &&
                DecimalFormatSymbols.getInstance().getZeroDigit() != '0'){
            Locale originalLocale = Locale.getDefault();
            try {
                Locale.setDefault(Locale.US);
                keyPair = keyGenerator.generateKeyPair();
            } finally {
                Locale.setDefault(originalLocale);
            }
        } else {
            keyPair = keyGenerator.generateKeyPair();
        }
        return keyPair;
    }

    /**
     * Decryptor class to handle RSA decryption on the device.
     */
    public static class RSADecryptor extends Decryptor {

        /**
         * Create a RSA decryptor object and get the key to use from the key store.
         * If no key exists by this alias, then initialization will fail.
         *
         * @param keyAlias Alias for which RSA keypair from the key store to get.
         */
        public RSADecryptor(String keyAlias) {
            super(keyAlias);
        }

        @Override
        public boolean init(){
            boolean success = false;
            try {
                // A missing keypair leaves init returning false with no exception recorded.
                KeyPair keyPair = getRSAKeys(mKeyAlias);
                if(keyPair != null){
                    mCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                    // Decryption uses the private key, which never leaves the key store.
                    mCipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                    success = true;
                }
            } catch (Exception e) {
                mException = e;
            }
            return success;
        }
    }

    /**
     * Encryptor class to handle RSA encryption on the device.
     */
    public static class RSAEncryptor extends Encryptor {

        private final Context mContext;

        /**
         * Create a RSA encryptor object and get or generate the keypair to use from
         * the key store.
         *
         * @param keyAlias Alias for which RSA keypair from the key store to get or add.
         * @param context {@link Context} needed to get package name from for the RSA key entry.
         */
        public RSAEncryptor(String keyAlias, Context context) {
            super(keyAlias);
            mContext = context;
        }

        @Override
        public boolean init(){
            boolean success = false;
            try {
                KeyPair keyPair = getRSAKeys(mKeyAlias);
                if(keyPair == null) {
                    // The keypair is generated only when absent, so text encrypted earlier under
                    // this alias stays decryptable.
                    keyPair = generateRSAKeys(mKeyAlias, mContext);
                }

                mCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                // PKCS#1 padding limits plaintext to the key size in bytes minus 11 per encrypt
                // call, e.g. 256 - 11 = 245 bytes for a 2048-bit key.
                mCipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());

                success = true;
            } catch (Exception e) {
                mException = e;
            }
            return success;
        }
    }
}
