package com.velnenor.lifelog.activityengine.authentication;

import android.util.Base64;

import com.velnenor.lifelog.activityengine.analytics.google.CharacterSetUtils;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * The base object to do decryption on the device with from either
 * {@link AES.AESDecryptor} or {@link RSA.RSADecryptor}.
 *
 * Any errors from initialization or operation will be retrievable via getException()
 * in the base class.
 */
public abstract class Decryptor {

    protected final String mKeyAlias;
    /**
     * Holds only the latest failure and is never cleared on success, so check the return value
     * before reading it.
     */
    protected Exception mException;
    protected Cipher mCipher;

    /**
     * Decryptor for key retrieval and initialization.
     * @param keyAlias Alias for the key to use when accessing it in the key store.
     */
    public Decryptor(String keyAlias) {
        mKeyAlias = keyAlias;
    }

    /**
     * Initialize the decryptor and get the decryption into its ready state.
     * @return True on success, otherwise false.
     */
    public abstract boolean init();

    /**
     * Decrypt a UTF-8 base64 encoded string that has previously been encrypted.
     * @param base64UTF8String String to be decrypted in the form of a base64 encoded string. Only
     *                         UTF-8 is supported.
     * @return The decrypted string in the form of a String object on success,
     *         otherwise null.
     */
    public String decrypt(String base64UTF8String){
        // Malformed Base64 throws IllegalArgumentException here. It is not caught, so it reaches
        // the caller.
        final byte[] fixed = Base64.decode(base64UTF8String, Base64.DEFAULT);
        String decrypted = null;
        try {
            // Valid only after init() has returned true.
            byte[] decryptedBytes = mCipher.doFinal(fixed);
            // Bytes are read as UTF-8 to mirror Encryptor.encrypt, whatever the platform default
            // charset is.
            decrypted = new String(decryptedBytes, CharacterSetUtils.getUTF8CharSet());
        } catch (IllegalBlockSizeException|BadPaddingException e) {
            mException = e;
        }
        return decrypted;
    }

    /**
     * Get the exception from initializing or decrypting.
     * @return A reference to  the exception object.
     */
    public Exception getException(){
        return mException;
    }
}
