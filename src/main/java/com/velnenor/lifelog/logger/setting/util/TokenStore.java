package com.velnenor.lifelog.logger.setting.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.velnenor.lifelog.logger.service.AccessToken;
import com.velnenor.lifelog.logger.setting.ui.SettingsUtils;
import com.velnenor.lifelog.activityengine.analytics.CharacterSetUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for securely storing and retrieving a access token (i.e. in
 * encrypted form).
 */
public class TokenStore {

    /**
     * Every string and byte conversion in this class uses this charset, so stored values decode
     * the same way on every run.
     */
    private static final String CHARACTER_ENCODING = CharacterSetUtils.getUTF8CharSet().name();

    private SecretKey mKey;
    private Cryptor mCryptor;

    private Context mContext;

    /**
     * Constructor for the token store.
     *
     * @param context The context used for accessing storage and preferences.
     */
    public TokenStore(Context context) {
        mContext = context;
        // init must finish before any save or load. On first use it creates and persists the
        // vector and the key.
        init();
    }

    /**
     * Preference names. Key, vector and encrypted token are all stored in the same preferences as
     * Base64 strings.
     */
    private static final class StoreName {
        private static final String KEY = "key";
        private static final String VECTOR = "vector";
        private static final String TOKEN = "token";
    }

    /**
     * Wraps one Cipher and one vector. Every encrypt and decrypt on an instance uses that same
     * vector, so a token can only be read back with the vector it was saved with.
     */
    private static class Cryptor {
        private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
        private static final String ALGORITHM_KEY = "AES";
        private static int KEY_LENGTH = 256;

        private static SecureRandom sRandom = new SecureRandom();

        private Cipher mCipher;

        private byte[] mVector;

        /**
         * Constructor of the Cryptor object.
         */
        public Cryptor() {
            this(null);
        }

        /**
         * Constructor of the Cryptor object.
         *
         * @param vector Vector needed for en- and de-ciphering.
         */
        public Cryptor(byte[] vector) {
            try {
                mCipher = Cipher.getInstance(ALGORITHM);

                // With no stored vector, a random one is made that is one cipher block long, which
                // is 16 bytes for AES.
                if (vector == null) {
                    // create vector (blocksize for CBC)
                    int blocksize = mCipher.getBlockSize();
                    byte[] vectorBytes = new byte[blocksize];
                    sRandom.nextBytes(vectorBytes);
                    mVector = vectorBytes;

                } else {
                    mVector = vector;
                }

            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            }
        }

        public byte[] getVector() {
            return mVector;
        }

        /**
         * Create a SecretKey used for en- and decipher.
         *
         * @param src The source string from wich the key is to be created.
         * @return SecretKey used for en- and decipher or null on failure.
         */
        public SecretKey createKey(String src) {
            // The key always has KEY_LENGTH / 8 = 32 bytes. Longer sources are cut at 32 bytes,
            // and shorter ones leave the remaining bytes at zero.
            SecretKey secretKey = null;
            try {
                // ensure key length
                byte[] keyBytes = new byte[KEY_LENGTH / 8];
                Arrays.fill(keyBytes, (byte) 0x0);
                byte[] srcBytes = src.getBytes(CHARACTER_ENCODING);
                System.arraycopy(srcBytes, 0, keyBytes, 0,
                        srcBytes.length < keyBytes.length ? srcBytes.length : keyBytes.length);
                secretKey = new SecretKeySpec(keyBytes, ALGORITHM_KEY);

            } catch (UnsupportedEncodingException e) {
            }
            return secretKey;
        }

        /**
         * Encrypt the provided string to a string formatted in Base64.
         *
         * @param plainText The string to en-cipher.
         * @param key SecretKey to use for en-cihphering.
         * @return En-ciphered string formatted in Base64 or null on failure.
         */
        public String encrypt(String plainText, SecretKey key) {
            // Returns null when a caught cipher or encoding exception occurs. Otherwise the output
            // is Base64 without line breaks.
            byte[] encrypted = null;
            try {
                IvParameterSpec param = new IvParameterSpec(mVector);
                // init runs on every call so that the one Cipher can switch between encrypt and
                // decrypt mode.
                mCipher.init(Cipher.ENCRYPT_MODE, key, param);
                encrypted = mCipher.doFinal(plainText.getBytes(CHARACTER_ENCODING));
            } catch (InvalidKeyException | InvalidAlgorithmParameterException
                    | IllegalBlockSizeException | BadPaddingException
                    | UnsupportedEncodingException e) {
            }
            String strEncrypted = null;
            if (encrypted != null) {
                strEncrypted = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            }
            return strEncrypted;
        }

        /**
         * De-cipher string with the provided key.
         *
         * @param cipherText The string to de-cipher.
         * @param key SecretKey to use for en-cihphering.
         * @return De-ciphered string
         */
        public String decrypt(String cipherText, SecretKey key) {
            // Returns null when one of the caught cipher or encoding exceptions occurs.
            String decrypted = null;
            try {
                IvParameterSpec param = new IvParameterSpec(mVector);
                mCipher.init(Cipher.DECRYPT_MODE, key, param);
                byte[] encrypted = Base64.decode(cipherText, Base64.NO_WRAP);
                byte[] plain = mCipher.doFinal(encrypted);
                decrypted = new String(plain, CHARACTER_ENCODING);

            } catch (InvalidKeyException | InvalidAlgorithmParameterException
                    | IllegalBlockSizeException | BadPaddingException
                    | UnsupportedEncodingException e) {
            }
            return decrypted;
        }
    }

    /**
     * The vector has to be set up first, because initSecretKey builds the key through the Cryptor
     * that initCryptor creates.
     */
    private synchronized void init() {
        initCryptor();
        initSecretKey();
    }

    private void initCryptor() {
        // The stored vector must be reused, or a previously saved token can no longer be
        // decrypted.
        byte[] vector = readFromFile(StoreName.VECTOR);
        if (vector != null) {
            mCryptor = new Cryptor(vector); // reuse vector
        } else {
            mCryptor = new Cryptor(); // create new vector
            vector = mCryptor.getVector();
            saveVector(vector);

            // create new vector invalidates token
            clearTokenIfNeeded();
        }
    }

    /**
     * The random bytes are what gets stored, but the cipher key is built from their Base64 text.
     * Both steps must stay as they are for saved tokens to decrypt.
     */
    private void initSecretKey() {
        byte[] keyBytes = readFromFile(StoreName.KEY);
        if (keyBytes == null) { // does not exist
            // create new key
            keyBytes = new byte[256 / 8];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(keyBytes);

            saveKey(keyBytes);

            // create new key invalidates token
            clearTokenIfNeeded();
        }
        // 32 random bytes encode to 44 Base64 characters. createKey keeps the bytes of the first
        // 32 characters as the 256-bit AES key.
        String keyString = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        mKey = mCryptor.createKey(keyString);
    }

    /**
     * These only check that an entry is present, not that its content is usable.
     */
    boolean containsKey() {
        return getSharedPreferences(mContext).contains(StoreName.KEY);
    }

    boolean containsVector() {
        return getSharedPreferences(mContext).contains(StoreName.VECTOR);
    }

    /**
     * Check if we have access token saved.
     *
     * @return true if access token is present
     */
    public synchronized boolean containsToken() {
        return getSharedPreferences(mContext).contains(StoreName.TOKEN);
    }

    /**
     * commit writes synchronously, so the token is gone before init continues.
     */
    @SuppressLint("CommitPrefEdits")
    private synchronized void clearTokenIfNeeded() {
        if (containsToken()) {
            SharedPreferences.Editor preferenceEditor = getSharedPreferences(mContext).edit();
            preferenceEditor.remove(StoreName.TOKEN);
            preferenceEditor.commit();
        }
    }

    /**
     * Save access token to preferences.
     *
     * @param accessToken The access token to save
     */
    public synchronized void save(AccessToken accessToken) {
        // The Base64 ciphertext is turned into bytes, and saveToFile Base64-encodes them again.
        // The preference therefore holds doubly encoded text, and load undoes both layers.
        String plainToken = accessToken.get();
        String encryptedTokenString = mCryptor.encrypt(plainToken, mKey);

        byte[] encryptedTokenBytes = null;
        if (encryptedTokenString != null) {
            try {
                encryptedTokenBytes = encryptedTokenString.getBytes(CHARACTER_ENCODING);
            } catch (UnsupportedEncodingException e) {
            }
        }

        // If encryption fails, nothing is written and any earlier token stays stored.
        if (encryptedTokenBytes != null) {
            saveToken(encryptedTokenBytes);
        }
    }

    private void saveKey(byte[] keyBytes) {
        saveToFile(StoreName.KEY, keyBytes);
    }

    private void saveVector(byte[] vectorBytes) {
        saveToFile(StoreName.VECTOR, vectorBytes);
    }

    private void saveToken(byte[] token) {
        saveToFile(StoreName.TOKEN, token);
    }

    /**
     * Data goes to shared preferences, not to a file, as a NO_WRAP Base64 string. commit makes the
     * write synchronous.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveToFile(String name, byte[] fileContent) {
        SharedPreferences.Editor preferenceEditor = getSharedPreferences(mContext).edit();
        String contentString = Base64.encodeToString(fileContent, Base64.NO_WRAP);
        preferenceEditor.putString(name, contentString);
        preferenceEditor.commit();
    }

    /**
     * Load access token.
     *
     * @return The retrieved access token or null on failure.
     */
    public synchronized AccessToken load() {
        // Returns null when no token is stored or when decryption yields null.
        AccessToken accessToken = null;

        byte[] encryptedTokenBytes = readFromFile(StoreName.TOKEN);
        if (encryptedTokenBytes != null) {
            String encryptedTokenString = null;
            try {
                encryptedTokenString = new String(encryptedTokenBytes, CHARACTER_ENCODING);
            } catch (UnsupportedEncodingException e) {
            }
            String tokenString = mCryptor.decrypt(encryptedTokenString, mKey);
            if (tokenString != null) {
                accessToken = new AccessToken(tokenString);
            }
        }

        return accessToken;
    }

    /**
     * Returns null for a missing entry, which init treats as first use.
     */
    private synchronized byte[] readFromFile(String storeName) {
        byte[] fileContent = null;
        String fileContentString = getSharedPreferences(mContext).getString(storeName, null);
        if (fileContentString != null) {
            fileContent = Base64.decode(fileContentString, Base64.NO_WRAP);
        }
        return fileContent;
    }

    /**
     * Clear access token.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized void clear() {
        // Removes only the token. The key and vector stay, so a later save uses them again.
        SharedPreferences.Editor preferenceEditor = getSharedPreferences(mContext).edit();
        preferenceEditor.remove(StoreName.TOKEN);
        preferenceEditor.commit();
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return SettingsUtils.getPreferences(context);
    }

}
