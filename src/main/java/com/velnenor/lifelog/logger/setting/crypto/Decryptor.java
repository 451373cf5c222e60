package com.velnenor.lifelog.logger.setting.crypto;

import android.util.Base64;

import com.velnenor.lifelog.activityengine.analytics.CharacterSetUtils;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * This class is abstract class for all key decryptor classes.
 * It indicates which methods decryptor classes will need to implement.
 *
 */
public abstract class Decryptor {
    /**
     * Subclasses set mCipher in init(). decrypt() uses it directly, so init() must have returned
     * true before decrypt() is called.
     */
    protected final String mKeyAlias;
    protected Cipher mCipher;
    /**
     * Holds the last cipher failure from decrypt(). A later successful call does not reset it.
     */
    protected Exception mException;

    /**
     * Constructor.
     *
     * @param keyAlias Alias of key which used to decrypt.
     */
    public Decryptor(String keyAlias) {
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
     * Main decryption operation.
     *
     *
     * @param input the input.
     * @return the output.
     */
    public String decrypt(String input) {
        String result = null;
        // Flag 0 is Base64.DEFAULT, the same flag encrypt() uses, so its line-wrapped output
        // decodes here. Malformed Base64 throws IllegalArgumentException, which is not caught.
        byte[] inputBytes = Base64.decode(input, 0);

        try {
            byte[] resultBytes = mCipher.doFinal(inputBytes);
            result = new String(resultBytes, CharacterSetUtils.getUTF8CharSet());
        } catch (IllegalBlockSizeException | BadPaddingException ex) {
            mException = ex;
        }

        return result;
    }

    /**
     * The exception if there's one harassing us.
     * @return Exception object.
     */
    public Exception getException() {
        return mException;
    }
}
