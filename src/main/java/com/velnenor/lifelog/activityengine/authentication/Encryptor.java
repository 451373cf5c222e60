package com.velnenor.lifelog.activityengine.authentication;

import android.util.Base64;

import com.velnenor.lifelog.activityengine.analytics.google.CharacterSetUtils;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * The base object to do encryption on the device from either
 * {@link AES.AESEncryptor} or {@link RSA.RSAEncryptor}.
 *
 * Any errors from initialization or operation will be retrievable via getException()
 * in the base class.
 */
public abstract class Encryptor {

    protected final String mKeyAlias;
    /**
     * Holds only the latest failure and is never cleared on success, so check the return value
     * first.
     */
    protected Exception mException;
    protected Cipher mCipher;

    /**
     * Encryptor for key retrieval and initialization.
     * @param keyAlias Alias for the key to use when accessing it in the key store.
     */
    public Encryptor(String keyAlias) {
        mKeyAlias = keyAlias;
    }

    /**
     * Initialize the encryptor and get the encryption into its ready state.
     * @return True on success, otherwise false.
     */
    public abstract boolean init();

    /**
     * Encrypt a UTF-8 string and return the result as a base64 encoded string.
     * @param original String to be encrypted. Only UTF-8 is supported.
     * @return The encrypted string in the form of a base64 encoded string on success,
     *         otherwise null.
     */
    public String encrypt(String original){
        // Always UTF-8, so decrypt round-trips the text whatever the platform default charset is.
        // A null input throws.
        final byte[] bytes = original.getBytes(CharacterSetUtils.getUTF8CharSet());
        String encrypted = null;
        try {
            // Requires a successful init(). DEFAULT flags wrap the Base64 output with line breaks,
            // and Decryptor decodes with the same flags.
            encrypted = Base64.encodeToString(mCipher.doFinal(bytes), Base64.DEFAULT);
        } catch (IllegalBlockSizeException|BadPaddingException e) {
            mException = e;
        }
        return encrypted;
    }

    /**
     * Get the exception from initializing or encrypting.
     * @return A reference to the exception object.
     */
    public Exception getException(){
        return mException;
    }
}
