package com.velnenor.lifelog.logger.setting.crypto;

import android.util.Base64;

import com.velnenor.lifelog.activityengine.analytics.CharacterSetUtils;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * This class is abstract class for all key encryptor classes.
 * It indicates which methods encryptor classes will need to implement.
 *
 */
public abstract class Encryptor {

    /**
     * Subclasses set mCipher in init(). encrypt() uses it directly, so init() must have returned
     * true before encrypt() is called.
     */
    protected final String mKeyAlias;
    protected Cipher mCipher;
    /**
     * Holds the last cipher failure from encrypt(). A later successful call does not reset it.
     */
    protected Exception mException;

    /**
     * Constructor.
     *
     * @param keyAlias Alias of key which used to encrypt.
     */
    public Encryptor(String keyAlias) {
        mKeyAlias = keyAlias;
    }
    /**
     * Abstract method,
     *
     * Classes which are extending this class will need to override this.
     *
     * This should create desired Cipher instance.
     * @return is successfully initialized.
     */
    public abstract boolean init();

    /**
     * Main encryption operation.
     *
     *
     * @param input the input.
     * @return the output.
     */
    public String encrypt(String input) {
        String result = null;
        byte[] inputBytes = input.getBytes(CharacterSetUtils.getUTF8CharSet());

        try {
            byte[] resultBytes = mCipher.doFinal(inputBytes);
            // Base64.DEFAULT wraps lines and ends with a newline, so callers storing this must
            // keep that whitespace or decode leniently.
            result = Base64.encodeToString(resultBytes, 0);
        } catch (IllegalBlockSizeException | BadPaddingException ex) {
            mException = ex;
        }

        return result;
    }

    /**
     * The exception that is harassing us.
     * @return Exception object.
     */
    public Exception getException() {
        return mException;
    }

}
