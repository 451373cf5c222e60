package com.velnenor.lifelog.activityengine.authentication;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Class to handle AES encryption on the device,
 *
 * Encryption and decryption is done via {@link AESEncryptor} and {@link AESDecryptor}.
 * These classes use the Android key store to manage AES keys.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AES {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * These fields are set only on API 23 and up, where the KeyProperties constants exist; the
     * class targets API 23.
     */
    private static String ALGORITHM;
    private static String BLOCK_MODE;
    private static String PADDING;
    private static final String CIPHER_TRANSFORMATION;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
            BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC;
            PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
        } else {
            ALGORITHM = null;
            BLOCK_MODE = null;
            PADDING = null;
        }
        // On API 23 and up this is "AES/CBC/PKCS7Padding". It must match the block mode and
        // padding the key was generated with, or Cipher.init rejects the key.
        CIPHER_TRANSFORMATION = ALGORITHM + "/" + BLOCK_MODE + "/" + PADDING;
    }

    /**
     * Clear a AES key from the Android key store.
     * @param keyAlias Alias for the key to use when accessing it in the key store.
     * @return True on success, otherwise false.
     */
    public static boolean clear(String keyAlias) {
        boolean success = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // The Android key store must be loaded before any access. It takes no stream or
            // password, hence null.
            keyStore.load(null);
            keyStore.deleteEntry(keyAlias);
            success = true;
        } catch (KeyStoreException|CertificateException |NoSuchAlgorithmException|IOException e) {
            success = false;
        }
        return success;
    }

    /**
     * Get the AES key from the Android key store, if available.
     * @param keyAlias Alias for the key to use when accessing it in the key store.
     * @return The secret key on success, otherwise null.
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws UnrecoverableKeyException
     */
    private static SecretKey getAESKey(String keyAlias) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException,
            IOException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        // Returns null when no entry exists for the alias. Key store keys have no password, so
        // none is passed.
        return (SecretKey) keyStore.getKey(keyAlias, null);
    }

    /**
     * Generates a AES key and adds it to the Android key store.
     * @param keyAlias Alias for the key used when accessing it in the key store.
     * @return The generated secret key.
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    private static SecretKey generateAESKey(String keyAlias) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM, ANDROID_KEYSTORE);
        // The key is restricted to the block mode and padding set here. Changing either breaks
        // decryption with existing keys unless the alias is cleared and a new key generated.
        keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(BLOCK_MODE)
                .setEncryptionPaddings(PADDING)
                .setKeySize(256)
                .build());
        return keyGenerator.generateKey();
    }

    /**
     * Decryptor class to handle AES decryption on the device.
     */
    public static class AESDecryptor extends Decryptor {

        /**
         * The Base64 IV from the encryptor's getIV(). CBC decryption needs the exact IV used when
         * encrypting.
         */
        final String mIV;

        /**
         * Create a AES decryptor object and get the key to use from the key store.
         * If no key exists by this alias, then initialization will fail.
         *
         * @param keyAlias Alias for which AES key from the key store to get.
         * @param iv Initialization vector for the encryption
         */
        public AESDecryptor(String keyAlias, String iv) {
            super(keyAlias);
            mIV = iv;
        }

        @Override
        public boolean init() {
            boolean success = false;
            try {
                SecretKey secretKey = getAESKey(mKeyAlias);
                // A missing key leaves init returning false with no exception recorded.
                if(secretKey != null){
                    // Malformed Base64 throws IllegalArgumentException, which the catch below
                    // stores in mException.
                    final byte[] iv = Base64.decode(mIV, Base64.DEFAULT);
                    mCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                    mCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                    success = true;
                }
            } catch (Exception e) {
                mException = e;
            }
            return success;
        }
    }

    /**
     * Encryptor class to handle AES encryption on the device.
     */
    public static class AESEncryptor extends Encryptor {

        /**
         * Create a AES encryptor object and get or generate the key to use from the key store.
         *
         * @param keyAlias Alias for which AES key from the key store to get or add.
         */
        public AESEncryptor(String keyAlias) {
            super(keyAlias);
        }

        @Override
        public boolean init() {
            boolean success = false;
            try {
                SecretKey secretKey = getAESKey(mKeyAlias);
                // The key is created on first use and reused afterwards, so data encrypted earlier
                // under this alias stays decryptable.
                if(secretKey == null){
                    secretKey = generateAESKey(mKeyAlias);
                }
                mCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                // No IV is passed, so the cipher picks its own. It must be saved with getIV() for
                // decryption to work.
                mCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                success = true;
            } catch (Exception e) {
                mException = e;
            }
            return success;
        }

        public String getIV() {
            // Null before init has set up a cipher. The IV is Base64 with DEFAULT flags, which
            // AESDecryptor decodes with the same flags.
            return mCipher != null ? Base64.encodeToString(mCipher.getIV(), Base64.DEFAULT) : null;
        }
    }
}
